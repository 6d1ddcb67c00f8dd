/*
 * Tests the update check, the download and unpacking of the package, and the choice of installer
 * and packages. Each test gets a fresh stubs.UpdateServer, which tearDown stops unless a test has
 * already stopped it and set it to null. A test launches either through the dev server with Wi-Fi
 * or from RDiagno with a download URL, then waits with waitForStart for the intent the agent
 * starts as it finishes. install puts an APK from APK_DIR into the package manager through
 * SeedService.install, which sets which packages count as current. errorAnswers swaps the stub for
 * one-off servers and maps each answer to the dialog it produces.
 */
package com.skt.RInstallAgent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.SeedService;
import stubs.UpdateServer;

/** The update check, the download and unpacking, the choice of installer and packages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowProcessEnd.class)
public class UpdateTest {
	/**
	 * Null once a test has stopped the stub to put its own server on the port.
	 */
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		server = new UpdateServer();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * Runs the main looper until an activity is started; by then the agent must be finishing.
	 */
	private static Intent waitForStart(ActivityController<RInstallAgent> a_agent) throws Exception {
		Intent started = Host.waitForStarted();
		assertTrue(a_agent.get().isFinishing());
		return started;
	}

	private static void install(String a_apk) {
		assertNotNull(SeedService.install(Host.app(), new File(UpdateServer.APK_DIR, a_apk)));
	}

	@Test
	public void updateCheckStartsDownload() throws Exception {
		// TEXT_INFO1 is shown while the update check runs; with no package installed the request
		// reports version 000.000.000 and the model from Build.MODEL.
		ActivityController<RInstallAgent> agent = Host.launchDev(true);
		assertEquals(Host.app().getString(R.string.TEXT_INFO1), ((TextView) agent.get().findViewById(R.id.progressText)).getText().toString());
		assertEquals(InstallApk.class.getName(), waitForStart(agent).getComponent().getClassName());
		assertTrue(server.lastRequest.contains("<client_version>000.000.000</client_version>"));
		assertTrue(server.lastRequest.contains("<model_name>" + Build.MODEL + "</model_name>"));
		assertEquals("YOUR_ID", server.lastId);
	}

	@Test
	public void currentPackagesLaunchRDiagno() throws Exception {
		// With every package already installed there is nothing to download, so the agent goes
		// straight to RDiagno with the dev host and commercial set to false.
		for (String apk : UpdateServer.APKS)
			install(apk);
		ActivityController<RInstallAgent> agent = Host.launchDev(true);
		Intent rdiagno = waitForStart(agent);
		assertEquals("com.skt.RDiagno.agreement_ui", rdiagno.getComponent().getClassName());
		assertEquals("127.0.0.1", rdiagno.getStringExtra("hostip"));
		assertFalse(rdiagno.getBooleanExtra("commercial", true));
	}

	private static void assertUnpacked(Intent a_installer) {
		for (String apk : UpdateServer.APKS) {
			assertTrue(apk, Host.app().getFileStreamPath(apk).isFile());
			// Extra key: "rdiagno" for RDiagno.apk, otherwise the file name without ".apk"; for
			// example, rssrn.apk goes under "rssrn".
			assertEquals(apk, a_installer.getStringExtra(apk.equals("RDiagno.apk") ? "rdiagno" : apk.replace(".apk", "")));
		}
	}

	@Test
	public void downloadUnpacksPackage() throws Exception {
		// Passing the stub's own version as the client version, fromRDiagno downloads at once, and
		// the bar must end at 100.
		String version = server.servedVersion();
		ActivityController<RInstallAgent> agent = Host.fromRDiagno(version);
		ProgressBar bar = agent.get().findViewById(R.id.progress);
		assertUnpacked(waitForStart(agent));
		assertEquals(100, bar.getProgress());

		// the APKs in a folder of the zip
		server.stop();
		server = null;
		for (String apk : UpdateServer.APKS)
			Host.app().deleteFile(apk);
		Host.reset();
		// The same APKs packed under a "package/" prefix must unpack to the same files and extras.
		HttpServer own = Host.serve(200, UpdateServer.packageZip(UpdateServer.APK_DIR, "package/"), new CountDownLatch(0));
		try {
			assertUnpacked(waitForStart(Host.fromRDiagno(version)));
		} finally {
			own.stop(0);
		}
	}

	@Test
	public void installChecksAndInstaller() throws Exception {
		// Only RDiagno.apk is current, so its install check is false and the other two are true.
		install("RDiagno.apk");
		Intent installer = waitForStart(Host.fromRDiagno(server.servedVersion()));
		assertFalse(installer.getBooleanExtra("rdiagnoInstallCheck", true));
		assertTrue(installer.getBooleanExtra("rssrnInstallCheck", false));
		assertTrue(installer.getBooleanExtra("rsinputInstallCheck", false));

		// Seed versionName and the installer expected: 2.5, 3.0 and 2.1 give InstallSktApk, while
		// 2.7 and "v2" give InstallApk.
		String[][] seeds = { { "2.5", "InstallSktApk" }, { "2.7", "InstallApk" }, { "3.0", "InstallSktApk" }, { "2.1", "InstallSktApk" }, { "v2", "InstallApk" } };
		for (String[] seed : seeds) {
			Host.reset();
			Host.seed(seed[0], new SeedService(Host.app()));
			assertEquals(seed[0], "com.skt.RInstallAgent." + seed[1], waitForStart(Host.fromRDiagno(server.servedVersion())).getComponent().getClassName());
		}
	}

	/**
	 * Serves the given status and body, or nothing at all for a null body, launches through the
	 * dev server and returns the message of the first dialog.
	 */
	private static String outcome(int a_status, byte[] a_body) throws Exception {
		Host.reset();
		HttpServer own = a_body == null ? null : Host.serve(a_status, a_body, new CountDownLatch(0));
		try {
			Host.launchDev(true);
			Host.waitFor(() -> Host.dialog() != null);
			return Host.message(Host.dialog());
		} finally {
			if (own != null)
				own.stop(0);
		}
	}

	@Test
	public void errorAnswers() throws Exception {
		// Frees the port for outcome's servers, and leaves nothing listening for the null case.
		server.stop();
		server = null;
		String[] expected = { "ERROR_MSG_EVENT", "ERROR_MSG_HE_PARSE", "ERROR_MSG_NOMODEL", "ERROR_MSG_HE_VERSION_CHECK",
				"ERROR_MSG_RDIAGNO", "ERROR_MSG_HE_VERSION_CHECK", "ERROR_MSG_HE_DATA_RESPONSE" };
		// In order: status 500, a body that isn't XML, codes 7, 9 and 5, no server at all, and
		// code 1 carrying that download URL, each matched against the string at the same index in
		// expected.
		String[] got = { outcome(500, Host.answer(0, "")), outcome(200, "not xml".getBytes()),
				outcome(200, Host.answer(7, "")), outcome(200, Host.answer(9, "")), outcome(200, Host.answer(5, "")),
				outcome(0, null), outcome(200, Host.answer(1, "http://127.0.0.1:1/package.zip")) };
		// Each name is looked up as a field of R.string by reflection and replaced with its text.
		for (int i = 0; i < expected.length; i++)
			expected[i] = Host.app().getString(R.string.class.getField(expected[i]).getInt(null));
		assertArrayEquals(expected, got);
	}
}
