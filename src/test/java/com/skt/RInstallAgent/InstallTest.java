/*
 * Checks how InstallSktApk and InstallApk hand the packages to the seed service or to the system
 * installer, then open RDiagno's agreement screen, and how failures, a silent service and back
 * lead to InstallApk or to a stop question. Before each test, setUp resets the host's static state
 * and copies each of UpdateServer.APKS from APK_DIR into the app's files dir, so the installers
 * find their files there. seedInstall installs a seed app of version 2.5 with the given service
 * and starts InstallSktApk with the extras that installer builds. The checks then read the intents
 * the app started, in order, from the shadow application.
 */
package com.skt.RInstallAgent;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.skt.TStoreSeedInterface.IInstallCallback;
import com.skt.TStoreSeedInterface.IRemoteInstallService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.SeedService;
import stubs.UpdateServer;

/** Installing through the seed service or the system installer, and the start from RDiagno. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowProcessEnd.class)
public class InstallTest {
	/**
	 * File names in the order an installer was asked to install them, filled by the overriding
	 * seed service or by Host.systemInstaller.
	 */
	private final List<String> installed = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// Files.copy without REPLACE_EXISTING fails if the target exists, so this needs a files
		// dir that doesn't hold these APKs yet.
		for (String apk : UpdateServer.APKS)
			Files.copy(new File(UpdateServer.APK_DIR, apk).toPath(), Host.app().getFileStreamPath(apk).toPath());
	}

	/** The extras RDiagno's installers get from RInstallAgent when all three packages are due. */
	private static Intent installer(Class<?> a_class) {
		// Each package key maps to its file and each InstallCheck flag is true, so InstallApk and
		// InstallSktApk see every package as due.
		return new Intent(Host.app(), a_class).putExtra("rdiagno", "RDiagno.apk").putExtra("rssrn", "rssrn.apk")
				.putExtra("rsinput", "rsinput.apk").putExtra("rdiagnoInstallCheck", true)
				.putExtra("rssrnInstallCheck", true).putExtra("rsinputInstallCheck", true);
	}

	/**
	 * The default false for "commercial" means a missing extra passes only while
	 * Env.COMMERCIAL_VERSION is false; the host must match whatever Env holds at the time of the
	 * check.
	 */
	private static void assertRDiagnoLaunched(Intent a_intent) {
		assertEquals("com.skt.RDiagno.agreement_ui", a_intent.getComponent().getClassName());
		assertTrue((a_intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(Env.HTTP_HOST, a_intent.getStringExtra("hostip"));
		assertEquals(Env.COMMERCIAL_VERSION, a_intent.getBooleanExtra("commercial", false));
	}

	/** The seed install service as given: InstallSktApk binds to it. */
	private static ActivityController<? extends android.app.Activity> seedInstall(IRemoteInstallService.Stub a_service) throws Exception {
		// UpdateTest expects RInstallAgent to choose InstallSktApk for seed version 2.5.
		// Host.start idles the main looper, so whatever the bind set off there has run by the time
		// this returns.
		Host.seed("2.5", a_service);
		return Host.start(installer(InstallSktApk.class));
	}

	/**
	 * Only the keys that installer sets are compared, each assertion labelled with its key; extra
	 * keys on the started intent are not checked.
	 */
	private static void assertHandedToInstallApk() {
		Intent next = Host.nextStarted();
		assertEquals(InstallApk.class.getName(), next.getComponent().getClassName());
		Bundle expected = installer(InstallApk.class).getExtras();
		for (String key : expected.keySet())
			assertEquals(key, expected.get(key), next.getExtras().get(key));
	}

	@Test
	public void seedServiceInstallsInOrder() throws Exception {
		// Records each Uri's last path segment, then lets SeedService do the real install, so the
		// order of requests can be checked.
		seedInstall(new SeedService(Host.app()) {
			@Override
			public void installApk(Uri a_apkUri) {
				installed.add(a_apkUri.getLastPathSegment());
				super.installApk(a_apkUri);
			}
		});
		// All calls have already happened inside seedInstall, since the service was driven while
		// Host.start idled the looper.
		assertEquals(Arrays.asList(UpdateServer.APKS), installed);
		assertRDiagnoLaunched(Host.nextStarted());
	}

	@Test
	public void systemInstallerChainsOnPackageAdded() throws Exception {
		// InstallApk asks the system for one APK at a time; Host.systemInstaller installs each one
		// and broadcasts PACKAGE_ADDED, which makes the app ask for the next.
		Host.start(installer(InstallApk.class));
		assertRDiagnoLaunched(Host.systemInstaller(installed));
		// The system installer path takes RDiagno.apk last, whereas the seed path follows the
		// order of APKS.
		assertEquals(Arrays.asList("rssrn.apk", "rsinput.apk", "RDiagno.apk"), installed);
	}

	@Test
	public void runRdiagnoExtra() throws Exception {
		Intent start = new Intent(Host.app(), RInstallAgent.class).putExtra("runRdiagno", true);
		// With runRdiagno the agent finishes during setup instead of showing its screen.
		assertTrue(Robolectric.buildActivity(RInstallAgent.class, start).setup().get().isFinishing());
		assertRDiagnoLaunched(Host.nextStarted());
		// No RDiagno.txt is written in this test, so Env falls back to the commercial host.
		assertEquals("update-host.example", Env.HTTP_HOST);
	}

	@Test
	public void seedFailuresHandOverToInstallApk() throws Exception {
		// The three cases each call reset first and set up a single fault, and each one must end
		// with the same handover and the full extras.
		Host.app().deleteFile("RDiagno.apk"); // installFail
		seedInstall(new SeedService(Host.app()));
		assertHandedToInstallApk();

		Host.reset(); // installError: no APK
		// A file that exists but isn't an APK makes the install itself fail, not the lookup of the
		// file.
		Files.write(Host.app().getFileStreamPath("RDiagno.apk").toPath(), "no apk".getBytes());
		seedInstall(new SeedService(Host.app()));
		assertHandedToInstallApk();

		Host.reset(); // the service refuses the bind
		// Robolectric's bindService then returns false for that action, so InstallSktApk never
		// gets a connection.
		shadowOf(Host.app()).declareActionUnbindable("com.skt.TStoreSeedInterface.IRemoteInstallService");
		seedInstall(new SeedService(Host.app()));
		assertHandedToInstallApk();
	}

	/** A seed service that takes requests and never answers. */
	private static class SilentSeed extends IRemoteInstallService.Stub {
		public void registerInstallCallback(IInstallCallback a_callback) {
		}

		public void unRegisterInstallCallback(IInstallCallback a_callback) {
		}

		public void installApk(Uri a_apkUri) {
		}
	}

	@Test
	public void seedTimeoutHandsOverToInstallApk() throws Exception {
		seedInstall(new SilentSeed());
		// Virtual time on the main looper: after 18 s there is no handover yet, by 20 s there is
		// one, so the timeout lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
		assertNull(Host.nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertHandedToInstallApk();
		// Another 40 s shows the timer doesn't fire a second time once it has handed over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertNull(Host.nextStarted()); // handed over once
	}

	@Test
	public void backAsksToStop() throws Exception {
		// Back on the seed screen asks the stop question instead of leaving at once.
		seedInstall(new SilentSeed()).get().onBackPressed();
		Host.idle();
		assertEquals(Host.app().getString(R.string.SELECT_QUESTION4), Host.message(Host.dialog()));

		Host.reset();
		ActivityController<? extends android.app.Activity> install = Host.start(installer(InstallApk.class));
		// The first request to the system installer is for rssrn.apk.
		assertEquals("rssrn.apk", Host.nextStarted().getData().getLastPathSegment());
		// Returning from the system installer with the package still missing (pause then resume)
		// brings up the stop question.
		install.pause().resume();
		assertEquals(Host.app().getString(R.string.SELECT_QUESTION4), Host.message(Host.dialog()));
		Host.tap(BUTTON_NEGATIVE);
		// No means continue, so the same APK is requested again.
		assertEquals("rssrn.apk", Host.nextStarted().getData().getLastPathSegment());
	}
}
