/*
 * Sets the activity's surfaceView as its content view; setupView posts it to the UI thread.
 */
package com.belrilor.android;

final class ContentViewRunnable implements Runnable {
    private PbActivity activity;

    ContentViewRunnable(PbActivity a) {
        activity = a;
    }

    @Override
    public final void run() {
        activity.setContentView(activity.surfaceView);
    }
}
