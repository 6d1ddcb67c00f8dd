/*
 * Ends the app's own package. Before Froyo it calls restartPackage directly. On later versions it
 * starts a "Process Killer" thread that keeps polling the running processes until this package's
 * process is background or less important, and then calls restartPackage. The loop has no exit of
 * its own and spins until the process dies.
 */
package com.skt.RInstallAgent;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;

class Exit
{
	public static void ExitApp(final Context context)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(context.getPackageName());
		}else
		{
			new Thread(new Runnable() {
				public void run() {
					ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> list;
					
					while(true) {
						list = am.getRunningAppProcesses();
						for (ActivityManager.RunningAppProcessInfo i:list) {
							if(i.processName.compareTo(Env.RINSTALL_AGENT_PKG) == 0) {
								// Importance numbers grow as priority drops, so this is true once
								// the app has left the foreground. Until then the thread yields
								// and polls again.
								if(i.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
									Log.i(Env.APP_NAME, "RInstaller restartPackage.");
									am.restartPackage(Env.RINSTALL_AGENT_PKG);
								} else {
									Thread.yield();
								}
								break;
							}
						}
						if(list != null) {
							list.clear();
						}
					}
				};
			}, "Process Killer").start();
		}
	}
}
