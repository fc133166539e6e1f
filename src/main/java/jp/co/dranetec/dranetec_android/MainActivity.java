package jp.co.dranetec.dranetec_android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.co.dranetec.dendamalibrary.ConnectingPhase;
import jp.co.dranetec.dendamalibrary.DranetecLibrary;
import jp.co.dranetec.dendamalibrary.DranetecManager;
import jp.co.dranetec.dendamalibrary.DranetecManagerDelegate;
import jp.co.dranetec.dendamalibrary.DranetecPeripheral;
import jp.co.dranetec.dendamalibrary.DranetecPeripheralDelegate;
import jp.co.dranetec.dendamalibrary.LEDColor;
import jp.co.dranetec.dendamalibrary.LEDVolume;
import jp.co.dranetec.dendamalibrary.Proximity;
import jp.co.dranetec.dendamalibrary.Quaternion;
import jp.co.dranetec.dendamalibrary.SensingFlag;
import jp.co.dranetec.dendamalibrary.SensingTama;
import jp.co.dranetec.dendamalibrary.SensorData;
import jp.co.dranetec.dendamalibrary.Trick;
import jp.co.dranetec.dendamalibrary.TrickResult;
import jp.co.dranetec.dendamalibrary.Vector3;

/**
 * Implements ConnectivityReceiver.Observer so the receiver registered in onCreate can report
 * switches to Wi-Fi, mobile or offline.
 */
public class MainActivity extends Activity implements
		ConnectivityReceiver.Observer {
	public static final String TAG = "DranetecAndroid";
	/**
	 * Marks a navigation as a native call; webToNative strips exactly this many characters before
	 * splitting the rest.
	 */
	private static final String API_SCHEME = "api-dranetec://";
	/**
	 * The first page loaded. Native calls run only when the WebView's current URL starts with this
	 * prefix.
	 */
	private static final String DranetecURL = "https://app-host.example/";
	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult use to tell the Bluetooth
	 * prompt and the location request apart.
	 */
	private static final int REQUEST_ENABLE_BT = 123456;
	private static final int REQUEST_ENABLE_LC = 123457;

	private WebView mWebView = null;
	/**
	 * Starts true and is reset from the real network state in onCreate. When false, onPageStarted
	 * skips the loading UI, and the Wi-Fi or mobile callbacks reload the page.
	 */
	private boolean isNetworkConnected = true;
	/**
	 * Non-null only while an offline grace period is counting down; changedToOffline and
	 * invalidateOfflineTimer synchronize on the activity to create and clear it.
	 */
	private Timer mOfflineTimer = null;
	/**
	 * Grace period in milliseconds before going offline takes effect; 0 means react at once. The
	 * page sets it through parameter() in seconds, e.g. 5 becomes 5000.
	 */
	private long mOfflineExtension = 0;
	private Preferences mPref;
	private BroadcastReceiver mConnectivityReceiver = null;

	private DranetecManager mDranetecManager = null;
	/**
	 * Device ids whose sensor readings are forwarded to the page. requestSensorValues adds an id
	 * without duplicates; cancelSensorValues and a BLE-off event remove ids.
	 */
	private List<String> mSendingSensorValues = new ArrayList<>();
	/**
	 * Pending WebView file chooser callback. The WebView waits for each one to be answered exactly
	 * once: in onActivityResult, or with null when a newer chooser replaces it.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private String mCameraPhotoPath;
	/**
	 * Overlay image added as a child of the WebView. Non-null means an overlay is showing, so
	 * showImageProcess ignores new images until hideImage clears it.
	 */
	private ImageView mImageView = null;
	/**
	 * Non-null while the loading dialog is shown, which lets showLoading and hideLoading be called
	 * repeatedly without effect.
	 */
	private ProgressDialog mProgressDialog = null;
	public static final int INPUT_FILE_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		console();

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to run before setContentView adds the content; calling it
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// library version
		console("DranetecLibrary " + DranetecLibrary.VER_1_8);

		mPref = new Preferences(this);

		// check bluetooth support and request enabling it
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			console("BLE not supported");
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		mDranetecManager = new DranetecManager(this, mDranetecManagerDelegate);

		if (!mDranetecManager.isBLESupported()) {
			console("Bluetooth not supported");
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		// If Bluetooth is off, the system enable prompt starts, and the location check waits for
		// its result in onActivityResult. Otherwise location permission is checked now.
		if (!mDranetecManager.isEnabled()) {
			console("BLE not enabled");
			mDranetecManager.startRequestActivityForResult(this, REQUEST_ENABLE_BT);

		} else {
			console("BLE enabled");
			checkLocationPermission();
		}

		// WebView
		isNetworkConnected = getActiveNetworkInfo() != null;

		mWebView = findViewById(R.id.webView);
		mWebView.setWebViewClient(mWebViewClient);
		String agent = mWebView.getSettings().getUserAgentString();
		// Appends OS, OS release, device model and app tokens to the default user agent so the
		// page can recognise the native host.
		mWebView.getSettings().setUserAgentString(agent + " DDOS/Android;DDOV/"
				+ Build.VERSION.RELEASE + ";DDOM/" + Build.DEVICE
				+ ";DDAV/5.0.0;DENAPP");

		// On versions above Jelly Bean this lets the page start media without a user tap.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}

		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.BLACK);

		// Lays content out behind a translucent, visible status bar. showHideStatusBar and
		// changeOrientation later add or clear FLAG_FULLSCREEN.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		// The logo overlay covers the WebView until the page or a native call removes it with
		// hideImage.
		showImage("logo");
		mWebView.loadUrl(DranetecURL);

		// Connectivity changes reach this activity through the Observer callbacks; onDestroy
		// unregisters the receiver.
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		mConnectivityReceiver = new ConnectivityReceiver(this);
		registerReceiver(mConnectivityReceiver, filter);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePathCallback;
				Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType("image/*");
				startActivityForResult(contentSelectionIntent, INPUT_FILE_REQUEST_CODE);

				return true;
			}
		});
	}

	/**
	 * On API 23 and above, BLE scanning needs fine location, so it is requested at runtime when
	 * not yet granted, and the answer arrives in onRequestPermissionsResult. Older versions grant
	 * it at install, so nothing is done there.
	 */
	protected void checkLocationPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				console("Location enabled");

			} else {
				console("Location disabled");
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								REQUEST_ENABLE_LC);
			}
		}
	}

	/**
	 * A denial shows a dialog whose only button finishes the activity.
	 * shouldShowRequestPermissionRationale picks the message: true means the app can still ask
	 * again, false after a denial means the user must change it in system settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == REQUEST_ENABLE_LC) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				console("Location granted");
				
			} else {
				console("Location denied");
				boolean shouldShowRationale = ActivityCompat
						.shouldShowRequestPermissionRationale(this,
								Manifest.permission.ACCESS_FINE_LOCATION);

				new AlertDialog.Builder(this)
						.setTitle(R.string.location_dialog)
						.setMessage(
								shouldShowRationale ? R.string.should_allow_location
										: R.string.should_allow_location_in_settings)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).show();
			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	/**
	 * Disconnects every connected peripheral by its map key, then unregisters the receiver. Both
	 * steps are guarded because onCreate may have returned early.
	 */
	@Override
	protected void onDestroy() {
		console();

		if (mDranetecManager != null) {
			for (int id : mDranetecManager.connectedPeripherals().keySet()) {
				mDranetecManager.disconnect(id);
			}
		}
		if (mConnectivityReceiver != null) {
			unregisterReceiver(mConnectivityReceiver);
		}

		super.onDestroy();
	}

	/**
	 * The Bluetooth prompt leads on to the location check only if the user agreed and the adapter
	 * now reports enabled; otherwise the activity finishes. A file chooser result goes to the
	 * pending callback as a one-element array, or as null when cancelled or empty. The callback is
	 * then cleared so it is answered only once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		console();
		if (requestCode == REQUEST_ENABLE_BT) {
			super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == Activity.RESULT_OK && mDranetecManager.isEnabled()) {
				checkLocationPermission();
			} else {
				Toast.makeText(this, R.string.problem_in_bluetooth_turning_on,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		} else if (requestCode == INPUT_FILE_REQUEST_CODE) {
			// No pending callback means nothing is waiting for this result, so default handling
			// applies.
			if (mFilePathCallback == null) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			Uri[] results = null;
			if (resultCode == Activity.RESULT_OK) {
				String dataString = data.getDataString();
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				}
			}
			mFilePathCallback.onReceiveValue(results);
			mFilePathCallback = null;
			return;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			// Tells the page the app is going to the background by calling its app_pause function;
			// onResume sends app_resume the same way.
			evalJavaScript("app_pause");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			evalJavaScript("app_resume");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		console(String.valueOf(keyCode));
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// disable 'Back' key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns null when the service is missing or no network is active; callers treat null as
	 * offline.
	 */
	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm;
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm != null) ? cm.getActiveNetworkInfo() : null;
	}


	/**
	 * Linear search of connected peripherals by device id string. Returns null for a null id or no
	 * match, so commands naming an unknown device do nothing.
	 */
	private DranetecPeripheral connectedDranetecPeripheral(String uuid) {
		if (uuid == null) {
			return null;
		}

		Map<Integer, DranetecPeripheral> peripherals = mDranetecManager.connectedPeripherals();
		Collection<DranetecPeripheral> peripheralsArray = peripherals.values();
		for (DranetecPeripheral peripheral : peripheralsArray) {
			if (peripheral.deviceId().equals(uuid)) {
				return peripheral;
			}
		}

		return null;
	}

	// interface ConnectivityReceiver
	@Override
	public void changedToWifi() {
		console();
		invalidateOfflineTimer();

		if (!isNetworkConnected) {
			isNetworkConnected = true;
			if (mWebView != null) {
				mWebView.reload();
			}
		}
	}

	@Override
	public void changedToMobile() {
		console();
		invalidateOfflineTimer();

		if (!isNetworkConnected) {
			isNetworkConnected = true;
			if (mWebView != null) {
				mWebView.reload();
			}
		}
	}

	@Override
	public synchronized void changedToOffline() {
		console();

		if (mOfflineExtension > 0) {
			if (mOfflineTimer != null) {
				return;
			}

			// true makes the timer thread a daemon, so it does not keep the process alive.
			mOfflineTimer = new Timer(true);
			mOfflineTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (getActiveNetworkInfo() == null) {
						_changedToOffline();
					}
					invalidateOfflineTimer();
				}
			}, mOfflineExtension);
		} else {
			isNetworkConnected = false;

			changeOrientation("portrait");
			showLoading();
			showImage("logo");
			runToast(R.string.network_trouble, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Runs on the timer thread, so the toast is posted to the WebView's thread instead of being
	 * shown directly.
	 */
	private void _changedToOffline() {
		console();
		isNetworkConnected = false;

		mWebView.post(new Runnable() {
			public void run() {
				toast(R.string.network_trouble, Toast.LENGTH_LONG);
			}
		});
	}

	/**
	 * Synchronized with changedToOffline so the reference is not cleared while a timer is being
	 * created; cancel drops the pending task.
	 */
	private synchronized void invalidateOfflineTimer() {
		if (mOfflineTimer != null) {
			mOfflineTimer.cancel();
			mOfflineTimer = null;
		}
	}

	private void webToNative(String url) {
		List<WebToNativeMethod> methodList = new ArrayList<>();
		String encodedMethods = url.substring(API_SCHEME.length());
		String[] methods = encodedMethods.split("/-/");

		for (String method : methods) {
			console("method", method);
			boolean success = true;
			String[] params = method.split("/");
			// An entry made only of slashes splits into nothing and is skipped.
			if (params.length == 0) {
				continue;
			}
			String name = params[0];

			int length = params.length - 1;
			String[] args = new String[]{};
			if (length > 0) {
				args = new String[length];
				// A decoding failure drops only this method; the other methods in the URL still
				// run.
				try {
					for (int i = 1; i < params.length; i++) {
						args[i - 1] = URLDecoder.decode(params[i], "UTF-8");
					}
				} catch (UnsupportedEncodingException e) {
					console(e.getMessage());
					success = false;
				}
			}

			if (success) {
				methodList.add(new WebToNativeMethod(name, args));
			}
		}

		for (WebToNativeMethod method : methodList) {
			String[] args = method.mParams;
			// Single-argument handlers get the first argument, or null when none was passed.
			// Multi-argument handlers get the whole array, which may be empty.
			String arg = (args.length > 0) ? args[0] : null;

			switch (method.mName) {
			case "readHardwareRevision":
				readHardwareRevision(arg);
				break;
			case "readFirmwareRevision":
				readFirmwareRevision(arg);
				break;
			case "readBattery":
				readBattery(arg);
				break;
			case "executeVibration":
				executeVibration(args);
				break;
			case "executeLED":
				executeLED(args);
				break;
			case "lightLED":
				lightLED(args);
				break;
			case "setNotify":
				setNotify(args);
				break;
			case "removeNotify":
				removeNotify(args);
				break;
			case "requestSensorValues":
				requestSensorValues(arg);
				break;
			case "cancelSensorValues":
				cancelSensorValues(arg);
				break;
			case "scanDranetec":
				scanDranetec(arg);
				break;
			case "stopScanDranetec":
				stopScanDranetec();
				break;
			case "connectDranetec":
				connectDranetec();
				break;
			case "disconnectDranetec":
				disconnectDranetec(arg);
				break;
			case "writePhoneUUID":
				writePhoneUUID(arg);
				break;
			case "readPhoneUUID":
				readPhoneUUID();
				break;
			case "showLoading":
				showLoading();
				break;
			case "hideLoading":
				hideLoading();
				break;
			case "showImage":
				showImage(arg);
				break;
			case "hideImage":
				hideImage();
				break;
			case "showHideStatusBar":
				showHideStatusBar(arg);
				break;
			case "initJudge":
				initJudge(arg);
				break;
			case "orientation":
				changeOrientation(arg);
				break;
			case "setMoshiKameMode":
				setMoshiKameMode(args);
				break;
			case "deleteAccount":
				deleteAccount();
				break;
			case "openURL":
				openURL(arg);
				break;
			case "readDeviceToken":
				readDeviceToken();
				break;
			case "parameter":
				parameter(args);
				break;
			default:
				console("Unsupported method on Android", method.mName);
				break;
			}
		}
	}

	/**
	 * The hardware revision is answered at once from the peripheral. Firmware and battery are
	 * asynchronous reads, answered later by the peripheral delegate.
	 */
	private void readHardwareRevision(String target) {
		console(target);
		DranetecPeripheral peripheral = connectedDranetecPeripheral(target);
		if (peripheral != null) {
			evalJavaScript("hardware_revision", target, peripheral.hardwareRevision());
		}
	}

	/**
	 * The result arrives in didReadFirmwareRevision as firmware_revision or
	 * fail_firmware_revision.
	 */
	private void readFirmwareRevision(String target) {
		console(target);
		DranetecPeripheral peripheral = connectedDranetecPeripheral(target);
		if (peripheral != null) {
			peripheral.readFirmwareRevision();
		}
	}

	/**
	 * The result arrives in didUpdateBatteryValue as update_battery_level or
	 * fail_update_battery_level.
	 */
	private void readBattery(String target) {
		console(target);
		DranetecPeripheral peripheral = connectedDranetecPeripheral(target);
		if (peripheral != null) {
			peripheral.readBattery();
		}
	}

	private void executeVibration(String[] args) {
		console(Arrays.toString(args));
	}

	/**
	 * Swaps color and holes into lightLED's order so both entry points share one implementation;
	 * fewer than four arguments do nothing. Example: [A, blue, big, 2] becomes [A, big, blue, 2].
	 */
	private void executeLED(String[] args) {
		console(Arrays.toString(args));
		// args[deviceId, color, sensingHoles, volume]
		if (args.length < 4) {
			return;
		}

		String[] convertedArgs = {
				args[0], args[2], args[1], args[3], // deviceId, sensingHoles, color, volume
		};
		lightLED(convertedArgs);
	}

	/**
	 * Arguments are device id and holes, then optional color, volume and timing. Holes match by
	 * substring, so big-small sets two flags and spike sets all three. An unknown color keeps red,
	 * and an unknown volume keeps medium.
	 */
	private void lightLED(String[] args) {
		console(Arrays.toString(args));

		if (args.length < 2) {
			return;
		}

		String target = args[0];
		DranetecPeripheral peripheral = connectedDranetecPeripheral(target);
		if (peripheral == null) {
			return;
		}

		int holeCode = 0;
		String holeString = args[1];
		if (holeString.contains("big")) {
			holeCode |= SensingFlag.bigCup.rawValue;
		}
		if (holeString.contains("small")) {
			holeCode |= SensingFlag.smallCup.rawValue;
		}
		if (holeString.contains("base")) {
			holeCode |= SensingFlag.baseCup.rawValue;
		}
		if (holeString.contains("spike")) {
			holeCode |= SensingFlag.bigCup.rawValue | SensingFlag.smallCup.rawValue | SensingFlag.baseCup.rawValue;
		}

		LEDColor color = LEDColor.red;
		if (args.length > 2) {
			String colorString = args[2].toLowerCase();
			switch (colorString) {
			case "black":
				color = LEDColor.black;
				break;
			case "blue":
				color = LEDColor.blue;
				break;
			case "green":
				color = LEDColor.green;
				break;
			case "cyan":
				color = LEDColor.cyan;
				break;
			case "red":
				color = LEDColor.red;
				break;
			case "purple":
				color = LEDColor.purple;
				break;
			case "yellow":
				color = LEDColor.yellow;
				break;
			case "white":
				color = LEDColor.white;
				break;
			}
		}

		LEDVolume volume = LEDVolume.medium;
		if (args.length > 3) {
			String volumeString = args[3].toLowerCase();
			switch (volumeString) {
			case "0":
			case "off":
				volume = LEDVolume.off;
				break;
			case "1":
			case "small":
				volume = LEDVolume.small;
				break;
			case "2":
			case "medium":
				volume = LEDVolume.medium;
				break;
			case "3":
			case "large":
				volume = LEDVolume.large;
				break;
			}
		}

		// Timing depends on the argument count. Five sets only offTime. Six sets onTime and
		// offTime and reuses onTime as count. Seven or more set all three. Example with six: [A,
		// big, red, medium, 3, 1] gives onTime 3, offTime 1, count 3. Defaults are 0, 2 and 0.
		int onTime = 0;
		int offTime = 2;
		int count = 0;

		try {
			if (args.length == 5) {
				offTime = Integer.parseInt(args[4]);
			} else if (args.length == 6) {
				onTime = Integer.parseInt(args[4]);
				offTime = Integer.parseInt(args[5]);
				count = onTime;
			} else if (args.length >= 7) {
				onTime = Integer.parseInt(args[4]);
				offTime = Integer.parseInt(args[5]);
				count = Integer.parseInt(args[6]);
			}

			// This call is inside the try, so any non-numeric timing value skips lighting entirely
			// instead of falling back to defaults.
			peripheral.lightLED(holeCode, color, volume, onTime, offTime, count);

		} catch (NumberFormatException ex) {
		}
	}

	/**
	 * Takes device id and notify type. setNotify and removeNotify both need two arguments and
	 * differ only in the flag passed to _setNotify.
	 */
	private void setNotify(String[] args) {
		console(Arrays.toString(args));
		if (args.length < 2) {
			return;
		}
		String target = args[0];
		String type = args[1];
		_setNotify(target, type, true);
	}

	private void removeNotify(String[] args) {
		console(Arrays.toString(args));
		if (args.length < 2) {
			return;
		}
		String target = args[0];
		String type = args[1];
		_setNotify(target, type, false);
	}

	/**
	 * Handles only sensor and battery. Turning sensor notification off also stops forwarding that
	 * device's readings. Confirmation arrives in the delegate's notification-state callbacks.
	 */
	private void _setNotify(String target, String type, boolean enabled) {
		DranetecPeripheral peripheral = connectedDranetecPeripheral(target);
		if (peripheral == null) {
			return;
		}

		if (type.equals("sensor")) {
			peripheral.setNotifySensor(enabled);
			if (!enabled) {
				cancelSensorValues(target);
			}

		} else if (type.equals("battery")) {
			peripheral.setNotifyBattery(enabled);
		}
	}

	/**
	 * Forwarding happens in didUpdateSensorValue for ids in the list. A device that is not
	 * connected is not added, and repeated requests keep one entry.
	 */
	private void requestSensorValues(String target) {
		console(target);
		DranetecPeripheral peripheral = connectedDranetecPeripheral(target);
		if (peripheral == null) {
			return;
		}

		if (!mSendingSensorValues.contains(target)) {
			mSendingSensorValues.add(target);
		}
	}

	/**
	 * No connection check is made, so didDisconnect can remove ids of devices that are already
	 * gone.
	 */
	private void cancelSensorValues(String target) {
		console(target);
		int index = mSendingSensorValues.indexOf(target);
		if (index >= 0) {
			mSendingSensorValues.remove(index);
		}
	}

	/**
	 * Sends the push token to the page; evalJavaScript passes a null token as JavaScript null.
	 */
	private void readDeviceToken() {
		String token = FirebaseInstanceId.getInstance().getToken();
		console("token", token);

		evalJavaScript("device_token_send", token);
	}

	/**
	 * Opens the URL outside the WebView with an ACTION_VIEW intent; a null URL is ignored.
	 */
	private void openURL(String url) {
		console(url);
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	}

	/**
	 * Clears the stored preferences and then confirms with complete_delete_account.
	 */
	private void deleteAccount() {
		console();
		mPref.clear();
		evalJavaScript("complete_delete_account");
	}

	/**
	 * Stops any running scan first. parseTarget turns the target into an id, with 0 for missing or
	 * non-numeric text. If a peripheral is already connected under that id, the page gets
	 * fail_scan; otherwise discoveries arrive in didDiscover.
	 */
	private void scanDranetec(String target) {
		console(target);
		stopScanDranetec();

		int id = parseTarget(target);
		if (mDranetecManager.connectedPeripherals().get(id) != null) {
			evalJavaScript("fail_scan");
			return;
		}
		mDranetecManager.scan(id);
	}

	private void stopScanDranetec() {
		console();
		mDranetecManager.stopScan();
	}

	/**
	 * Connecting is allowed only during the scan phase. With exactly one scanned peripheral it
	 * connects directly; with none or several, connectNearPeripheral lets the manager choose.
	 */
	private void connectDranetec() {
		console();
		if (mDranetecManager.phase() != ConnectingPhase.scan) {
			evalJavaScript("fail_connect");
			return;
		}
		Collection<DranetecPeripheral> peripherals = mDranetecManager.scannedPeripherals();
		if (peripherals.size() == 1) {
			for (DranetecPeripheral p : peripherals) {
				mDranetecManager.connect(p);
			}
		} else {
			mDranetecManager.connectNearPeripheral();
		}
	}

	/**
	 * Uses the numeric id from parseTarget, not a device id string, so non-numeric text becomes 0.
	 */
	private void disconnectDranetec(String target) {
		console(target);
		int id = parseTarget(target);
		mDranetecManager.disconnect(id);
	}

	/**
	 * A missing or empty id is rejected without a reply. Otherwise the page gets success_regist or
	 * fail_regist, depending on whether the preference write succeeded.
	 */
	private void writePhoneUUID(String phoneUUID) {
		console(phoneUUID);
		if (phoneUUID == null || phoneUUID.isEmpty()) {
			console("phone_uuid is nil");
			return;
		}

		if (mPref.setPhoneUuid(phoneUUID)) {
			console("success");
			evalJavaScript("success_regist");
		} else {
			console("fail");
			evalJavaScript("fail_regist");
		}
	}

	/**
	 * Replies found_uuid with the stored id, or not_found_uuid when none is stored.
	 */
	private void readPhoneUUID() {
		String phoneUUID = mPref.phoneUuid();
		if (phoneUUID != null) {
			console("found_uuid", phoneUUID);
			evalJavaScript("found_uuid", phoneUUID);
		} else {
			console("not_found_uuid");
			evalJavaScript("not_found_uuid");
		}
	}

	/**
	 * Only one dialog exists at a time. Dimming is cleared so the overlay and page stay visible
	 * behind it.
	 */
	private void showLoading() {
		console();
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "", "Loading...");
			mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

	private void hideLoading() {
		console();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * With no value, resets the trick context of every connected peripheral. Otherwise the value
	 * is tried first as a device id and then as a numeric id, so the page can send either form.
	 */
	private void initJudge(String value) {
		console();
		if (value == null) {
			for (DranetecPeripheral peripheral : mDranetecManager.connectedPeripherals().values()) {
				peripheral.initTrickContext();
			}

		} else { // id or deviceId
			DranetecPeripheral peripheral = connectedDranetecPeripheral(value);
			if (peripheral != null) {
				peripheral.initTrickContext();
			} else {
				int id = parseTarget(value);
				peripheral = mDranetecManager.connectedPeripherals().get(id);
				if (peripheral != null) {
					peripheral.initTrickContext();
				}
			}
		}
	}

	/**
	 * A device id alone turns the mode on. A second argument turns it on when nonzero and off at
	 * 0. A non-numeric second argument changes nothing.
	 */
	private void setMoshiKameMode(String[] args) {
		console();
		if (args.length == 0) {
			return;
		}

		String deviceId = args[0];
		DranetecPeripheral peripheral = connectedDranetecPeripheral(deviceId);
		if (peripheral != null) {
			if (args.length == 1) {
				peripheral.setMoshiKameMode(true);
			} else {
				try {
					boolean enable = (Integer.parseInt(args[1]) != 0);
					peripheral.setMoshiKameMode(enable);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	/**
	 * Maps the page's type to a drawable: logo, error, a random tip for loading, and the loading
	 * image for null or any other type. The choice only takes effect if no overlay is showing.
	 */
	private void showImage(String type) {
		console(type);

		int identifier;
		if (type != null) {
			switch (type) {
				case "logo":
					identifier = R.drawable.logo;
					break;
				case "loading":
					Random rand = new Random();
					// nextInt(3) returns 0 to 2, so the name looked up is nativetips00,
					// nativetips01 or nativetips02.
					identifier = getResources().getIdentifier(
							"nativetips0" + rand.nextInt(3), "drawable",
							getPackageName());
					break;
				case "error":
					identifier = R.drawable.error;
					break;
				default:
					identifier = R.drawable.loading;
					break;
			}
		} else {
			identifier = R.drawable.loading;
		}

		showImageProcess(identifier);
	}

	/**
	 * Adds the overlay only when none exists. A new image while one is showing is ignored, so
	 * hideImage must come first to switch images.
	 */
	private void showImageProcess(int identifier) {
		console();
		if (mImageView == null) {
			mImageView = new ImageView(this);
			mImageView.setBackgroundColor(Color.BLACK);
			mImageView.setImageResource(identifier);
			mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mImageView.setVisibility(View.VISIBLE);
			mWebView.addView(mImageView);
		}
	}

	private void showImage() {
		Random rand = new Random();
		int identifier = getResources().getIdentifier(
				"nativetips0" + rand.nextInt(3), "drawable", getPackageName());

		showImageProcess(identifier);
	}

	/**
	 * Removes the overlay from the WebView and clears the reference so the next showImage can add
	 * one.
	 */
	private void hideImage() {
		console();
		if (mImageView != null) {
			mWebView.removeView(mImageView);
			mImageView = null;
		}
	}

	/**
	 * Only hide sets fullscreen. Any other non-null value clears it and restores the translucent
	 * status bar; null does nothing.
	 */
	private void showHideStatusBar(String status) {
		if (status != null) {
			if (status.equals("hide")) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
	}

	/**
	 * Landscape is delayed: at 1000 ms fullscreen is set and the orientation is requested, and at
	 * 1100 ms the loading dialog and overlay are removed. Any other non-null value clears
	 * fullscreen and requests portrait at once; null does nothing.
	 */
	private void changeOrientation(String value) {
		Log.i("Orientation", "Change orientation to" + value);
		if (value != null) {
			if (value.equals("landscape")) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						hideImage();
					}
				}, 1100);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				}, 1000);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
	}

	/**
	 * Only the offlineExtension key is recognised. Its value in seconds is stored in milliseconds
	 * for changedToOffline.
	 */
	private void parameter(String[] args) {
		console();
		if (args.length < 2) {
			return;
		}
		if (args[0].equalsIgnoreCase("offlineExtension")) {
			long val = Long.valueOf(args[1]);
			mOfflineExtension = val * 1000L;
		}
	}

	private void toast(int resourceId, int duration) {
		console();
		Toast.makeText(getApplicationContext(), resourceId, duration).show();
	}

	/**
	 * Posting shows the toast on the WebView's thread whatever thread calls this, such as delegate
	 * callbacks.
	 */
	private void runToast(final int resourceId, final int duration) {
		console();
		mWebView.post(new Runnable() {
			public void run() {
				toast(resourceId, duration);
			}
		});
	}

	/**
	 * Builds a call string: strings are wrapped in single quotes, null becomes null, and other
	 * objects use toString. Example: evalJavaScript("update_battery_level", "A", 80) gives
	 * update_battery_level('A',80).
	 */
	void evalJavaScript(String method, Object... args) {
		String jsString = method + "(";
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				jsString += ",";
			}
			Object obj = args[i];
			if (obj == null) {
				jsString += "null";
			} else if (obj instanceof String) {
				jsString += "'" + obj.toString() + "'";
			} else {
				jsString += obj.toString();
			}
		}
		jsString += ")";
		console(jsString);
		runJavascript(jsString);
	}

	/**
	 * evaluateJavascript must run on the WebView's thread, so the call is posted; the result
	 * callback is null, so any return value is ignored.
	 */
	void runJavascript(final String script) {
		mWebView.post(new Runnable() {
			public void run() {
				mWebView.evaluateJavascript(script, null);
			}
		});
	}

	/**
	 * Returns 0 for null, empty or non-numeric input, e.g. "2" gives 2 and "abc" gives 0, so 0
	 * also serves as the fallback id.
	 */
	private int parseTarget(String value) {
		int id = 0;
		if (value == null || value.isEmpty()) {
			return id;
		} else {
			try {
				id = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return id;
	}

	// event handlers
	private final DranetecManagerDelegate mDranetecManagerDelegate = new DranetecManagerDelegate() {
		// When BLE turns off, the forwarding list is cleared as well as the page being told, so
		// sensor forwarding must be requested again once BLE is back on.
		@Override
		public void didUpdateState(DranetecManager manager) {
			if (manager.state()) {
				Log.d(TAG, "didUpdateState: " + "on");
				evalJavaScript("ble_on");

			} else {
				Log.d(TAG, "didUpdateState: " + "off");
				mSendingSensorValues.clear();
				evalJavaScript("ble_off");
			}
		}

		// The count includes this peripheral, and with any count other than one the page just gets
		// the count. With exactly one and a manager target of 0, a match with the last connected
		// device id connects automatically and skips discover_dranetec.
		@Override
		public void didDiscover(DranetecManager manager, DranetecPeripheral peripheral) {
			int count = manager.scannedPeripherals().size(); // include the found this time
			if (count != 1) { // multiple
				evalJavaScript("discover_dranetec", count);
				return;
			}

			if (manager.target() == 0) { // found first
				String uuid = mPref.lastDeviceId();
				if (uuid != null && uuid.equals(peripheral.deviceId())) {
					Log.d(TAG, "didDiscover: " + "auto connect");
					manager.connect(peripheral);
					return;
				}
			}
			evalJavaScript("discover_dranetec", count);
		}

		// Attaches the shared peripheral delegate so this device's events reach the activity. With
		// target 0, the device id is stored for auto-connect in didDiscover.
		@Override
		public void didConnect(DranetecManager manager, DranetecPeripheral peripheral) {
			String uuid = peripheral.deviceId();
			Log.d(TAG, "didConnect: " + uuid);
			peripheral.mDelegate = mDranetecPeripheralDelegate;
			if (manager.target() == 0) {
				// store last uuid
				mPref.setLastDeviceId(uuid);
			}
			evalJavaScript("success_connect", uuid);
			runToast(R.string.connection_was_established, Toast.LENGTH_SHORT);
		}

		// Stops forwarding this device's sensor readings before telling the page it disconnected.
		@Override
		public void didDisconnect(DranetecManager manager, DranetecPeripheral peripheral) {
			String uuid = peripheral.deviceId();
			Log.d(TAG, "didDisconnect: " + uuid);
			cancelSensorValues(uuid);
			evalJavaScript("disconnect", uuid);
			runToast(R.string.connection_has_expired, Toast.LENGTH_SHORT);
		}

		@Override
		public void didFailToConnect(DranetecManager manager, DranetecPeripheral peripheral) {
			String uuid = peripheral.deviceId();
			Log.d(TAG, "didFailToConnect: " + uuid);
			evalJavaScript("fail_connect", uuid);
		}
	};

	/**
	 * Shared by every connected peripheral; each callback names the device by its deviceId in the
	 * JavaScript it sends.
	 */
	private final DranetecPeripheralDelegate mDranetecPeripheralDelegate = new DranetecPeripheralDelegate() {
		// Formats major and minor as decimal text joined by a dot, e.g. 1 and 8 give 1.8.
		@Override
		public void didReadFirmwareRevision(DranetecPeripheral peripheral,
				byte major, byte minor, boolean readSuccessful) {
			String uuid = peripheral.deviceId();
			Log.d(TAG, "didReadFirmwareRevision: " + "deviceId: " + uuid
					+ ", success:" + readSuccessful);
			if (readSuccessful) {
				String revision = String.format("%d.%d", major, minor);
				evalJavaScript("firmware_revision", uuid, revision);
			} else {
				evalJavaScript("fail_firmware_revision", uuid);
			}
		}

		// Readings without a quaternion are dropped. For ids in the forwarding list, a sensor(...)
		// call is built with the device id, proximity flags, accelerometer, gyro and quaternion
		// objects, and then 'tama-<name>', or null when fromData finds none. It is assembled by
		// hand because evalJavaScript would quote the object literals as strings.
		@Override
		public void didUpdateSensorValue(DranetecPeripheral peripheral,
				SensorData data) {
			if (data.quat == null) {
				return;
			}

			if (mSendingSensorValues.contains(peripheral.deviceId())) {
				Proximity prox = data.prox;
				Vector3 accel = data.accel;
				Vector3 gyro = data.gyro;
				Quaternion quat = data.quat;

				SensingTama tama = SensingTama.fromData(data);
				String tamaString = "null";
				if (tama != null) {
					tamaString = "'tama-" + tama.name() + "'";
				}

				String jsString = "sensor("
						+ "'" + peripheral.deviceId() + "'" + ","
						+ "{"
						+ "bigCup:" + prox.bigCup() + ","
						+ "smallCup:" + prox.smallCup() + ","
						+ "baseCup:" + prox.baseCup() + ","
						+ "spike:" + prox.spike()
						+ "}" + ","
						+ "{"
						+ "x:" + accel.x + ","
						+ "y:" + accel.y + ","
						+ "z:" + accel.z
						+ "}" + ","
						+ "{"
						+ "x:" + gyro.x + ","
						+ "y:" + gyro.y + ","
						+ "z:" + gyro.z
						+ "}" + ","
						+ "{"
						+ "x:" + quat.x + ","
						+ "y:" + quat.y + ","
						+ "z:" + quat.z + ","
						+ "w:" + quat.w
						+ "}" + ","
						+ tamaString
						+ ")";

				runJavascript(jsString);
			}
		}

		// The byte level is cast to int so evalJavaScript writes it as a number rather than
		// quoting it.
		@Override
		public void didUpdateBatteryValue(DranetecPeripheral peripheral,
				byte batlevel, boolean readSuccessful) {
			String uuid = peripheral.deviceId();
			Log.d(TAG, "didUpdateBatteryValue: deviceId: " + uuid
					+ ", batteryLevel: " + batlevel);

			if (readSuccessful) {
				evalJavaScript("update_battery_level", uuid, (int) batlevel);
			} else {
				evalJavaScript("fail_update_battery_level", uuid);
			}
		}

		// Confirms a setNotify or removeNotify request for sensor data with the device id and the
		// type sensor.
		@Override
		public void didUpdateSensorNotificationState(
				DranetecPeripheral peripheral, boolean success) {
			if (success) {
				Log.d(TAG, "didUpdateSensorNotificationState: "
						+ "Succeed to set notify for sensor");
				evalJavaScript("success_update_notify", peripheral.deviceId(),
						"sensor");
			} else {
				Log.d(TAG, "didUpdateSensorNotificationState: "
						+ "Fail to set notify for sensor");
				evalJavaScript("fail_update_notify", peripheral.deviceId(),
						"sensor");
			}
		}

		@Override
		public void didUpdateBatteryNotificationState(DranetecPeripheral peripheral, boolean success) {
			if (success) {
				Log.d(TAG, "didUpdateBatteryNotificationState: " + "Succeed to set notify for battery");
				evalJavaScript("success_update_notify", peripheral.deviceId(), "battery");
			} else {
				Log.d(TAG, "didUpdateBatteryNotificationState: " + "Fail to set notify for battery");
				evalJavaScript("fail_update_notify", peripheral.deviceId(), "battery");
			}
		}

		@Override
		public void didWriteLED(DranetecPeripheral peripheral, boolean success) {
			Log.d(TAG, "didWriteLED: " + peripheral.deviceId());
		}

		// The three cup gestures become gesture(id, cup). Any other final trick becomes trick(id,
		// {...}) with sensingTrick and finalTrick, plus seriesTrick, midSeriesTrick and
		// secondTrick when present. A null final trick sends nothing.
		@Override
		public void didJudgeTrick(DranetecPeripheral peripheral,
				TrickResult result) {
			Trick finalTrick = result.finalTrick();

			if (finalTrick != null) {
				switch (finalTrick) {
				case gestureBigCup:
					evalJavaScript("gesture", peripheral.deviceId(), "bigCup");
					break;

				case gestureSmallCup:
					evalJavaScript("gesture", peripheral.deviceId(), "smallCup");
					break;

				case gestureBaseCup:
					evalJavaScript("gesture", peripheral.deviceId(), "baseCup");
					break;

				default:
					String sensingTrickString = result.sensingTrick.name();
					String finalTrickString = finalTrick.name();

					String jsString = "trick(" + "'" + peripheral.deviceId() + "',{" +
							"sensingTrick:" + "'" + sensingTrickString + "'," +
							"finalTrick:" + "'" + finalTrickString + "'";

					Trick seriesTrick = result.seriesTrick();
					if (seriesTrick != null) {
						String seriesTrickString = seriesTrick.name();
						jsString += ",seriesTrick:" + "'" + seriesTrickString + "'";
					}

					Trick midSeriesTrick = result.midSeriesTrick();
					if (midSeriesTrick != null) {
						String midSeriesTrickString = midSeriesTrick.name();
						jsString += ",midSeriesTrick:" + "'" + midSeriesTrickString + "'";
					}

					if (result.secondTrick != null) {
						String secondTrick = result.secondTrick.name();
						jsString += ",secondTrick:" + "'" + secondTrick + "'";
					}
					jsString += "})";

					runJavascript(jsString);
					break;
				}
			}
		}
	};

	private final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			console("onPageStarted");

			// Nothing is shown while marked offline; otherwise a random tip overlay and the
			// loading dialog appear until the page hides them.
			if (isNetworkConnected) {
				showImage("loading");
				showLoading();
			}
		}

		// Error callback for older API levels. Both overloads show the logo and loading dialog
		// only when no connected network is found, so errors while online leave the page as it is.
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			console("onReceivedError");

			boolean networkAvailable = false;
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((cm.getActiveNetworkInfo() != null)
					&& cm.getActiveNetworkInfo().isAvailable()
					&& cm.getActiveNetworkInfo().isConnected()) {
				networkAvailable = true;
			}
			if (!networkAvailable) {
				showImage("logo");
				showLoading();
			}
		}

		// The same handling for API 23 and above, where this overload also receives errors for
		// sub-resources, not only the main page.
		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			super.onReceivedError(view, request, error);
			console("onReceivedError");

			boolean networkAvailable = false;
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((cm.getActiveNetworkInfo() != null)
					&& cm.getActiveNetworkInfo().isAvailable()
					&& cm.getActiveNetworkInfo().isConnected()) {
				networkAvailable = true;
			}
			if (!networkAvailable) {
				showImage("logo");
				showLoading();
			}
		}

		// Each finished load re-sends ble_on or ble_off, so a reloaded page learns the current
		// Bluetooth state.
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			console("onPageFinished");

			if (mDranetecManager.state()) {
				evalJavaScript("ble_on");
			} else {
				evalJavaScript("ble_off");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			console("url", url);
			if (url.startsWith(API_SCHEME)) {
				if (String.valueOf(view.getUrl()).startsWith(DranetecURL)) {
					webToNative(url);
				}
				return true;
			}

			return false;
		}
	};

	/**
	 * One parsed call: the method name and its URL-decoded arguments, which may be empty but are
	 * never null.
	 */
	private class WebToNativeMethod {
		public String mName;
		public String[] mParams;

		WebToNativeMethod(String name, String[] params) {
			mName = name;
			mParams = params;
		}
	}

	void console(String... msgs) {
	}
}
