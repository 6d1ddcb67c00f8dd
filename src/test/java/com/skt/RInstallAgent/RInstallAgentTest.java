/*
 * Checks the launch checks, the choice of server and network, back and exit, and the return to the
 * last screen. setUp resets the host and serves, on the update port, an answer with code 7 at
 * once, so a launch that reaches the server ends in ERROR_MSG_NOMODEL. serveAfterGate swaps in a
 * server that sends half of its body and holds the rest until gate opens, which keeps a request in
 * flight while the test works the dialogs. tearDown opens the gate before stopping the server,
 * releasing any handler still waiting on it.
 */
package com.skt.RInstallAgent;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.UpdateServer;

/** Launch checks, server and network choice, back and exit, the last screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowProcessEnd.class)
public class RInstallAgentTest {
	/**
	 * Count of one: opened by a test that wants the held answer sent, and in any case by tearDown.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// A latch of zero makes await return at once, so the whole body goes out without waiting.
		server = Host.serve(200, Host.answer(7, ""), new CountDownLatch(0));
	}

	@After
	public void tearDown() {
		gate.countDown();
		server.stop(0);
	}

	/** This test's own update server answers once the gate opens. */
	private void serveAfterGate(byte[] a_body) throws Exception {
		// The old server must release the port before a new one can bind the same port.
		server.stop(0);
		server = Host.serve(200, a_body, gate);
	}

	private static String text(int a_id) {
		return Host.app().getString(a_id);
	}

	private static void assertDialog(int a_message) {
		assertEquals(text(a_message), Host.message(Host.dialog()));
	}

	@Test
	public void launchesWithLayoutAndStrings() throws Exception {
		Host.devServer("127.0.0.1");
		Robolectric.buildActivity(RInstallAgent.class).setup();
		// RDiagno.txt being present is what makes the dev-server question appear; checking the Yes
		// text also shows that the strings load from resources.
		assertDialog(R.string.SELECT_QUESTION_CONNECT_DEV_SERVER);
		assertEquals(text(R.string.DIALOG_YES), Host.dialog().getButton(BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void launchChecks() throws Exception {
		// Each part of this test resets and sets up one condition: airplane mode, then an absent
		// SIM, then a running RDiagno process.
		Settings.System.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		Robolectric.buildActivity(RInstallAgent.class).setup();
		assertDialog(R.string.ERROR_MSG_AIRPLANE);

		// Airplane mode is switched off again, otherwise the SIM check would never be reached.
		Settings.System.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		Host.reset();
		TelephonyManager tm = Host.app().getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Robolectric.buildActivity(RInstallAgent.class).setup();
		assertDialog(R.string.ERROR_MSG_NO_USIM);

		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		Host.reset();
		// Listing RDiagno's process after this app's counts as RDiagno already running: the agent
		// hands over to it and finishes.
		Host.processes(Host.app().getPackageName(), Env.RDIAGNO_PKG);
		assertTrue(Robolectric.buildActivity(RInstallAgent.class).setup().get().isFinishing());
		assertEquals("com.skt.RDiagno.agreement_ui", Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void serverChoice() throws Exception {
		// No RDiagno.txt: the commercial host on port 11000, and without Wi-Fi the agent asks
		// SELECT_QUESTION2.
		Host.network(ConnectivityManager.TYPE_WIFI, false);
		Robolectric.buildActivity(RInstallAgent.class).setup();
		assertTrue(Env.COMMERCIAL_VERSION);
		assertEquals("http://update-host.example:11000/rcm.svc/ext/linkdata.do", Env.DATA_URL);
		assertDialog(R.string.SELECT_QUESTION2);

		Host.reset();
		Host.launchDev(true);
		assertFalse(Env.COMMERCIAL_VERSION);
		assertEquals("http://127.0.0.1:11000/rcm.svc/ext/linkdata.do", Env.DATA_URL);
		Host.waitFor(() -> Host.dialog() != null);
		assertDialog(R.string.ERROR_MSG_NOMODEL);
	}

	@Test
	public void wifiSettingsAndReconnection() throws Exception {
		// Wi-Fi off: Yes opens the Wi-Fi settings. While the agent is stopped, the connection
		// coming up makes the app start RInstallAgent again by itself.
		ActivityController<RInstallAgent> agent = Host.launchDev(false);
		assertDialog(R.string.SELECT_QUESTION2);
		Host.tap(BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, Host.nextStarted().getAction());
		agent.pause().stop();
		Host.network(ConnectivityManager.TYPE_WIFI, true);
		Intent relaunch = Host.waitForStarted();
		assertEquals(RInstallAgent.class.getName(), relaunch.getComponent().getClassName());
		// The relaunch is delivered as a new intent to the same activity, which shows
		// TEXT_WAIT_WIFI and then goes on to the server.
		agent.newIntent(relaunch).restart().resume();
		assertEquals(text(R.string.TEXT_WAIT_WIFI), ((TextView) agent.get().findViewById(R.id.progressText)).getText().toString());
		Host.waitFor(() -> Host.dialog() != null);
		assertDialog(R.string.ERROR_MSG_NOMODEL);
	}

	@Test
	public void mobileData() throws Exception {
		TelephonyManager tm = Host.app().getSystemService(TelephonyManager.class);
		// With mobile data connected, No means using the mobile network: the app turns Wi-Fi off
		// and shows MSG_TOAST1.
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		ActivityController<RInstallAgent> agent = Host.launchDev(false);
		Host.network(ConnectivityManager.TYPE_WIFI, true);
		Host.tap(BUTTON_NEGATIVE);
		assertFalse(Host.app().getSystemService(WifiManager.class).isWifiEnabled());
		assertEquals(text(R.string.MSG_TOAST1), ((TextView) agent.get().findViewById(R.id.WcdmaMsg)).getText().toString());
		Host.waitFor(() -> Host.dialog() != null);
		assertDialog(R.string.ERROR_MSG_NOMODEL);
	}

	@Test
	public void noMobileData() throws Exception {
		// Without mobile data, No leads to SELECT_QUESTION3, and Yes there opens the wireless
		// settings.
		shadowOf(Host.app().getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_DISCONNECTED);
		ActivityController<RInstallAgent> agent = Host.launchDev(false);
		Host.tap(BUTTON_NEGATIVE);
		assertDialog(R.string.SELECT_QUESTION3);
		shadowOf(Host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Host.tap(BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, Host.nextStarted().getAction());

		// a timer that finds no network gives up after its retries
		RInstallAgent.ReconnectionTimerTask task = new RInstallAgent.ReconnectionTimerTask(agent.get(), ConnectivityManager.TYPE_MOBILE);
		// With MAX_RETRY_COUNT of n, the first n-1 runs start nothing, and run n starts the intent
		// that shows DIALOG_NETWORK_CONNECTION_FAIL once it reaches the agent as a new intent.
		for (int i = 1; i < RInstallAgent.ReconnectionTimerTask.MAX_RETRY_COUNT; i++)
			task.run();
		assertNull(Host.nextStarted());
		task.run();
		agent.pause().newIntent(Host.nextStarted()).resume();
		Host.idle();
		assertDialog(R.string.DIALOG_NETWORK_CONNECTION_FAIL);

		Host.reset();
		// Second path: No to both questions shows the failure at once, and Yes there closes the
		// agent.
		agent = Host.launchDev(false);
		Host.tap(BUTTON_NEGATIVE);
		Host.tap(BUTTON_NEGATIVE);
		assertDialog(R.string.DIALOG_NETWORK_CONNECTION_FAIL);
		Host.tap(BUTTON_POSITIVE);
		assertTrue(agent.get().isFinishing());
	}

	@Test
	public void backAndExit() throws Exception {
		// The answer is held at the gate, so the update check is still waiting when back is
		// pressed.
		serveAfterGate(Host.answer(7, ""));
		ActivityController<RInstallAgent> agent = Host.launchDev(true);
		agent.get().onBackPressed();
		assertDialog(R.string.SELECT_QUESTION1);
		Host.tap(BUTTON_NEGATIVE);
		assertFalse(agent.get().isFinishing());
		// An empty package.zip stands for a partial download; confirming the exit must delete it.
		File zip = Host.app().getFileStreamPath("package.zip");
		zip.createNewFile();
		agent.get().onBackPressed();
		Host.tap(BUTTON_POSITIVE);
		assertTrue(agent.get().isFinishing());
		assertFalse(zip.exists());
		gate.countDown(); // the server answers now: nothing more comes of it
		// Half a second of real time lets the late answer reach the client thread, and idleFor
		// runs what it posted; no dialog may come of it.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(Host.dialog());
	}

	@Test
	public void backPausesDownload() throws Exception {
		// The package zip is held at the gate while fromRDiagno starts the download at once.
		serveAfterGate(UpdateServer.packageZip(UpdateServer.APK_DIR, ""));
		ActivityController<RInstallAgent> agent = Host.fromRDiagno("1.1.1");
		agent.get().onBackPressed();
		assertDialog(R.string.SELECT_QUESTION1);
		gate.countDown();
		// The download completes while the stop question is up, yet nothing is started until the
		// user answers.
		Thread.sleep(1500);
		Host.idle();
		assertNull(Host.nextStarted());
		// No resumes, so the agent finishes and starts InstallApk, since no seed app is installed.
		Host.tap(BUTTON_NEGATIVE);
		Host.waitFor(() -> agent.get().isFinishing());
		assertEquals(InstallApk.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void returnsToLastScreen() throws Exception {
		// Once InstallApk has sent the user to the system installer, a new launch of RInstallAgent
		// finishes at once and returns to InstallApk.
		Intent install = new Intent(Host.app(), InstallApk.class).putExtra("rssrn", "rssrn.apk").putExtra("rssrnInstallCheck", true);
		Host.start(install);
		assertEquals(Intent.ACTION_VIEW, Host.nextStarted().getAction());
		assertTrue(Robolectric.buildActivity(RInstallAgent.class).setup().get().isFinishing());
		assertEquals(InstallApk.class.getName(), Host.nextStarted().getComponent().getClassName());

		// InstallSktApk is created and destroyed without having bound anything; with unbindService
		// throwing as the system does, destroy must still lead back to InstallApk.
		shadowOf(Host.app()).setUnbindServiceShouldThrowIllegalArgument(true); // as the system: nothing was bound
		Robolectric.buildActivity(InstallSktApk.class).setup().destroy();
		assertEquals(InstallApk.class.getName(), Host.nextStarted().getComponent().getClassName());
	}
}
