package com.belrilor.android;

import android.app.AlertDialog;

final class EglFailedDialogRunnable implements Runnable {
    final SurfaceCallback surfaceCallback;
    
    EglFailedDialogRunnable(SurfaceCallback callback) {
        this.surfaceCallback = callback;
    }
    
    @Override
    public final void run() {
        // Built on dialogContext. Non-cancelable, so pressing OK, which finishes the activity, is
        // the only way out.
        new AlertDialog.Builder(surfaceCallback.dialogContext).setMessage("EGL Initialization failed, the application will exit.")
                .setPositiveButton("Ok", new EglDialogClickListener(this)).setCancelable(false).show();
    }
}
