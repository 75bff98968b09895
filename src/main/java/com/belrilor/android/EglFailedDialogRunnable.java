package com.belrilor.android;

import android.app.AlertDialog;

final class EglFailedDialogRunnable implements Runnable {
    final SurfaceCallback surfaceCallback;
    
    EglFailedDialogRunnable(SurfaceCallback callback) {
        super();
        this.surfaceCallback = callback;
    }
    
    @Override
    public final void run() {
        // Built on activityRef. Non-cancelable, so pressing OK, which finishes the activity, is
        // the only way out.
        new AlertDialog.Builder(surfaceCallback.activityRef).setMessage("EGL Initialization failed, the application will exit.")
                .setPositiveButton("Ok", new EglDialogClickListener(this)).setCancelable(false).show();
    }
}
