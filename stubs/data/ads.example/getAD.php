http://ads.example/click?id=1#http://ads.example/ad1.png
http://ads.example/click?id=2#http://ads.example/ad2.png
