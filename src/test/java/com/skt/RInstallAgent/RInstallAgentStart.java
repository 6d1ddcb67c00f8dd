package com.skt.RInstallAgent;

import static android.content.DialogInterface.BUTTON_POSITIVE;

import android.app.AlertDialog;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.UpdateServer;

/**
 * The start, no test: runs RInstallAgent under Robolectric from its launcher activity, does the
 * host's part and prints what the user sees. Run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowProcessEnd.class)
public class RInstallAgentStart {
	private String last = "";

	private void show(String a_what) {
		if (!a_what.equals(last))
			System.out.println(last = a_what);
	}

	private void showDialog() {
		AlertDialog d = Host.dialog();
		if (d != null)
			show("dialog: " + Host.message(d) + " | buttons: " + d.getButton(BUTTON_POSITIVE).getText()
					+ (d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == 0 ? ", " + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() : ""));
	}

	@Test
	public void start() throws Exception {
		Host.reset();
		UpdateServer server = new UpdateServer();
		try {
			Host.devServer("127.0.0.1");
			Host.network(ConnectivityManager.TYPE_WIFI, true);
			ActivityController<RInstallAgent> agent = Robolectric.buildActivity(RInstallAgent.class).setup();
			show("screen: " + Host.screen(agent.get()));
			showDialog();
		} finally {
			server.stop();
		}
	}
}
