/*
 * Filled by AD_REQUEST.loadAD: adImg holds one decoded image for each URL after the click URL.
 */
package com.belvalor.android.wallpapersaturn;

import android.graphics.Bitmap;

/**
 * One ad of the ad spot: its images and the URL that a tap opens.
 */
public class AD_CLASS {
    public Bitmap[] adImg;
    public String clickURL;
}
