7#com.example.orbit#Orbit: planets on your home screen!
