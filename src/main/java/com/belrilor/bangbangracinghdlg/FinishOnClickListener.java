/*
 * Dialog click callback that finishes the stored activity whichever button is pressed, so
 * dismissing the game's error dialog closes the game.
 */
package com.belrilor.bangbangracinghdlg;

import android.content.DialogInterface;

/**
 * 콜백 함수. 종료시 사용
 *
 */
final class FinishOnClickListener implements DialogInterface.OnClickListener {

	private bangbangracinghdlg activity;
		
	FinishOnClickListener(bangbangracinghdlg activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}

}
