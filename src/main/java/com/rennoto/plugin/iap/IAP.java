/*
 * Moves work onto Android's main thread: the caller returns at once and the tasks run later, in
 * the order they were posted.
 */
package com.rennoto.plugin.iap;

import android.os.Handler;
import android.os.Looper;

public class IAP {
    /** Posts the task to the main looper, so it runs later on Android's main thread. */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
