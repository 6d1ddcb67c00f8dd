package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.skt.TStoreSeedInterface.IInstallCallback;
import com.skt.TStoreSeedInterface.IRemoteInstallService;

import java.io.File;

/**
 * Stand-in for the T store seed install service (com.skt.skaf.Z0000TSEED/.SeedService), a part of
 * another program that is not rebuilt. installApk finds the APK by its file name in the files
 * folder of the app it serves, installs its package into the package manager and reports
 * installSuccess with the package name read from the file; installFail when the file is missing,
 * installError when it is no APK. Like binder callbacks, the answer comes later, not inside the call.
 */
public class SeedService extends IRemoteInstallService.Stub {
	public static final int INSTALL_SUCCEEDED = 1;
	public static final int INSTALL_FAILED_INVALID_URI = -3;
	public static final int INSTALL_PARSE_FAILED_NOT_APK = -100;

	private final Context m_client;
	private final Handler m_binderThread = new Handler(Looper.getMainLooper());
	private IInstallCallback m_callback;

	public SeedService(Context a_client) {
		m_client = a_client;
	}

	public void registerInstallCallback(IInstallCallback a_callback) {
		m_callback = a_callback;
	}

	public void unRegisterInstallCallback(IInstallCallback a_callback) {
		if (m_callback == a_callback)
			m_callback = null;
	}

	public void installApk(Uri a_apkUri) {
		final File apk = new File(m_client.getFilesDir(), a_apkUri.getLastPathSegment());
		m_binderThread.post(() -> {
			IInstallCallback cb = m_callback;
			if (cb == null)
				return;
			try {
				if (!apk.isFile()) {
					cb.installFail(apk.getName(), INSTALL_FAILED_INVALID_URI);
					return;
				}
				PackageInfo info = install(m_client, apk);
				if (info == null)
					cb.installError(INSTALL_PARSE_FAILED_NOT_APK, apk.getName());
				else
					cb.installSuccess(info.packageName, INSTALL_SUCCEEDED);
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Installs the package of an APK file into the package manager; null when it is no APK. */
	public static PackageInfo install(Context a_context, File a_apk) {
		PackageInfo info = a_context.getPackageManager().getPackageArchiveInfo(a_apk.getPath(), 0);
		if (info != null)
			shadowOf(a_context.getPackageManager()).installPackage(info);
		return info;
	}
}
