package com.zentalia.statisticslibrary.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    static Toast toast;

    /**
     * Reuses one static Toast so that quick repeated calls replace the text instead of stacking
     * toasts.
     */
    public static void showToast(Context mContext, String msg) {
        try {
            if (toast != null) {
                toast.setText(msg);
            } else {
                toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception e) {
            // When the call comes from a thread with no Looper, the toast is shown on the main
            // thread instead, and the calling thread goes on.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show());
        }
    }

}
