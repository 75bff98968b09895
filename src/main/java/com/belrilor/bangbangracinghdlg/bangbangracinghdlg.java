/*
 * Runs a native racing game only on release builds, on allowed SIM operators and on one device
 * model; any other case finishes the activity at once. When the checks pass, onCreate sets display
 * options, loads the native library, binds its functions and builds the view. It then hands native
 * code the location of a packed asset along with a CRC32 of the package's classes.dex, and sets
 * nativeReady last. The remaining methods store game and configuration bytes in two private files,
 * open a store page and pass events to Flurry, whose sessions follow onStart and onStop.
 */
package com.belrilor.bangbangracinghdlg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.belrilor.android.PbActivity;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class bangbangracinghdlg extends PbActivity
{
	private String errorMessage;
	
	/**
	 * Set once in onCreate after the debug check; setupView and nativeReady are reached through
	 * it.
	 */
	private bangbangracinghdlg self;
	
	private String productCode = "YOUR_TSTORE_APP_ID";
	
	/* 종료할 수 있는 루틴이 필요한경우 아래의 루틴을 활용하셔도 됩니다.
	 * 단, isKillApp 가 false 일 경우 프로세스가 갑자기 종료 되므로
	 * 별도의 게임 세이브 등을 처리할 수 없습니다. 사용에 주의 하세요.
	 */
	public void beginShutdown(boolean isKillApp) {
		// With true, normal lifecycle callbacks still run; with false, the process is killed
		// first.
		if (true == isKillApp) {
			//프로세스는 죽이지 않고 Activity 만 종료
			this.finish();
		} else {
			//현재 실행되고 있는 앱의 ID 를 구하여...프로세스 kill
			android.os.Process.killProcess(android.os.Process.myPid());
			
			this.onDestroy();
			this.finish();
		}
	}
	
	public native void bindGameFunctions();

	/**
	 * The descriptor, offset and length mark the asset's byte range inside the package file, so
	 * native code can read it in place; classesChecksum is the CRC32 computed in onCreate.
	 */
	public native void setPakFile(String fileName, FileDescriptor fd, long offset, long length, long classesChecksum);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//디버그 빌드에서는 실행하지 않음
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			finish();
			return;
		}
		
		//Do not Deleted
		if (self == null) {
			self = this;
		}

		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		//허용된 통신사(MCC 222)에서만 실행
		String simCode = telephonyManager.getSimOperator();

		// Starting with false lets each allowed operator code sit on its own line; any other code
		// reaches the outer finish.
		if (false
				|| simCode.equals("22201")
				|| simCode.equals("22288")
				|| simCode.equals("22210")
				|| simCode.equals("22299"))
		{
			String model = Build.MODEL;
			String manufacturer = Build.MANUFACTURER;

			// Only one model and manufacturer pair passes, so the model check inside always holds
			// and multitouch is always enabled.
			if (false
					|| (model.equals("LG-P880") && manufacturer.equals("LGE"))
					)
			{
				if ( model.equals("LG-P880")) {
					this.multiTouchEnabled = true;
				}
				this.useGles2 = true;
				this.fixedSizeWidth = 1280;
				this.fixedSizeHeight = 720;
				// Android accepts window features only before content is added, so this must
				// precede setupView.
				this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				
				// The library must be loaded before any native method is called, or the call
				// throws UnsatisfiedLinkError.
				System.loadLibrary("racing10hd");
				bindGameFunctions();
				
				self.setupView();
				
				try
				{
					// Reads all of classes.dex from the installed package and checksums it.
					ZipFile f = new ZipFile(getPackageCodePath());
					ZipEntry classesEntry = f.getEntry("classes.dex");
					CRC32 crc = new CRC32();
					byte[] classesDex = new byte[(int) classesEntry.getSize()];
					new DataInputStream(f.getInputStream(classesEntry)).readFully(classesDex);
					crc.update(classesDex);
					long crcval = crc.getValue();
					f.close();
					
					// The name passed to native code differs from the asset actually opened.
					AssetFileDescriptor descriptor = getAssets().openFd("bangbangracing.midi");
					setPakFile("bangbangracing.pak", descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength(), crcval);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				
				self.nativeReady = true;
			}
			else
			{
				finish();
			}
		}
		else
		{
			finish();
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id yields this same error dialog, whose single button finishes the
        // activity.
        return new AlertDialog.Builder(this)
            .setTitle("에러코드")
            .setMessage(errorMessage)
            .setPositiveButton("잠시후에 다시 시도해 주십시요.", new FinishOnClickListener(this))
            .create();
    }

	/**
	 * These hooks do nothing, and isAchievementUnlocked always reports false.
	 */
	public void startAdverts(boolean startAds) {
	}
	
	public synchronized void openMarketPage() {
		this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.tstore.co.kr/mp.jsp?pid=YOUR_TSTORE_PRODUCT_ID")));
	}
	
	public synchronized void openFeintDashboard() {
	}
	
	public void submitLeaderboardScore(int leaderboard, long value, String clientData) {
	}

	public void unlockAchievement(int achievementResourceId) {
	}

	public boolean isAchievementUnlocked(int achievementResourceId) {
		return false;
	}

	/**
	 * Each call replaces the whole file, because MODE_PRIVATE opens it without append.
	 */
	public synchronized void saveGameData(byte[] byts) {
		try {
			FileOutputStream stream = openFileOutput("save_data", Context.MODE_PRIVATE);
			try {
				stream.write(byts);
			} finally {
				stream.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The result always holds size bytes; if the file is missing, it is all zeros, and with size
	 * 64 and a 40-byte file, the last 24 bytes stay zero.
	 */
	public synchronized byte[] loadGameData(int size) {
		byte[] ret = new byte[size];
		
		try {
			FileInputStream stream = openFileInput("save_data");
			stream.read(ret);
			stream.close();
		} catch (IOException e) {
			
		}
		
		return ret;
	}
	
	/**
	 * Reports whether save_data exists by trying to open it.
	 */
	public synchronized boolean checkSaveData()
	{
		try
		{
			FileInputStream stream = openFileInput("save_data");
			stream.close();
		}
		catch (IOException e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Same pattern as the game save, but kept in a separate file.
	 */
	public synchronized void saveConfigurationData(byte[] byts) {
		try {
			FileOutputStream stream = openFileOutput("save_configuration", Context.MODE_PRIVATE);
			try {
				stream.write(byts);
			} finally {
				stream.close();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized byte[] loadConfigurationData(int size) {
		byte[] ret = new byte[size];
		
		try {
			FileInputStream stream = openFileInput("save_configuration");
			stream.read(ret);
			stream.close();
		} catch (IOException e) {
			
		}
		
		return ret;
	}
	
	/**
	 * Only the first cnt pairs are sent; a repeated key keeps its last value, and a cnt larger
	 * than either array throws.
	 */
	public void sendFlurryEvent( String eventId, String[] keys, String[] values, int cnt ) {
		Map<String, String> flurryParams = new HashMap<String, String>();
		for(int i = 0; i < cnt; i++) {
			flurryParams.put(keys[i], values[i]);
		}
		FlurryAgent.logEvent(eventId, flurryParams);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        // Each start is paired with the end in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
