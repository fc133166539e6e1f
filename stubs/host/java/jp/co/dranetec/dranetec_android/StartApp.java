/*
 * Starts the app the way Android does, with Robolectric as the host, on a phone with BLE,
 * Bluetooth on, location granted and Wi-Fi; lets the page load, then plays the lines of a file
 * (system property "input") and prints what the page and the user see. No test: README's start
 * command runs it. Lines:
 *   api-dranetec://...                       the page navigates there
 *   device HEXID RSSI [v1]                   a stand-in device comes in range
 *   sensor BIG SMALL BASE SPIKE AX AY AZ GX GY GZ [N]   the connected device sends N samples
 *   battery N                                the connected device's battery level changes
 *   wait SECONDS                             time passes
 */
package jp.co.dranetec.dranetec_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.dranetec.dendamalibrary.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final List<StandInDevice> mDevices = new ArrayList<>();
	private StandInPage mPage;
	private int mScripts = 0;
	private int mToasts = 0;
	private int mDialogs = 0;
	private int mLEDWrites = 0;

	@Test
	public void run() throws Exception {
		StandInPhone.prepare(true, true, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		mPage = StandInPage.of(webView);
		System.out.println("page: " + mPage.getLastLoadedUrl());
		System.out.println("user agent: " + webView.getSettings().getUserAgentString());
		if (mPage.imageShown() != 0) {
			System.out.println("image: " + activity.getResources().getResourceEntryName(mPage.imageShown()));
		}
		// Android loads the page by itself; here the load happens only now, after setup.
		mPage.load();
		StandInDevice.elapse(0);
		report();

		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] words = line.split("\\s+");
			if (line.startsWith("api-dranetec://")) {
				mPage.navigate(line);
			} else if (words[0].equals("device")) {
				mDevices.add(new StandInDevice(words[1], Integer.parseInt(words[2]), words.length > 3 && words[3].equals("v1"), true));
			} else if (words[0].equals("sensor")) {
				double[] v = new double[10];
				for (int i = 0; i < 10; i++) {
					v[i] = Double.parseDouble(words[i + 1]);
				}
				int count = words.length > 11 ? Integer.parseInt(words[11]) : 1;
				for (int n = 0; n < count; n++) {
					connected().sendSensor((int) v[0], (int) v[1], (int) v[2], (int) v[3], v[4], v[5], v[6], v[7], v[8], v[9]);
				}
			} else if (words[0].equals("battery")) {
				connected().setBattery(Integer.parseInt(words[1]));
			} else if (words[0].equals("wait")) {
				StandInDevice.elapse((long) (Double.parseDouble(words[1]) * 1000));
			} else {
				System.out.println("unknown line");
			}
			StandInDevice.elapse(0);
			report();
		}
	}

	private StandInDevice connected() {
		for (StandInDevice device : mDevices) {
			if (device.connected()) {
				return device;
			}
		}
		throw new IllegalStateException("no device is connected");
	}

	private void report() {
		List<String> scripts = mPage.scripts();
		for (; mScripts < scripts.size(); mScripts++) {
			System.out.println("js: " + scripts.get(mScripts));
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; mToasts < toasts.size(); mToasts++) {
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(mToasts)), "text"));
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; mDialogs < dialogs.size(); mDialogs++) {
			Dialog dialog = dialogs.get(mDialogs);
			if (dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				System.out.println("dialog: " + (title.length() > 0 ? title + ": " : "") + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		int writes = 0;
		for (StandInDevice device : mDevices) {
			for (byte[] bytes : device.ledWrites()) {
				if (writes++ >= mLEDWrites) {
					StringBuilder hex = new StringBuilder();
					for (byte b : bytes) {
						hex.append(String.format("%02X", b));
					}
					System.out.println("led: " + hex);
				}
			}
		}
		mLEDWrites = writes;
	}
}
