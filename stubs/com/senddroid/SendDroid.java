// Stand-in for the SendDroid ad SDK, which is not rebuilt: it does nothing but let the wallpaper start.
package com.senddroid;

import android.content.Context;

public class SendDroid {
    public SendDroid(Context context, String appId, String packageName, boolean showNewTag) {
    }
}
