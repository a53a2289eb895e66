8#com.example.rings#Rings: a new live wallpaper!
