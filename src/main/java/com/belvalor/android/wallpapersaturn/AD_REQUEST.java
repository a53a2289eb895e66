/*
 * Asks the ad server for one line and splits it on '#' into the click URL and the image URLs, then
 * downloads each image, sending SaturnWallpaper.h_useragent on every request. Any exception, an
 * image that fails to decode or a line with no image gives null, so callers need only check for
 * null.
 */
package com.belvalor.android.wallpapersaturn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.*;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches an ad from the ad server, which answers clickURL#imageURL[#imageURL...];
 * null when the server can't be reached or its answer is not an ad.
 */
public class AD_REQUEST {
    public static boolean debug = false;

    public static AD_CLASS loadAD(int type) {
        try {
            // An empty reply makes readLine return null, and the NullPointerException that follows
            // is caught below.
            String[] parts = new BufferedReader(new InputStreamReader(
                    open("http://ads.example/getAD.php?type=" + type))).readLine().split("#");
            AD_CLASS ad = new AD_CLASS();
            ad.clickURL = parts[0];
            ad.adImg = new Bitmap[parts.length - 1];
            for (int i = 1; i < parts.length; i++) {
                ad.adImg[i - 1] = BitmapFactory.decodeStream(open(parts[i]));
                if (ad.adImg[i - 1] == null) {
                    return null;
                }
            }
            return parts.length > 1 ? ad : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream open(String address) throws IOException {
        URLConnection con = new URL(address).openConnection();
        con.setRequestProperty("User-Agent", SaturnWallpaper.h_useragent);
        return con.getInputStream();
    }
}
