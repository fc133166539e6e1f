/*
 * Sets the active network type, delivers a connectivity broadcast to ConnectivityReceiver, and
 * records which Observer method it calls. Wifi, mobile and a type of -1 map to the three changes
 * in that order. A receiver with a null observer must take a broadcast without throwing.
 */
package jp.co.dranetec.dranetec_android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

	private final List<String> changes = new ArrayList<>();
	private final ConnectivityReceiver receiver = new ConnectivityReceiver(new ConnectivityReceiver.Observer() {
		public void changedToWifi() {
			changes.add("wifi");
		}

		public void changedToMobile() {
			changes.add("mobile");
		}

		public void changedToOffline() {
			changes.add("offline");
		}
	});

	private void receive(int type) {
		// The change the receiver reports follows the network type set here before the broadcast.
		StandInPhone.setNetwork(type, false);
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void theActiveNetworkPicksTheChange() {
		receive(ConnectivityManager.TYPE_WIFI);
		receive(ConnectivityManager.TYPE_MOBILE);
		receive(-1);
		assertEquals(List.of("wifi", "mobile", "offline"), changes);

		new ConnectivityReceiver(null).onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
