/*
 * Drives one whole run of RInstallAgent and prints each screen, dialog and started intent once. It
 * resets the host, starts a stubs.UpdateServer, writes RDiagno.txt for this machine, turns Wi-Fi
 * on and, when the system property "seed" is given, installs a seed app of that version. After Yes
 * to the development server it steps the main looper until the agent starts an activity or
 * finishes. Then it starts that activity, plays the system installer and prints where the run
 * ends; the server is stopped in finally.
 */
package com.skt.RInstallAgent;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.UpdateServer;

/**
 * The start, no test: runs RInstallAgent under Robolectric from its launcher activity, does the
 * host's part and prints what the user sees. Run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowProcessEnd.class)
public class RInstallAgentStart {
	/**
	 * Holds the line printed last, so repeated polling of an unchanged screen prints nothing.
	 */
	private String last = "";

	private void show(String a_what) {
		if (!a_what.equals(last))
			System.out.println(last = a_what);
	}

	/**
	 * The negative button's text appears only when that button is shown, which tells one-button
	 * dialogs from two-button ones.
	 */
	private void showDialog() {
		AlertDialog d = Host.dialog();
		if (d != null)
			show("dialog: " + Host.message(d) + " | buttons: " + d.getButton(BUTTON_POSITIVE).getText()
					+ (d.getButton(BUTTON_NEGATIVE).isShown() ? ", " + d.getButton(BUTTON_NEGATIVE).getText() : ""));
	}

	/**
	 * Prints the component (or "null") and then the extras sorted by key through a TreeSet, so the
	 * output doesn't depend on the Bundle's order.
	 */
	static String describe(Intent a_intent) {
		StringBuilder sb = new StringBuilder(String.valueOf(a_intent.getComponent()));
		if (a_intent.getExtras() != null)
			for (String key : new java.util.TreeSet<>(a_intent.getExtras().keySet()))
				sb.append(' ').append(key).append('=').append(a_intent.getExtras().get(key));
		return sb.toString();
	}

	@Test
	public void start() throws Exception {
		Host.reset();
		UpdateServer server = new UpdateServer();
		try {
			Host.devServer("127.0.0.1");
			Host.network(ConnectivityManager.TYPE_WIFI, true);
			// Set with -Dseed=<versionName>; without it no seed app exists and the system
			// installer path is taken.
			String seed = System.getProperty("seed");
			if (seed != null)
				Host.seed(seed, new stubs.SeedService(Host.app()));
			ActivityController<RInstallAgent> agent = Robolectric.buildActivity(RInstallAgent.class).setup();
			show("screen: " + Host.screen(agent.get()));
			showDialog();
			Host.tap(BUTTON_POSITIVE);
			Intent[] started = new Intent[1];
			ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
			Host.waitFor(() -> {
				show("screen: " + Host.screen(agent.get()));
				// runOneTask runs one message at a time, so each step of the download progress
				// gets printed; the loop stops as soon as an activity has been started.
				while (!looper.isIdle() && started[0] == null) { // one message at a time: each step of the progress shows
					looper.runOneTask();
					show("screen: " + Host.screen(agent.get()));
					started[0] = Host.nextStarted();
				}
				showDialog();
				// A finishing agent with nothing started also ends the wait; the check that
				// follows then ends the run there.
				return started[0] != null || (started[0] = Host.nextStarted()) != null || agent.get().isFinishing();
			});
			if (started[0] == null)
				return;
			show("started: " + describe(started[0]));
			// The agent is destroyed before its successor starts, in the same order as when the
			// user leaves it.
			agent.pause().stop().destroy();
			// the installer activity that RInstallAgent started, then the system installer or the seed service
			ActivityController<? extends Activity> installer = Host.start(started[0]);
			show("screen: " + Host.screen(installer.get()));
			java.util.List<String> installed = new java.util.ArrayList<>();
			// With the seed service the installs happen inside Host.start, so installed stays
			// empty and this returns RDiagno's launch straight away.
			Intent end = Host.systemInstaller(installed);
			if (!installed.isEmpty())
				show("system installer, installed in turn: " + installed);
			show("started: " + describe(end));
			installer.pause().stop().destroy();
		} finally {
			server.stop();
		}
	}
}
