/*
 * Drives EGL and native setup from the surface lifecycle. surfaceCreated builds an EGL context
 * only while none exists, so the context outlives lost surfaces, and then makes a window surface.
 * The first time it runs native init and later times native resume; any failure posts a dialog
 * through the activity's handler. surfaceChanged records the new size, and surfaceDestroyed drops
 * only the window surface. dialogContext is the activity the failure dialogs are built on.
 */
package com.belrilor.android;

import android.view.SurfaceHolder;

final class SurfaceCallback implements SurfaceHolder.Callback {
    final PbActivity activity;
    final PbActivity dialogContext;
    
    SurfaceCallback(PbActivity owner, PbActivity dialogContext) {
        this.activity = owner;
        this.dialogContext = dialogContext;
    }
    
    @Override
    public final synchronized void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
        System.out.println("Surface Changed - " + w + ", " + h + " @ " + fmt);
        // The size is stored even when native code is not ready, so the focus and resume handlers
        // send it later.
        activity.surfaceWidth = w;
        activity.surfaceHeight = h;
        if (true == activity.nativeReady)
        	activity.setWindowSize(activity.surfaceWidth, activity.surfaceHeight, activity.initialWidth,
                activity.initialHeight);
    }
    
    @Override
    public final synchronized void surfaceCreated(SurfaceHolder holder) {
        boolean success;
        if (activity.eglContext == null)
            success = activity.initEgl();
        else
            success = true;

        if (success) {
            // The result is ignored because createWindowSurface always returns true.
            activity.createWindowSurface(holder);
        }
        if (success) {
            if (true == activity.initialized) {
            	if (true == activity.nativeReady) {
            		activity.PbAndroidOnResume();
            		activity.setWindowSize(activity.surfaceWidth, activity.surfaceHeight, activity.initialWidth,
                            activity.initialHeight);
            	}
            } else {
                if (!activity.init())
                    activity.handler.post(new InitFailedDialogRunnable(this));
                else if (true == activity.nativeReady) {
                    activity.setWindowSize(activity.surfaceWidth, activity.surfaceHeight,
                            activity.initialWidth, activity.initialHeight);
                }
                // Set even when init failed, so a later surface takes the resume path and
                // onDestroy still runs native cleanup.
                activity.initialized = true;
            }
        } else
            activity.handler.post(new EglFailedDialogRunnable(this));
    }

    @Override
    public final synchronized void surfaceDestroyed(SurfaceHolder holder) {
        activity.destroyWindowSurface();
    }
}
