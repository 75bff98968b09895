package com.belrilor.android;

import android.app.AlertDialog;

final class InitFailedDialogRunnable implements Runnable {
    final SurfaceCallback surfaceCallback;
    
    InitFailedDialogRunnable(SurfaceCallback callback) {
        this.surfaceCallback = callback;
    }
    
    @Override
    public final void run() {
        // Built on dialogContext. Non-cancelable, so pressing OK, which finishes the activity, is
        // the only way out.
        new AlertDialog.Builder(surfaceCallback.dialogContext).setMessage("Application initialization failed. The application will exit.")
                .setPositiveButton("Ok", new InitFailedClickListener(this)).setCancelable(false).show();
    }
}
