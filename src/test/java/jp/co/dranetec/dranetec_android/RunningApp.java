package jp.co.dranetec.dranetec_android;

import android.app.Dialog;
import android.webkit.WebView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.dranetec.dendamalibrary.StandInDevice;

/**
 * The app as its users start it: MainActivity launched on the stand-in phone, its page played by
 * the stand-in page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	StandInPage page;

	MainActivity start() {
		return start(true, true, true);
	}

	MainActivity start(boolean ble, boolean bluetoothOn, boolean locationGranted) {
		StandInPhone.prepare(ble, bluetoothOn, locationGranted);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
		// Page stays null when the activity has no web view, as in starts that finish, so call and
		// js can't be used then.
		if (webView != null) {
			page = StandInPage.of(webView);
		}
		// Runs what the start posted to the main looper before any test step.
		StandInDevice.elapse(0);
		return activity;
	}

	/**
	 * The page calls api-dranetec://path.
	 */
	void call(String path) {
		page.navigate("api-dranetec://" + path);
		// Runs what the call posted, so lastJs sees the app's answer.
		StandInDevice.elapse(0);
	}

	List<String> js() {
		return page.scripts();
	}

	String lastJs() {
		// Null when the page has been sent no script yet.
		return js().isEmpty() ? null : js().get(js().size() - 1);
	}

	boolean progressShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	/**
	 * A device comes in range; the page scans for target 0 and connects it.
	 */
	StandInDevice connect(String hexId, boolean v1) {
		StandInDevice device = new StandInDevice(hexId, -50, v1, true);
		call("scanDranetec/0");
		// 1150 ms gives the scan a second of advertisements, one every 100 ms, before connecting.
		StandInDevice.elapse(1150);
		call("connectDranetec");
		StandInDevice.elapse(50);
		return device;
	}
}
