/*
 * Handles OK on the EGL-failure dialog by finishing the activity held by that dialog's
 * SurfaceCallback, so an EGL failure ends the screen.
 */
package com.belrilor.android;

import android.content.DialogInterface;

final class EglDialogClickListener implements DialogInterface.OnClickListener {
    private EglFailedDialogRunnable errorDialog;
    
    EglDialogClickListener(EglFailedDialogRunnable errorDialog) {
        this.errorDialog = errorDialog;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        errorDialog.surfaceCallback.activity.finish();
    }
}
