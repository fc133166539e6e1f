/*
 * Stand-in for the phone the app runs on: Robolectric's host, set up with or without BLE,
 * Bluetooth on or off, the location permission granted or not, and its network.
 */
package jp.co.dranetec.dranetec_android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class StandInPhone {

	private StandInPhone() {
	}

	public static void prepare(boolean ble, boolean bluetoothOn, boolean locationGranted) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		}
		if (locationGranted) {
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		} else {
			shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		setNetwork(ConnectivityManager.TYPE_WIFI, false);
	}

	/**
	 * The active network becomes type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE), or none for
	 * -1; with broadcast, the change is broadcast as Android does.
	 */
	public static void setNetwork(int type, boolean broadcast) {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		if (broadcast) {
			// Android sends this on every change; here only when asked.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Bluetooth turns on or off, and the change is broadcast.
	 */
	public static void setBluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		// Unlike Android's, this intent carries no EXTRA_STATE or EXTRA_PREVIOUS_STATE.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
}
