// Stand-in for the SellARing SDK, which is not rebuilt: it does nothing but let the wallpaper start.
package com.sellaring.sdk;

import android.content.Context;

public class SellARing {
    private static final SellARing INSTANCE = new SellARing();

    public static SellARing getInstance() {
        return INSTANCE;
    }

    public void Init(Context context, String id, String ringtone, SellARingCommon.SDKMode mode,
            SellARingCommon.SDKLogLevel logLevel, Object listener) {
    }
}
