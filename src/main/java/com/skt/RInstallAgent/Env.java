/*
 * Process-wide static state and helpers shared by the activities. It holds package names and host
 * settings, plus a most-recent-first list of activity class names that activities use to return to
 * the last one after being recreated or restarted. It also offers package lookups, a cached check
 * for a built-in input package, and build properties. The history methods are synchronized on the
 * class, because the list is one shared object.
 */
package com.skt.RInstallAgent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.Vector;

public class Env {

	/**
	 * Forwarded to RDiagno as the "commercial" extra by InstallApk.runRdiagno.
	 */
	static Boolean COMMERCIAL_VERSION = true;
	public static final String APP_NAME = "RInstallAgent";
	public static final String RINSTALL_AGENT_PKG = "com.skt.RInstallAgent";
	public static final String RDIAGNO_PKG = "com.skt.RDiagno";
	public static final String PKG_INPUT2 = "com.rsupport.engine.input2";
	public static final String SKT_INSTALLER = "com.skt.skaf.Z0000TSEED";
	public static final String PKG_SCREEN = "com.rsupport.engine.screen";
	public static final String PKG_GARBAGE_INPUT = "com.rsupport.engine.input";
	public static final int PKG_GARBAGE_INPUT_VERSION =4;
	public static final int HTTP_PORT = 11000;	// HTTP PORT
	public static final String DEV_DATA_URL = "rcm.svc/ext/linkdata.do";
	public static final String COMMERCIAL_HTTP_HOST = "remote.service.example"; // HTTP Host
	public static final String DOWNLOADED_APP_LOCATION = "/data/app";
	
	public static final boolean USE_CRYPTO = false;             // request crypto 암호화 여부
	/**
	 * Null unless assigned. InstallApk passes it to RDiagno as the "hostip" extra.
	 */
	public static String HTTP_HOST = null;
	public static String DATA_URL =  null;
	public static String strHost = null;

	private static int s_inputEmbedded = -1;    // embedded 된 것이 garbage 버전인지 확인여부.
			                                   // -1일때 unknown, 0일때 false, 1일때 true	

	
	private static String LAST_ACTIVITY = "RInstallAgent";
	/**
	 * Created lazily by addHistory only. removeHistory and clearHistory use it without a null
	 * check, so addHistory must have run first.
	 */
	private static  Vector<String> s_activity_history = null;
	
	/**
	 * Class.toString() yields "class " followed by the full name, so substring(6) leaves the name.
	 * Inserting at index 0 keeps the newest entry first. Duplicates are allowed, and removeHistory
	 * drops only the first match.
	 */
	public static synchronized void addHistory(String a_className) {
		if(null == s_activity_history ) {
			s_activity_history = new  Vector<String>();
		}
		
		String className =  a_className.substring(6); // "class " 접두어 제거
		s_activity_history.insertElementAt(className, 0);
	}
	
	public static synchronized void removeHistory(String a_className) {
		String className =  a_className.substring(6); // "class " 접두어 제거
		s_activity_history.remove(className);
	}
	
	public static synchronized void clearHistory() {
		s_activity_history.clear();
	}

	/**
	 * Maps the newest entry to one of the three known activity classes. It returns null when the
	 * list is absent or empty, or when the name is not one of them.
	 */
	public static synchronized Class getLastActivityClass(){
		Class act = null;
		
		if(s_activity_history != null  && !s_activity_history.isEmpty()) {
			String className = s_activity_history.get(0);
            if ( null == className ) {
                return act;
            } else if ( className.compareTo("com.skt.RInstallAgent.RInstallAgent") == 0 ) {
				act = RInstallAgent.class;
			} else if ( className.compareTo("com.skt.RInstallAgent.InstallSktApk") == 0 ) {
				act = InstallSktApk.class;
			} else if ( className.compareTo("com.skt.RInstallAgent.InstallApk") == 0 ) {
				act = InstallApk.class;
			}
		}
		return act;
	}
	
	/**
	 * Returns true only when the newest entry differs from a_self and names a known activity. It
	 * then starts that activity with no transition animation, and the caller is expected to finish
	 * itself. For example, with the newest entry "com.skt.RInstallAgent.InstallSktApk" and a_self
	 * InstallApk, it starts InstallSktApk and returns true.
	 */
	public static synchronized boolean recoverHistory(Activity a_currentActivity, Class a_self) {
		if(s_activity_history != null  && !s_activity_history.isEmpty()) {
			String className = s_activity_history.get(0);
            if ( null == className ) {
                return false;
            } else {
            	String selfClassName = a_self.toString().substring(6);
				if ( selfClassName.compareTo(className) == 0 ) {
					return false;
				} 
				
				Class act = null;
				if ( className.compareTo("com.skt.RInstallAgent.RInstallAgent") == 0 ) {
					act = RInstallAgent.class;
				} else if ( className.compareTo("com.skt.RInstallAgent.InstallSktApk") == 0 ) {
					act = InstallSktApk.class;
				} else if ( className.compareTo("com.skt.RInstallAgent.InstallApk") == 0 ) {
					act = InstallApk.class;
				} else {
					return false;
				}
				
				Intent intent = new Intent(a_currentActivity, act);
				a_currentActivity.startActivity(intent);
				a_currentActivity.overridePendingTransition(0, 0);
				return true;
            }
		}
		return false;
	}
	
    /**
     * Returns null when the package is not installed or the lookup throws. The failure is only
     * logged.
     */
    public static PackageInfo getPackageInfo(Context a_context, String a_pkgName) {
    	PackageInfo pkgInfo = null;
    	try {
    		pkgInfo = a_context.getPackageManager().getPackageInfo(a_pkgName, 0);
    	} catch (PackageManager.NameNotFoundException ne) {
    		Log.i(Env.APP_NAME, "getPackageVersionCode() NameNotFoundException: " + ne.getMessage());
    	} catch (Exception e) {
    		Log.i(Env.APP_NAME, "getPackageVersionCode() Exception: " + e.getMessage());
		}
    	return pkgInfo;
    }
    
	// Garbage Input 패키지 버전 4가 /data/app 밖에(Embedded로) 설치되어 있는지 확인.
    public static boolean checkRSInputVersion4Embedded(Context a_context) {
    	// Computed once per process and cached even when false. The value is 1 only if the package
    	// exists, has version code 4, and has its publicSourceDir outside /data/app. A later
    	// install does not change the answer until the process restarts.
    	if (s_inputEmbedded  == -1) {
    		s_inputEmbedded = 0; // false;
        	PackageInfo pkg = Env.getPackageInfo(a_context, Env.PKG_GARBAGE_INPUT);
    		if (null != pkg) {
    			if (pkg.versionCode == Env.PKG_GARBAGE_INPUT_VERSION) {
    				if( !pkg.applicationInfo.publicSourceDir.contains(Env.DOWNLOADED_APP_LOCATION) ) {
    					s_inputEmbedded = 1; //true;
    				}
    			}
    		}
    	}
    	
    	if (s_inputEmbedded == 1) { // true
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public static String getModel() {
    	return android.os.Build.MODEL;
    }
    
    public static String getBrand() {
    	return android.os.Build.BRAND;
    }
    
    public static String getVersionIncremental() {
    	return android.os.Build.VERSION.INCREMENTAL;
    }
    
    public static String getVersionRelease() {
    	return android.os.Build.VERSION.RELEASE;
    }
}
