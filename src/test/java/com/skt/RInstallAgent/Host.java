package com.skt.RInstallAgent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.skt.TStoreSeedInterface.IRemoteInstallService;
import com.sun.net.httpserver.HttpServer;

import stubs.SeedService;
import stubs.UpdateServer;

/** The host's part under Robolectric, for the start and the tests: the system, other apps and the user's taps. */
public final class Host {
	/** The system ends an app's background process when asked to restart it: Exit's thread ends there. */
	@Implements(ActivityManager.class)
	public static class ShadowProcessEnd extends ShadowActivityManager {
		@Implementation
		protected void restartPackage(String a_packageName) {
			throw new ThreadDeath();
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh process: the app's static state as at start, this app in the background when it exits. */
	static void reset() {
		Env.HTTP_HOST = null;
		Env.DATA_URL = null;
		Env.COMMERCIAL_VERSION = true;
		ReflectionHelpers.setStaticField(Env.class, "s_activity_history", null);
		ZipUtil.waitFlag = false;
		RInstallAgent.ReconnectionTimerTask.clearConsecutiveReconnectionCount();
		processes(app().getPackageName());
	}

	static void processes(String... a_names) {
		List<RunningAppProcessInfo> list = new ArrayList<>();
		for (String name : a_names) {
			RunningAppProcessInfo info = new RunningAppProcessInfo(name, list.size() + 1, null);
			info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
			list.add(info);
		}
		shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(list);
	}

	/** Writes RDiagno.txt naming the development server, or removes it for null. */
	static void devServer(String a_host) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "RDiagno.txt");
		file.delete();
		if (a_host != null) {
			file.getParentFile().mkdirs();
			try (FileWriter w = new FileWriter(file)) {
				w.write(a_host + "\n");
			}
		}
	}

	/** Connects or disconnects a network of a ConnectivityManager type; a connected one becomes the active one. */
	static void network(int a_type, boolean a_connected) {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(
				a_connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, a_type, 0,
				true, a_connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(a_type, ni);
		if (a_connected)
			shadowOf(cm).setActiveNetworkInfo(ni);
	}

	/** The T store seed app installed with this versionName, its install service bound to the given one. */
	static void seed(String a_versionName, IRemoteInstallService.Stub a_service) {
		PackageInfo info = new PackageInfo();
		info.packageName = Env.SKT_INSTALLER;
		info.versionName = a_versionName;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app()).setComponentNameAndServiceForBindService(InstallSktApk.service, a_service);
	}

	/** Launches with RDiagno.txt naming this machine and Wi-Fi as given; the user answers Yes to the development server. */
	static ActivityController<RInstallAgent> launchDev(boolean a_wifi) throws IOException {
		devServer("127.0.0.1");
		network(ConnectivityManager.TYPE_WIFI, a_wifi);
		ActivityController<RInstallAgent> agent = Robolectric.buildActivity(RInstallAgent.class).setup();
		tap(DialogInterface.BUTTON_POSITIVE);
		return agent;
	}

	/** RInstallAgent started by RDiagno to download the package from the update server's port at once. */
	static ActivityController<RInstallAgent> fromRDiagno(String a_clientVersion) {
		Intent start = new Intent(app(), RInstallAgent.class).putExtra("RDiagnoFromStart", true)
				.putExtra("downLoadUrl", "http://127.0.0.1:" + UpdateServer.PORT + UpdateServer.ZIP_PATH).putExtra("clientVersion", a_clientVersion);
		return Robolectric.buildActivity(RInstallAgent.class, start).setup();
	}

	/** The system starts an activity of this app that the app asked for. */
	static ActivityController<? extends Activity> start(Intent a_intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(a_intent.getComponent().getClassName()).asSubclass(Activity.class), a_intent).setup();
		idle();
		return c;
	}

	/** A small server of a test's own on the update server's port: one answer to every request, sent once the gate opens. */
	static HttpServer serve(int a_status, byte[] a_body, CountDownLatch a_gate) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", UpdateServer.PORT), 0);
		server.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(a_status, a_body.length);
			OutputStream out = ex.getResponseBody();
			out.write(a_body, 0, a_body.length / 2);
			out.flush();
			try {
				a_gate.await();
			} catch (InterruptedException e) {
				return;
			}
			out.write(a_body, a_body.length / 2, a_body.length - a_body.length / 2);
			out.close();
		});
		server.start();
		return server;
	}

	static byte[] answer(int a_code, String a_message) {
		return ("<rcm_info><code>" + a_code + "</code><message>" + a_message
				+ "</message><client_version>9.9.9</client_version></rcm_info>").getBytes();
	}

	/** Runs the main looper, time included, until the condition holds; fails after 20 s. */
	static void waitFor(BooleanSupplier a_condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!a_condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** Runs the main looper until the app starts an activity, and returns its intent. */
	static Intent waitForStarted() throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted()) != null);
		return started[0];
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static String message(AlertDialog a_dialog) {
		return shadowOf(a_dialog).getMessage().toString();
	}

	/** The user taps a button of the showing dialog: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
	static void tap(int a_which) {
		dialog().getButton(a_which).performClick();
		idle();
	}

	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Plays the system installer for each APK the app asks it to install, until the app starts another activity. */
	static Intent systemInstaller(List<String> a_installed) {
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			if (!Intent.ACTION_VIEW.equals(i.getAction()))
				return i;
			a_installed.add(i.getData().getLastPathSegment());
			PackageInfo info = SeedService.install(app(), new File(i.getData().getPath()));
			app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
			idle();
		}
		return null;
	}

	/** The visible texts of the screen and the download bar's progress. */
	static String screen(Activity a_activity) {
		StringBuilder sb = new StringBuilder();
		texts(a_activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View a_view, StringBuilder a_sb) {
		if (a_view.getVisibility() != View.VISIBLE)
			return;
		if (a_view instanceof TextView && ((TextView) a_view).length() > 0)
			a_sb.append('[').append(((TextView) a_view).getText()).append("] ");
		if (a_view instanceof ProgressBar && !((ProgressBar) a_view).isIndeterminate())
			a_sb.append('[').append(((ProgressBar) a_view).getProgress()).append("%] ");
		if (a_view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) a_view).getChildCount(); i++)
				texts(((ViewGroup) a_view).getChildAt(i), a_sb);
	}
}
