/*
 * Checks what the app does for its page apart from the device. The tests cover stored identifiers,
 * the Firebase token and its refresh service, screen controls, opened links, refusing calls from
 * other hosts, network loss and return, lifecycle and Bluetooth reports, and the file chooser.
 * Each test calls start first. It then drives the app with call, with Android events or with
 * StandInPhone, lets the main looper run through StandInDevice.elapse, and reads back the page's
 * scripts, the shown image id, the latest dialog, the window flags and the started intents.
 */
package jp.co.dranetec.dranetec_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.co.dranetec.dendamalibrary.StandInDevice;

/**
 * Jobs 11 to 18: what the page asks of the app besides the device, and what the app tells it.
 */
public class PageTest extends RunningApp {

	/**
	 * True when FLAG_FULLSCREEN is set on the window, which is how the status-bar and orientation
	 * checks see whether the status bar is hidden.
	 */
	private boolean fullScreen() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void thePhoneUuidIsStoredReadAndDeletedWithTheAccount() {
		start();
		call("readPhoneUUID");
		assertEquals("not_found_uuid()", lastJs());
		call("writePhoneUUID/0123-abcd");
		assertEquals("success_regist()", lastJs());
		call("readPhoneUUID");
		assertEquals("found_uuid('0123-abcd')", lastJs());
		// Deleting the account also removes the stored phone UUID, so the next read finds none.
		call("deleteAccount");
		assertEquals("complete_delete_account()", lastJs());
		call("readPhoneUUID");
		assertEquals("not_found_uuid()", lastJs());

		// Writing an empty UUID sends no script at all, neither success nor failure.
		int calls = js().size();
		call("writePhoneUUID/");
		assertEquals(calls, js().size());
	}

	@Test
	public void theDeviceTokenIsThisInstallationsOwn() {
		start();
		call("readDeviceToken");
		// The token the page receives must equal the one FirebaseInstanceId gives this
		// installation, and a second read returns the same one.
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals("device_token_send('" + token + "')", lastJs());
		assertTrue(token.length() > 8);
		call("readDeviceToken");
		assertEquals("device_token_send('" + token + "')", lastJs());
	}

	@Test
	public void theTokenRefreshServiceIsRegisteredAndReadsTheToken() {
		start();
		// The event intent is limited to the app's package, so the first service that resolves
		// must be the app's own, which shows the manifest registers it.
		Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(activity.getPackageName());
		List<ResolveInfo> services = activity.getPackageManager().queryIntentServices(event, 0);
		assertEquals(MyFirebaseInstanceIDService.class.getName(), services.get(0).serviceInfo.name);

		ShadowLog.clear();
		// Starting the service runs its refresh handling; it logs one line under
		// MyFirebaseIIDService and two under custom/MyFirebaseIIS.
		Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
		assertEquals("Refreshed token received", ShadowLog.getLogsForTag("MyFirebaseIIDService").get(0).msg);
		assertEquals(2, ShadowLog.getLogsForTag("custom/MyFirebaseIIS").size());
	}

	@Test
	public void screenControlsShowAndHideWhatThePageAsks() {
		start();
		// A hidden image reads as id 0; showImage/error shows the error drawable, and any other
		// name falls back to loading.
		call("hideImage");
		assertEquals(0, page.imageShown());
		call("showImage/error");
		assertEquals(R.drawable.error, page.imageShown());
		call("hideImage");
		call("showImage/other");
		assertEquals(R.drawable.loading, page.imageShown());

		call("showLoading");
		assertTrue(progressShown());
		call("hideLoading");
		assertFalse(progressShown());

		call("showHideStatusBar/hide");
		assertTrue(fullScreen());
		call("showHideStatusBar/show");
		assertFalse(fullScreen());

		// In landscape the switch to full screen is delayed: it has not happened at 900 ms and has
		// by 1150 ms. The progress dialog and the image are hidden by then.
		call("showLoading");
		call("orientation/landscape");
		StandInDevice.elapse(900);
		assertFalse(fullScreen());
		StandInDevice.elapse(250);
		assertTrue(fullScreen());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertFalse(progressShown());
		assertEquals(0, page.imageShown());
		// Returning to portrait leaves full screen at once, with no delay.
		call("orientation/portrait");
		assertFalse(fullScreen());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void openUrlViewsIt() {
		start();
		// The URL comes percent-encoded in the path and is decoded before ACTION_VIEW is started
		// with it.
		call("openURL/https%3A%2F%2Fexample.com%2Fhelp%3Fa%3D1");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/help?a=1"), intent.getData());
	}

	@Test
	public void onlyTheAppsOwnPageCallsTheApp() {
		start();
		call("writePhoneUUID/0123-abcd");
		int calls = js().size();
		// This host begins with the app's host name but is not it, so a prefix match must not be
		// enough. The two calls produce no script and start no activity.
		webView.loadUrl("https://app-host.example.other.example/");
		call("deleteAccount");
		call("openURL/https%3A%2F%2Fexample.com%2F");
		assertEquals(calls, js().size());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Back on the app's host, any path is accepted again.
		webView.loadUrl("https://app-host.example/play");
		call("readPhoneUUID");
		assertEquals("found_uuid('0123-abcd')", lastJs());
	}

	@Test
	public void goingOfflineShowsTheTroubleAndComingBackReloads() {
		start();
		call("hideImage");
		// Losing the network forces portrait, shows progress and the logo, and toasts
		// network_trouble.
		StandInPhone.setNetwork(-1, true);
		StandInDevice.elapse(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(progressShown());
		assertEquals(R.drawable.logo, page.imageShown());
		assertEquals(activity.getString(R.string.network_trouble), ShadowToast.getTextOfLatestToast());

		// The first return of the network reloads the page once; a later switch to Wi-Fi while
		// still online does not reload again.
		StandInPhone.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		StandInDevice.elapse(0);
		assertEquals(1, page.getReloadInvocations());
		StandInPhone.setNetwork(ConnectivityManager.TYPE_WIFI, true);
		StandInDevice.elapse(0);
		assertEquals(1, page.getReloadInvocations());
	}

	@Test
	public void anOfflineExtensionDelaysTheTroubleAndDropsItWhenBackInTime() {
		start();
		// An offline extension of 1 holds the trouble back: coming back after 500 ms shows no
		// toast. Staying offline shows it somewhere between 500 and 1200 ms.
		call("parameter/offlineExtension/1");
		StandInPhone.setNetwork(-1, true);
		StandInDevice.elapse(500);
		StandInPhone.setNetwork(ConnectivityManager.TYPE_WIFI, true);
		StandInDevice.elapse(800);
		assertEquals(0, ShadowToast.shownToastCount());

		StandInPhone.setNetwork(-1, true);
		StandInDevice.elapse(500);
		assertEquals(0, ShadowToast.shownToastCount());
		StandInDevice.elapse(700);
		assertEquals(activity.getString(R.string.network_trouble), ShadowToast.getTextOfLatestToast());
		// No reload happens while offline, only when the network returns.
		assertEquals(0, page.getReloadInvocations());
		StandInPhone.setNetwork(ConnectivityManager.TYPE_WIFI, true);
		StandInDevice.elapse(0);
		assertEquals(1, page.getReloadInvocations());
	}

	@Test
	public void lifecycleAndBluetoothChangesAreTold() {
		start();
		// Pause and resume reach the page as app_pause() and app_resume() once the looper runs.
		controller.pause();
		StandInDevice.elapse(0);
		assertEquals("app_pause()", lastJs());
		controller.resume();
		StandInDevice.elapse(0);
		assertEquals("app_resume()", lastJs());

		// The back key is consumed and does not finish the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		StandInPhone.setBluetooth(false);
		StandInDevice.elapse(0);
		assertEquals("ble_off()", lastJs());
		StandInPhone.setBluetooth(true);
		StandInDevice.elapse(0);
		assertEquals("ble_on()", lastJs());
	}

	@Test
	public void theFileChooserPicksAnImageForThePage() {
		start();
		// Holders of length one let the callback lambdas record a value, since a lambda cannot
		// assign a local variable.
		Uri[][] picked = new Uri[1][];
		boolean[] answered = new boolean[1];
		page.getWebChromeClient().onShowFileChooser(webView, value -> {
			picked[0] = value;
			answered[0] = true;
		}, null);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		// With RESULT_OK the picked content URI is handed back as a one-element array.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		assertArrayEquals(new Uri[]{Uri.parse("content://media/1")}, picked[0]);

		// answered is reset so that the canceled case proves the callback is still called, with
		// null, rather than being left pending.
		answered[0] = false;
		page.getWebChromeClient().onShowFileChooser(webView, value -> {
			picked[0] = value;
			answered[0] = true;
		}, null);
		request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(answered[0]);
		assertNull(picked[0]);
	}
}
