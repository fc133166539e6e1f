/*
 * Drives the app's device jobs as the page would: each test starts MainActivity, puts
 * StandInDevice instances in range with a chosen signal strength, calls api-dranetec paths for
 * scanning, connecting and disconnecting, and lets real time pass with StandInDevice.elapse so
 * that advertisements every 100 ms and posted callbacks run. The tests then check the last script
 * the page received, the device's connected state, the latest toast and Preferences. Waits such as
 * 1150 ms pass a one-second mark with room to spare, since the clock is real.
 */
package jp.co.dranetec.dranetec_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import jp.co.dranetec.dendamalibrary.StandInDevice;

/**
 * Jobs 3 to 5: scan, connect, disconnect, with the manager's rules they rest on.
 */
public class DeviceTest extends RunningApp {

	@Test
	public void scanTellsThePageHowManyDevicesAreInRange() {
		start();
		new StandInDevice("0A01", -50, false, true);
		new StandInDevice("0A02", -70, false, true);
		// Target 0 is scanned, and a little over a second of advertisements counts both devices.
		call("scanDranetec/0");
		StandInDevice.elapse(1150);
		assertEquals("discover_dranetec(2)", lastJs());
		// Once the scan is stopped, a further 300 ms must add no script call, so no late discovery
		// report reaches the page.
		call("stopScanDranetec");
		int calls = js().size();
		StandInDevice.elapse(300);
		assertEquals(calls, js().size());
	}

	@Test
	public void scanDropsDevicesUnseenForASecond() {
		start();
		new StandInDevice("0A01", -50, false, true);
		StandInDevice leaving = new StandInDevice("0A02", -50, false, true);
		call("scanDranetec/1");
		StandInDevice.elapse(1150);
		assertEquals("discover_dranetec(2)", lastJs());
		// With its advertisements stopped, this device goes unseen for over a second during the
		// next 1150 ms, so the count drops from 2 to 1.
		leaving.leave();
		StandInDevice.elapse(1150);
		assertEquals("discover_dranetec(1)", lastJs());
	}

	@Test
	public void connectTellsThePageAndKeepsTheDevice() {
		start();
		StandInDevice device = connect("0A1B2C3D", false);
		assertTrue(device.connected());
		assertEquals("success_connect('0A1B2C3D')", lastJs());
		assertEquals(activity.getString(R.string.connection_was_established), ShadowToast.getTextOfLatestToast());
		// The connected id is saved as the last device, the same value the automatic connect below
		// starts from.
		assertEquals("0A1B2C3D", new Preferences(activity).lastDeviceId());
	}

	@Test
	public void scanForAConnectedTargetFails() {
		start();
		connect("0A1B2C3D", false);
		// Scanning target 0 again while its device is connected fails at once, with no wait.
		call("scanDranetec/0");
		assertEquals("fail_scan()", lastJs());
	}

	@Test
	public void scanForTargetZeroConnectsTheLastDeviceWhenItIsTheOnlyOne() {
		start();
		new Preferences(activity).setLastDeviceId("0A1B2C3D");
		StandInDevice device = new StandInDevice("0A1B2C3D", -50, false, true);
		call("scanDranetec/0");
		StandInDevice.elapse(1200);
		assertTrue(device.connected());
		assertEquals("success_connect('0A1B2C3D')", lastJs());
		// The automatic connect takes the place of the discovery count, so the page never hears of
		// one device.
		assertFalse(js().contains("discover_dranetec(1)"));
	}

	@Test
	public void connectWithoutScanningFails() {
		start();
		// With no scan before it there is no candidate, so the failure carries no id.
		call("connectDranetec");
		assertEquals("fail_connect()", lastJs());
	}

	@Test
	public void connectTakesTheNearestDeviceOnlyByATenDecibelLead() {
		start();
		StandInDevice far = new StandInDevice("0A01", -75, false, true);
		StandInDevice middle = new StandInDevice("0A02", -60, false, true);
		StandInDevice near = new StandInDevice("0A03", -45, false, true);
		call("scanDranetec/0");
		StandInDevice.elapse(1150);
		call("connectDranetec");
		StandInDevice.elapse(300);
		assertTrue(near.connected());
		assertFalse(far.connected() || middle.connected());
	}

	@Test
	public void connectWaitsWhileNoDeviceLeadsByTenDecibels() {
		start();
		StandInDevice a = new StandInDevice("0A01", -50, false, true);
		StandInDevice b = new StandInDevice("0A02", -55, false, true);
		StandInDevice c = new StandInDevice("0A03", -80, false, true);
		call("scanDranetec/0");
		StandInDevice.elapse(1150);
		call("connectDranetec");
		StandInDevice.elapse(300);
		assertFalse(a.connected() || b.connected() || c.connected());
	}

	@Test
	public void connectionWhoseServicesAreNotFoundFailsAfterTheTimeOut() {
		start();
		// Services are never offered, so the library's discovery time-out has to run out; 5200 ms
		// is waited for it.
		new StandInDevice("0A1B2C3D", -50, false, false);
		call("scanDranetec/0");
		StandInDevice.elapse(1150);
		call("connectDranetec");
		StandInDevice.elapse(5200);
		assertEquals("fail_connect('0A1B2C3D')", lastJs());
		// A connection that failed this way is reported as a failed connect, never as a
		// disconnect.
		assertFalse(js().contains("disconnect('0A1B2C3D')"));
	}

	@Test
	public void disconnectTellsThePage() {
		start();
		StandInDevice device = connect("0A1B2C3D", false);
		// Disconnecting drops the link, tells the page the id and toasts connection_has_expired.
		call("disconnectDranetec/0");
		assertFalse(device.connected());
		assertEquals("disconnect('0A1B2C3D')", lastJs());
		assertEquals(activity.getString(R.string.connection_has_expired), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheAppDisconnectsEveryDevice() {
		start();
		StandInDevice first = connect("0A01", false);
		StandInDevice second = new StandInDevice("0A02", -50, false, true);
		// A second device is scanned with target 1 and connected while the first stays connected.
		call("scanDranetec/1");
		StandInDevice.elapse(1150);
		call("connectDranetec");
		StandInDevice.elapse(50);
		assertTrue(first.connected() && second.connected());
		controller.pause().stop().destroy();
		// Destroying the activity disconnects both devices; elapse(0) runs the connection-state
		// callbacks posted to the main looper.
		StandInDevice.elapse(0);
		assertFalse(first.connected() || second.connected());
	}
}
