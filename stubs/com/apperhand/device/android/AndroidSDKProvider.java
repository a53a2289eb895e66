// Stand-in for the Apperhand SDK, which is not rebuilt: it does nothing but let the wallpaper start.
package com.apperhand.device.android;

import android.content.Context;

public class AndroidSDKProvider {
    public static void initSDK(Context context, boolean debug) {
    }
}
