/*
 * SurfaceView whose focus handling repeats the activity's: it reports focus changes to native code
 * and, on a focus gain while not paused, resumes the shared static audio and sends the surface
 * size again.
 */
package com.belrilor.android;

import android.content.Context;
import android.view.SurfaceView;

public final class PbSurfaceView extends SurfaceView {
    private PbActivity activity;

    public PbSurfaceView(PbActivity a, Context context) {
        super(context);
        activity = a;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
    	if (true == activity.nativeReady)
    		activity.PbAndroidOnFocusChange(hasWindowFocus);
        if ((hasWindowFocus == true) && (activity.paused == false)) {
            if (PbActivity.audio != null)
            	PbActivity.audio.resumeAudio();
            if (true == activity.nativeReady)
            	activity.setWindowSize(activity.surfaceWidth, activity.surfaceHeight, activity.initialWidth, activity.initialHeight);
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }
}
