// Stand-in for the Airpush ad SDK, which is not rebuilt: it does nothing but let the wallpaper start.
package com.airpush.android;

import android.content.Context;

public class Airpush {
    public Airpush(Context context, String appId, String apiKey, boolean test, boolean enableDialog, boolean enableIcon) {
    }
}
