/*
 * Binds to a remote install service, asks it to install up to three APK files from the app's files
 * directory in the fixed order rdiagno, rssrn, rsinput, and launches the RDiagno agreement
 * activity once every requested package has been installed. An install error or failure, a failed
 * bind, an exception while requesting an install, or a timeout unbinds the service and hands the
 * same request to InstallApk through changeInstaller. tHandler sends itself a tick every second
 * and counts ticks in m_RemainCnt, and dHandler handles the timeout and the back-press
 * confirmation dialog. Env history entries stop a second instance from running, and onDestroy
 * deletes the downloaded files unless the work was handed over.
 */
package com.skt.RInstallAgent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.skt.TStoreSeedInterface.IInstallCallback;
import com.skt.TStoreSeedInterface.IRemoteInstallService;

import java.io.File;

public class InstallSktApk extends Activity {
	//service call
   	public static final ComponentName service = new ComponentName("com.skt.skaf.Z0000TSEED", "com.skt.skaf.Z0000TSEED.SeedService");
	public static final int START_PACKAGE_MANAGER		= 5030;
	public static final int END_INSTALL_CORE_APP		= 5031;
	/**
	 * Set in onServiceConnected and cleared by stopService or a disconnect; installApk calls it
	 * without a null check, so a null here ends in the generic catch and a handover.
	 */
	IRemoteInstallService mIRemoteInstallService;
	private Context mcontext;
	/**
	 * Message codes: cancel and timeout go to dHandler, and timer start and hold go to tHandler.
	 */
	private final int EV_INSTALL_CANCEL		= 1;		
	private final int EV_INSTALL_TIMER_HOLD	= 202;
	private final int EV_INSTALL_TIMER_START	= 201;
	private final int EV_INSTALL_TIMEOUT		= 101;

	/**
	 * Each install request gets a 20 000 ms timeout, which matches INSTALL_MAX_CNT ticks of
	 * INTERVAL_TIME, 20 × 1000 ms.
	 */
	private final int INSTALL_TIMEOUT			= 20000;
	private final int INTERVAL_TIME			= 1000;
	private final int INSTALL_MAX_CNT			= 20;
	/**
	 * The check flags say which packages to install and are overwritten from the intent extras in
	 * onCreate; a success flag is preset to true when its package is not requested.
	 */
	private boolean rdiagnoInstallCheck		= true;
	private boolean rssrnInstallCheck			= false;
	private boolean rsinputInstallCheck		= false;
	private boolean rdiagnoInstallSuccess		= false;
	private boolean rssrnInstallSuccess		= false;
	private boolean rsinputInstallSuccess		= false;
	/**
	 * Once true, tHandler stops rescheduling its tick.
	 */
	boolean totalInstallSuccess				= false;
	private boolean onResumeFlag				= true;
	/**
	 * Set on handover so that onDestroy keeps the APK files for InstallApk.
	 */
	private boolean changeInstallerFlag		= false;
	/**
	 * Set by installError and installFail and cleared after a successful install request; the
	 * dialog's No button retries installApk only while it is set.
	 */
	private boolean TStoreInstallFlag			= false; //if installfail when installmanager installed then check flag and start installapk actvity
	
	/**
	 * File names relative to the app's files directory, read from the intent extras.
	 */
	private String rdiagno					= "";
	private String rssrn						= "";
	private String rsinput					= "";
	/**
	 * Taken from the cancel message's object and retried by the dialog's No button.
	 */
	private String apkName					= "";
	
	//seed
	private String sspApkName				= null; //ssp apkname
	/**
	 * Counts one-second ticks since startInstallTimer, the last install success or the last
	 * timeout, each of which resets it to 0.
	 */
	private int	m_RemainCnt				= 0;
	private AlertDialog.Builder sktAdb		= null;
	private CountDownTimer m_timer			= null;
	/**
	 * The callback is registered before the first install request, so that request's result
	 * reaches mCallback; the first requested package is installed, and if none was requested
	 * RDiagno is launched at once.
	 */
	private ServiceConnection mConnection=new ServiceConnection(){
		public void onServiceConnected(ComponentName className, IBinder service) {
			mIRemoteInstallService=IRemoteInstallService.Stub.asInterface(service);
			
            showInstallProgress();
            
            startInstallTimer();
			try {
				Log.i("RInstallAgent","((IRemoteService) mConnection).registerCB()");
				mIRemoteInstallService.registerInstallCallback(mCallback);
				if(rdiagnoInstallCheck)
					{installApk(rdiagno);}
				else if(rssrnInstallCheck)
					{installApk(rssrn);}							
				else if(rsinputInstallCheck)
					{installApk(rsinput);}
				else
					{runRdiagno();}
			} catch (RemoteException e) {
                // Only logged, but the tick timer is already running, so the timeout will still
                // unbind the service and hand over.
                e.printStackTrace();
			}			
		}
		public void onServiceDisconnected(ComponentName className) {
			Log.i("RInstallAgent","((IRemoteService) onServiceDisconnected");
			mIRemoteInstallService=null;
		}
	};	  

//install notify
    private IInstallCallback mCallback = new IInstallCallback.Stub()
    {
    	// Both error paths unbind the service, pass the request to InstallApk and finish this
    	// activity.
    	public void installError(int errorCode, String errorValue) throws RemoteException
    	{
    		Log.i("RInstallAgent","errorCode : " + errorCode + ", errorValue: " + errorValue );
    		stopService();
    		changeInstaller();
    		TStoreInstallFlag = true;
    	}
        public void installFail(String packageName, int returnCode) throws RemoteException
        {
        	Log.i("RInstallAgent","installFail : " + packageName + "returnCode " + returnCode );
    		stopService();
    		changeInstaller();
    		TStoreInstallFlag = true;
        }
        // Progress notifications are ignored.
        public void installNotify(String apkURI, boolean isCoreApp, int notiType) throws RemoteException                     
        {
        }
        // Each success resets the tick count, drops the pending timeout and requests the next
        // package, and installApk posts a new timeout. Example: rdiagno and rsinput requested, so
        // rssrnInstallSuccess was preset; the RDiagno success calls installApk(rsinput), and the
        // input success makes all three flags true, which calls runRdiagno.
        public void installSuccess(String packageName, int returnCode) throws RemoteException                                         
        {
        	Log.i("RInstallAgent","installSuccess : " + packageName );
        	m_RemainCnt = 0;
        	removeHandlerMsg();
        	if("com.skt.RDiagno".equals(packageName))
        	{
        		rdiagnoInstallSuccess = true;
        		if(rssrnInstallCheck)
        			installApk(rssrn);
        		else if(rsinputInstallCheck)
	        		installApk(rsinput);
        	}
        	else if("com.rsupport.engine.screen".equals(packageName))
        	{
	        	rssrnInstallSuccess = true;
	        	if(rsinputInstallCheck)
	        		installApk(rsinput);
        	}
        	else if("com.rsupport.engine.input".equals(packageName))
        	{
        		rsinputInstallSuccess = true;
        	}
        	else if("com.rsupport.engine.input2".equals(packageName))
        	{
        		rsinputInstallSuccess = true;
        	}
        	
        	// Packages that were not requested already count as successful, so this test waits
        	// only on the requested ones.
        	if(rdiagnoInstallSuccess&&rssrnInstallSuccess&&rsinputInstallSuccess)
        	{
        		totalInstallSuccess = true;
        	}
        	if(totalInstallSuccess)
        	{	
        		runRdiagno();
        	}	
        }
    };
    
    /**
     * Passes the original file names and check flags, not the success flags, so InstallApk
     * receives the whole request again; changeInstallerFlag stops onDestroy from deleting the
     * files.
     */
    private void changeInstaller()
    {
		Env.removeHistory(getClass().toString());
		changeInstallerFlag = true;
		Intent i = new Intent(this, InstallApk.class);
		i.putExtra("rdiagno", rdiagno);
		i.putExtra("rssrn", rssrn);
		i.putExtra("rsinput", rsinput);
		i.putExtra("rdiagnoInstallCheck", rdiagnoInstallCheck);
		i.putExtra("rssrnInstallCheck", rssrnInstallCheck);
		i.putExtra("rsinputInstallCheck", rsinputInstallCheck); 
		startActivity(i);
		finish();
    }
               
  	@Override
    protected void onRestart() {
		Log.i("RInstallAgent","InstallSktApk.onRestart()");
		// When Env.recoverHistory returns true, this instance finishes instead of continuing.
		if(Env.recoverHistory(this, this.getClass()))
		finish();
		super.onRestart();
    }
       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("RInstallAgent","InstallSktApk.onCreate()");
        super.onCreate(savedInstanceState);
		if(Env.recoverHistory(this, this.getClass()))
		{
			mConnection = null; // never bound, so onDestroy's stopService does not unbind it
			finish();
		}
	    else 
	    {
	    	Env.addHistory(this.getClass().toString());
	    	setContentView(R.layout.progress);
			mcontext = getApplication();
			
			//get variable
			Intent intent  = getIntent();
			rdiagno = intent.getStringExtra("rdiagno");
			rssrn = intent.getStringExtra("rssrn");
			rsinput = intent.getStringExtra("rsinput");
			rdiagnoInstallCheck = intent.getBooleanExtra("rdiagnoInstallCheck", false);
			rssrnInstallCheck = intent.getBooleanExtra("rssrnInstallCheck", false);
			rsinputInstallCheck = intent.getBooleanExtra("rsinputInstallCheck", false);
			//default assigment below variable
			if(!rdiagnoInstallCheck)
				rdiagnoInstallSuccess		= true;
			if(!rssrnInstallCheck)
				rssrnInstallSuccess		= true;
			if(!rsinputInstallCheck)
				rsinputInstallSuccess		= true;
			
	    	Intent intent_sktInstall = new Intent();
	    	// The intent carries both the service action and the explicit component.
	    	intent_sktInstall.setAction("com.skt.TStoreSeedInterface.IRemoteInstallService");
	    	intent_sktInstall.setComponent(service);
	    	if (!bindService(intent_sktInstall, mConnection, Context.BIND_AUTO_CREATE))
			{
				changeInstaller();
	    	}
	    }
    }

    private void showInstallProgress() {
    	// Needs the progress layout that onCreate sets before binding.
    	ProgressBar pb = (ProgressBar)findViewById(R.id.progcircle);
    	pb.setIndeterminate(true);
    	TextView t = (TextView)findViewById(R.id.progressText);
		t.setText(R.string.TEXT_INSTALL);
    }
      
	@Override
	protected void onDestroy() {
		Log.i("RInstallAgent", "InstallSktApk.java onDestroy()");
		// stopService checks mConnection for null, so calling it again after an earlier unbind
		// does not unbind twice.
		stopService();
		Env.removeHistory(this.getClass().toString());
		if(!changeInstallerFlag)
		{
			String files[] = fileList();
			if(files == null) {
				super.onDestroy();
				return;
			}
			
			// The loop variable shadows the apkName field; the field is not changed here.
			for(String apkName : files) {
				if(apkName.contains("rsinput.apk"))
				{
					deleteFile(apkName);
				}
				if(apkName.contains("RDiagno.apk"))
					{deleteFile(apkName);}
				if(apkName.contains("rssrn.apk"))
					{deleteFile(apkName);}
				if(apkName.contains("package.zip"))
					{deleteFile(apkName);}
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
	    Log.i("RInstallAgent", "InstallSktApk.onResume()");
	    if(onResumeFlag)
	    {
	    	onResumeFlag = false;
	    }
		Window win = getWindow();
		if(win != null)
			win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    super.onResume();
	}
		
	//method
	private void runRdiagno()
	{
		// The service is unbound before RDiagno starts in a new task with the host and commercial
		// values from Env; this activity then finishes.
		stopService(); //stop SKTInstallManager
		Intent i = new Intent();
		i.setClassName("com.skt.RDiagno", "com.skt.RDiagno.agreement_ui");
		i.putExtra("hostip", Env.HTTP_HOST);
		i.putExtra("commercial", Env.COMMERCIAL_VERSION);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	public void onBackPressed() 
	{
		// super is not called, so Back does not close the activity; it only posts a cancel
		// request, which asks for confirmation.
		Message msg = dHandler.obtainMessage(EV_INSTALL_CANCEL, null);	
		dHandler.sendMessage(msg);
	}	
	//stop the ticks, unregister the callback and unbind the install service
	private void stopService() {
		removeHandlerMsg();
		// Dropping both the ticks and the held tick matters here, because a tick left in the queue
		// could reach INSTALL_MAX_CNT and post a timeout after the activity is gone.
		tHandler.removeCallbacksAndMessages(null); // no tick times out again after the handover or finish
		try {
			if(mIRemoteInstallService!=null)
			mIRemoteInstallService.unRegisterInstallCallback(mCallback);
		} catch (RemoteException e) {
            e.printStackTrace();
		}
		if(mConnection != null)
		unbindService(mConnection);	    
		// Clearing the connection makes any later call skip the unbind.
		mConnection = null;
		mIRemoteInstallService=null;
	}
		    	
	///////UI handler
	public void startInstallTimer()
	{
		// The first tick is sent immediately, and each tick schedules the next.
		m_RemainCnt = 0;
		Message sendMsg = tHandler.obtainMessage(EV_INSTALL_TIMER_START);
		tHandler.sendMessage(sendMsg);	
	}
	
	private Handler dHandler = new Handler(){
		public void handleMessage(Message msg) {
			
			if(msg.what == EV_INSTALL_CANCEL)
			{
				apkName = (String)msg.obj;
				// The hold stops the tick chain while the dialog is open, and m_RemainCnt keeps
				// its value for the resume.
				Message sendMsg1 = tHandler.obtainMessage(EV_INSTALL_TIMER_HOLD);
				tHandler.sendMessage(sendMsg1);
				removeHandlerMsg();
				sktAdb = new AlertDialog.Builder(InstallSktApk.this);
				sktAdb.setMessage(R.string.SELECT_QUESTION4).setCancelable(false).setPositiveButton(R.string.DIALOG_YES, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						stopService(); //stop SKTInstallManager
						finish();
						Exit.ExitApp(mcontext);
					}
				}).setNegativeButton(R.string.DIALOG_NO, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						tHandler.removeMessages(EV_INSTALL_TIMER_HOLD);
						// The timeout is reposted with only the time left. Example: cancel pressed
						// at m_RemainCnt 7 gives 20000 - 7 × 1000 = 13000 ms.
						sendHandlerDelayMessage(INSTALL_TIMEOUT - m_RemainCnt * INTERVAL_TIME);
						Message DelayMsg = tHandler.obtainMessage(EV_INSTALL_TIMER_START);
						tHandler.sendMessage(DelayMsg);
						if(TStoreInstallFlag)
							installApk(apkName);
					}
				});
				sktAdb.show();
			}	
			else if(msg.what == EV_INSTALL_TIMEOUT)
			{
				stopService(); //stop SKTInstallManager
				// A timeout unbinds the service and hands the request to InstallApk.
				changeInstaller();
			}				
		}
   };
   
	private Handler tHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == EV_INSTALL_TIMER_START)
			{
				// The count is raised before rescheduling, so INSTALL_MAX_CNT is reached about 19
				// s after the immediate first tick.
				m_RemainCnt += 1;
				if( !totalInstallSuccess ){
					Message DelayMsg = tHandler.obtainMessage(EV_INSTALL_TIMER_START);
					tHandler.sendMessageDelayed(DelayMsg, INTERVAL_TIME);	
				}

				//if install does not proceed, time out after INSTALL_MAX_CNT ticks and fall back to the other installer
				if(m_RemainCnt == INSTALL_MAX_CNT){
					// The count resets so that the timeout is posted only once per 20 ticks.
					m_RemainCnt = 0;
					Message sendMsg = dHandler.obtainMessage(EV_INSTALL_TIMEOUT, sspApkName);
					dHandler.sendMessage(sendMsg);	
				}
								
			}
			else if(msg.what == EV_INSTALL_TIMER_HOLD){
				//Remove Message
				tHandler.removeMessages(EV_INSTALL_TIMER_START);
				// The hold removes pending ticks and reposts itself every second until the No
				// button removes it.
				Message DelayMsg = tHandler.obtainMessage(EV_INSTALL_TIMER_HOLD);
				tHandler.sendMessageDelayed(DelayMsg, INTERVAL_TIME);	
			}
		}
   };
	private void sendHandlerDelayMessage(int TimeOut)
	{
		//if not install popup finish 
		if( dHandler != null )	{
			// Each call queues another timeout, and removeHandlerMsg removes every queued one at
			// once.
			Message msg = dHandler.obtainMessage(EV_INSTALL_TIMEOUT, sspApkName);
			dHandler.sendMessageDelayed(msg, TimeOut);
		}	
	}
	private void removeHandlerMsg()
	{
		//apk install success or fail
		//if not install popup finish 
		if( dHandler != null ){
			// Removes all pending timeouts, including those queued by earlier install requests.
			dHandler.removeMessages(EV_INSTALL_TIMEOUT);
		}	
	}

		
	private void installApk(String ssp)
	{
		try
		{
			// The file path is built from a fixed files-directory prefix plus the given name.
			Log.i("RInstallAgent","installApk: "+"/data/data/com.skt.RInstallAgent/files/"+ssp);
			
			mIRemoteInstallService.installApk(
				Uri.fromFile( new File("/data/data/com.skt.RInstallAgent/files/"+ssp))
				);
  			// The timeout starts only after the request has been accepted, and the flag is cleared
  			// so the dialog does not repeat this request.
  			sendHandlerDelayMessage(INSTALL_TIMEOUT);
  			TStoreInstallFlag = false;
		}
		catch (RemoteException e) 
		{
  			stopService();
  			
			changeInstaller();
			e.printStackTrace();
		} 
		catch(Exception e)
		{
  			// Any other exception, such as a null service reference, takes the same route as a
  			// remote failure: unbind, then hand over.
  			stopService();
			changeInstaller();
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
    	Window win = getWindow();
    	if(win != null)
    		win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	super.onPause();
	}
}
