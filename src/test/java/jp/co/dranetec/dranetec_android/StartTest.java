/*
 * Starts MainActivity under different phone setups and checks the launch path. On a full setup the
 * page loads with a user-agent suffix under the logo. A missing BLE feature or Bluetooth adapter
 * toasts and finishes. Bluetooth that is off is asked to be turned on before fine location is
 * requested, and a refused location ends in a dialog. The tests also call the WebViewClient
 * callbacks directly, to check the tips image and progress when a load starts, the Bluetooth
 * report when it finishes, and what a load error shows.
 */
package jp.co.dranetec.dranetec_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import jp.co.dranetec.dendamalibrary.StandInDevice;

/**
 * Jobs 1 and 2: the start and the page load.
 */
public class StartTest extends RunningApp {

	@Test
	public void startLoadsThePageWithTheUserAgentSuffixUnderTheLogo() {
		start();
		assertEquals("https://app-host.example/", page.getLastLoadedUrl());
		// Only the end of the user-agent is compared, so the WebView's default string before the
		// suffix may vary.
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" DDOS/Android;DDOV/15;DDOM/robolectric;DDAV/5.0.0;DENAPP"));
		assertEquals(R.drawable.logo, page.imageShown());
		assertFalse(activity.isFinishing());
		// With everything granted, no permission is requested at start.
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void startWithoutBleToastsAndFinishes() {
		start(false, true, true);
		assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startWithoutBluetoothAdapterToastsAndFinishes() {
		StandInPhone.prepare(true, true, true);
		// Bluetooth support is turned off on a phone that otherwise has BLE, which reaches the
		// same toast through the adapter check.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToTurnItOnThenChecksLocation() {
		start(true, false, false);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

		// Bluetooth is turned on before the result arrives, so the app goes on to request
		// ACCESS_FINE_LOCATION and keeps running.
		StandInPhone.setBluetooth(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bluetoothLeftOffToastsAndFinishes() {
		start(true, false, true);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// A canceled request toasts problem_in_bluetooth_turning_on and finishes.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.problem_in_bluetooth_turning_on), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void locationRefusedShowsADialogWhoseOkFinishes() {
		start(true, true, false);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// The denial is fed back under the same request code, which leads to the location dialog.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED});

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.location_dialog), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.should_allow_location_in_settings), shadowOf(dialog).getMessage().toString());
		// Its OK button finishes the activity once the looper has run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInDevice.elapse(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageLoadShowsTheLoadingImageAndProgressThenTellsTheBluetoothState() {
		start();
		call("hideImage");
		// A load start shows one of the three nativetips images at random, and the assertion
		// message names the one shown.
		page.getWebViewClient().onPageStarted(webView, page.getLastLoadedUrl(), null);
		String tip = activity.getResources().getResourceEntryName(page.imageShown());
		assertTrue(tip, tip.matches("nativetips0[012]"));
		assertTrue(progressShown());

		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
		StandInDevice.elapse(0);
		assertEquals("ble_on()", lastJs());

		// Turning the adapter off before a second load finish yields ble_off(), so the state is
		// read at each finish.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
		StandInDevice.elapse(0);
		assertEquals("ble_off()", lastJs());
	}

	@Test
	public void loadErrorWhileOfflineShowsTheLogoAndProgress() {
		start();
		call("hideImage");
		// An error while still online changes nothing: the image stays hidden and no progress is
		// shown.
		page.getWebViewClient().onReceivedError(webView, -2, "offline", page.getLastLoadedUrl());
		assertEquals(0, page.imageShown());
		assertFalse(progressShown());

		StandInPhone.setNetwork(-1, false);
		// The same error while offline shows the logo and the progress dialog.
		page.getWebViewClient().onReceivedError(webView, -2, "offline", page.getLastLoadedUrl());
		assertEquals(R.drawable.logo, page.imageShown());
		assertTrue(progressShown());
	}
}
