// Stand-in for Umeng's update agent, which no registry serves. There is no update server here,
// so a check finds no update: the listener, if any, hears "no update" and never status 0.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    /** Status reported when the check finds no newer version. */
    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener listener;

    public static void update(Context context) {
        if (listener != null) {
            listener.onUpdateReturned(STATUS_NO_UPDATE, null);
        }
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}
