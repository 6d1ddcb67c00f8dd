/*
 * An activity that opens the system installer for up to three APK files stored in the app's files
 * directory, always in the order rssrn, rsinput, RDiagno. It advances on PACKAGE_ADDED broadcasts
 * and finally launches RDiagno's agreement screen. The intent extras name the files and say which
 * ones to install, and packages not requested count as already installed. When the user returns
 * from the installer with a needed package still missing, a dialog asks whether to exit or retry.
 * On destroy the activity unregisters its receiver, deletes the downloaded files and ends the app
 * through Exit.
 */
package com.skt.RInstallAgent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class InstallApk extends Activity
{
	class AppInfo
	{
		String versionName;
		String versionCode;
		String title;
		String packageName;
	}
	
	/**
	 * The default here is overwritten in onCreate, where a missing extra means false.
	 */
	private boolean rdiagnoInstallCheck	= true;
	private boolean rssrnInstallCheck	= false;
	private boolean rsinputInstallCheck	= false;
	
	private boolean rdiagnoInstallStartFlag	= false;
	private boolean rssrnInstallStartFlag	= false;
	private boolean rsinputInstallStartFlag	= false;
	
	/**
	 * A package counts as done when it was not requested or when its PACKAGE_ADDED broadcast
	 * arrived. runRdiagno fires when all three are true.
	 */
	private boolean rdiagnoInstallSuccess	= false;
	private boolean rssrnInstallSuccess	= false;
	private boolean rsinputInstallSuccess	= false;
	
	private String rdiagno = "";
	private String rssrn = "";
	private String rsinput = "";
	private String client_version = "";
	private boolean screenFlag = true;
	/**
	 * Skips the first onResume, which directly follows onCreate starting the installer, so the
	 * retry prompt appears only on later returns.
	 */
	private boolean onResumeFlag = true;
	
	@Override
	protected void onRestart() {
		// If the history's newest entry is another known activity, that activity is brought up and
		// this one finishes.
		if (Env.recoverHistory(this, getClass())) {
			finish();
		} 
		
		super.onRestart();
	}
	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When recovery starts another activity, this one finishes before adding itself to the
		// history or registering the receiver.
		if (Env.recoverHistory(this, getClass())) {
			finish();
			return;
		} 
		Env.addHistory(getClass().toString());
		setContentView(R.layout.main);
	
		Intent intent = getIntent();
		rdiagno				= intent.getStringExtra("rdiagno");
		rssrn				= intent.getStringExtra("rssrn");
		rsinput				= intent.getStringExtra("rsinput");
		client_version		= intent.getStringExtra("client_version");
		rdiagnoInstallCheck	= intent.getBooleanExtra("rdiagnoInstallCheck", false);
		rssrnInstallCheck	= intent.getBooleanExtra("rssrnInstallCheck", false);
		rsinputInstallCheck	= intent.getBooleanExtra("rsinputInstallCheck", false);
		
		// Marking packages that were not requested as successful lets the all-three check succeed
		// with any subset.
		if(!rdiagnoInstallCheck) {
			rdiagnoInstallSuccess = true;
		}
		
		if(!rssrnInstallCheck) {
			rssrnInstallSuccess = true;
		}
		
		if(!rsinputInstallCheck) {
			rsinputInstallSuccess = true;
		}
		
		// The install chain starts at the earliest requested package, and the receiver continues
		// it. With nothing requested, it goes straight to RDiagno.
		if( rssrnInstallCheck) {
			installApk(rssrn);
		} else if(rsinputInstallCheck) {
			installApk(rsinput);
		} else if(rdiagnoInstallCheck) {
			installApk(rdiagno);	
		} else {
			runRdiagno();
		}
		
		// 패키지 설치/삭제시 이벤트 연결.
		mReceiverPkg = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Uri uri = intent.getData();
				
				String packageName = uri.getSchemeSpecificPart();
				
				// REMOVED and CHANGED are registered but ignored here. Example with rssrn and
				// rdiagno requested: the screen package's event sets its flag and opens the
				// RDiagno installer, then the RDiagno event makes all three flags true and
				// runRdiagno runs.
				if (intent.getAction().compareTo("android.intent.action.PACKAGE_ADDED") == 0) {
					if(Env.PKG_SCREEN.equals(packageName)) {
						rssrnInstallSuccess = true;
						
						if(rsinputInstallCheck) {
							installApk(rsinput);
						} else if(rdiagnoInstallCheck) {
							installApk(rdiagno);
						}
					} else if (Env.PKG_GARBAGE_INPUT.equals(packageName)){
						rsinputInstallSuccess = true;
						
						if(rdiagnoInstallCheck) {
							installApk(rdiagno);
						}
					} else if (Env.PKG_INPUT2.equals(packageName)){
						rsinputInstallSuccess = true;
						
						if(rdiagnoInstallCheck) {
							installApk(rdiagno);
						}
					} else if(Env.RDIAGNO_PKG.equals(packageName)) {
						rdiagnoInstallSuccess = true;
					}
					
					if( rdiagnoInstallSuccess && rssrnInstallSuccess && rsinputInstallSuccess) {
						runRdiagno();
					}
				}
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(mReceiverPkg, filter);
	}
	
	@Override
	protected void onDestroy()
	{
		Log.i(Env.APP_NAME, "InstallApk.java onDestroy");
		Env.removeHistory(getClass().toString());
		
		if(null != mReceiverPkg) {
			unregisterReceiver(mReceiverPkg);
			mReceiverPkg = null;
		}
		
		// Removes any downloaded APKs and the zip left in private storage, matched by substring of
		// the file name.
		String[] files = fileList();
	    
	    if(files!=null){
	    	for(String strName : files)
	    	{
	    		if(strName.contains("rsinput.apk")) {
	    			deleteFile(strName);
	    		}
	    		if(strName.contains("RDiagno.apk")) {
	    			deleteFile(strName);
	    		}

	    		if(strName.contains("rssrn.apk")) {
	    			deleteFile(strName);
	    		}
	    		
	    		if(strName.contains("package.zip")) {
	    			deleteFile(strName);
	    		}
	    	}
	    }
	    
		// Called before super.onDestroy. The killer thread waits until the app is no longer
		// foreground.
		Exit.ExitApp(this);
		super.onDestroy();
	}
	

	private BroadcastReceiver mReceiverPkg = null;
	
	
	protected void onResume()
	{
		// After the first resume, the earliest package in install order that is still missing gets
		// the prompt. If none is missing, RDiagno is launched.
		setContentView(R.layout.main);
		
		if(onResumeFlag) {
			onResumeFlag = false;
		} else if(!rssrnInstallSuccess) {
			exitAlert(rssrn);
		} else if(!rsinputInstallSuccess) {
			exitAlert(rsinput);
		} else if(!rdiagnoInstallSuccess) {
			exitAlert(rdiagno);
		} else {
			runRdiagno();
		}
		
		// 화면 꺼짐 방지.
		Window win = getWindow();
		if (win != null)
		{
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		super.onResume();
	}
	

	/**
	 * The dialog cannot be cancelled, so the user must choose. Yes finishes and ends the app, and
	 * No reopens the installer for the same file.
	 */
	private void exitAlert(final String  apkName)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.SELECT_QUESTION4).setCancelable(false).setPositiveButton(
				R.string.DIALOG_YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						InstallApk.this.finish();
						Exit.ExitApp(InstallApk.this);
					}
				}).setNegativeButton(R.string.DIALOG_NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						installApk(apkName);
					}
				});
		adb.show();
	}
	

	/**
	 * Builds filesDir + "/" + ssp and opens it with the package-archive MIME type through a file
	 * URI, which relies on the file being world-readable as written by DownLoadThread. The start
	 * flags are set only on an exact file-name match.
	 */
	public void installApk(final String ssp)
	{
		String fileName;
		StringBuffer sb = new StringBuffer();
        File filesDir = getFilesDir();
        sb.append(filesDir.getPath());
        sb.append("/");
        sb.append(ssp);
        fileName = sb.toString();
        sb.setLength(0);
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive"); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if("RDiagno.apk".equals(ssp)) {
			rdiagnoInstallStartFlag = true;
		} else if("rssrn.apk".equals(ssp)) {
			rssrnInstallStartFlag = true;
		} else if("rsinput.apk".equals(ssp)) {
			rsinputInstallStartFlag = true;
		}
		startActivity(intent);
	}
	
	/**
	 * Finishes this activity first, then launches RDiagno's agreement_ui in a new task, passing
	 * the host and the commercial flag as extras.
	 */
	private void runRdiagno()
	{
		finish();
		Intent i = new Intent();
		i.setClassName("com.skt.RDiagno", "com.skt.RDiagno.agreement_ui");
		i.putExtra("hostip", Env.HTTP_HOST);
		i.putExtra("commercial", Env.COMMERCIAL_VERSION);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	
	@Override
	protected void onPause()
	{
		// 화면 꺼짐 방지 해제
		Window win = getWindow();
		if (win != null)
		{
			win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		super.onPause();
	}
}
