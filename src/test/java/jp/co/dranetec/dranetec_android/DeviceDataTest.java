package jp.co.dranetec.dranetec_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import jp.co.dranetec.dendamalibrary.StandInDevice;

/**
 * Jobs 6 to 10: device information, notifications, sensor values, trick judgement and LEDs, from
 * the page's call to the device and back.
 */
public class DeviceDataTest extends RunningApp {

	private static final String ID = "0A1B2C3D";

	/**
	 * Copies the calls made since index, so that a count taken before a run of samples picks out
	 * what that run produced.
	 */
	private List<String> callsSince(int index) {
		return new ArrayList<>(js().subList(index, js().size()));
	}

	private List<String> startingWith(String prefix, List<String> calls) {
		List<String> found = new ArrayList<>();
		for (String call : calls) {
			if (call.startsWith(prefix)) {
				found.add(call);
			}
		}
		return found;
	}

	/**
	 * Started, with a device connected and sending sensor notifications.
	 */
	private StandInDevice notifying() {
		start();
		StandInDevice device = connect(ID, false);
		call("setNotify/" + ID + "/sensor");
		return device;
	}

	/**
	 * Held still for n samples, proximity in raw counts, accel in g.
	 */
	private void hold(StandInDevice device, int n, int bigCup, int spike, double ax, double ay, double az) {
		for (int i = 0; i < n; i++) {
			device.sendSensor(bigCup, 0, 0, spike, ax, ay, az, 0, 0, 0);
		}
	}

	@Test
	public void deviceInformationIsRead() {
		start();
		connect(ID, false);
		call("readHardwareRevision/" + ID);
		// Each read answers through one page call that names the device and carries the value the
		// connected device reports.
		assertEquals("hardware_revision('" + ID + "',2)", lastJs());
		call("readFirmwareRevision/" + ID);
		assertEquals("firmware_revision('" + ID + "','2.1')", lastJs());
		call("readBattery/" + ID);
		assertEquals("update_battery_level('" + ID + "',80)", lastJs());
	}

	@Test
	public void failedReadsGiveTheFailForms() {
		start();
		// Failed reads call the fail_ form with just the ID.
		connect(ID, false).failReads();
		call("readFirmwareRevision/" + ID);
		assertEquals("fail_firmware_revision('" + ID + "')", lastJs());
		call("readBattery/" + ID);
		assertEquals("fail_update_battery_level('" + ID + "')", lastJs());
	}

	@Test
	public void notificationsAreSetAndBatteryChangesArrive() {
		StandInDevice device = notifying();
		assertEquals("success_update_notify('" + ID + "','sensor')", lastJs());
		call("setNotify/" + ID + "/battery");
		assertEquals("success_update_notify('" + ID + "','battery')", lastJs());
		device.setBattery(64);
		StandInDevice.elapse(0);
		assertEquals("update_battery_level('" + ID + "',64)", lastJs());

		call("removeNotify/" + ID + "/battery");
		assertEquals("success_update_notify('" + ID + "','battery')", lastJs());
		// After removeNotify a battery change must make no page call at all, so the call count
		// stays the same.
		int calls = js().size();
		device.setBattery(63);
		StandInDevice.elapse(0);
		assertEquals(calls, js().size());
	}

	@Test
	public void sensorValuesGoToThePageUntilCancelled() {
		StandInDevice device = notifying();
		call("requestSensorValues/" + ID);
		int from = js().size();
		hold(device, 3, 0, 0, 0, 0, 1);
		hold(device, 3, 800, 0, 0, 0, 1);
		List<String> sensor = startingWith("sensor(", callsSince(from));
		// Once values are requested there is one sensor call per sample: six for six samples.
		assertEquals(6, sensor.size());
		// The first sample lies with z up, so the tilt turns the identity a quarter about x, seen
		// as x ≈ -0.707 and w ≈ 0.707. The last argument is null with no contact and carries a key
		// once the big cup is sensed.
		assertTrue(sensor.get(0), sensor.get(0).matches("sensor\\('" + ID + "',\\{bigCup:0,smallCup:0,baseCup:0,spike:0\\},"
				+ "\\{x:0\\.0,y:0\\.0,z:1\\.0\\},\\{x:0\\.0,y:0\\.0,z:0\\.0\\},\\{x:-0\\.707\\d*,y:0\\.0,z:0\\.0,w:0\\.707\\d*\\},null\\)"));
		assertTrue(sensor.get(5), sensor.get(5).startsWith("sensor('" + ID + "',{bigCup:800,smallCup:0,baseCup:0,spike:0},"));
		assertTrue(sensor.get(5), sensor.get(5).endsWith(",'tama-bigCup')"));

		call("cancelSensorValues/" + ID);
		from = js().size();
		hold(device, 3, 800, 0, 0, 0, 1);
		// After the cancel no sensor calls reach the page, though samples keep coming.
		assertEquals(0, startingWith("sensor(", callsSince(from)).size());
	}

	@Test
	public void aBallLandingInTheBigCupIsABigCup() {
		StandInDevice device = notifying();
		int from = js().size();
		hold(device, 5, 0, 0, 0, 0, 1);
		hold(device, 15, 800, 0, 0, 0, 1);
		// The trick is reported once, with both its sensed and final names, though the contact
		// lasts 15 samples.
		assertEquals(List.of("trick('" + ID + "',{sensingTrick:'bigCup',finalTrick:'bigCup'})"), startingWith("trick(", callsSince(from)));
	}

	@Test
	public void aBigCupThenASpikeIsAroundTheVillage() {
		StandInDevice device = notifying();
		int from = js().size();
		hold(device, 5, 0, 0, 0, 0, 1);
		hold(device, 15, 800, 0, 0, 0, 1);
		// thrown up, the device turns a quarter about x, spike up, in 0.2 s
		for (int i = 0; i < 20; i++) {
			// The accelerometer reads 0 g, so the filter integrates the gyro alone: 450 deg/s over
			// 20 samples of 10 ms is 90 degrees.
			device.sendSensor(0, 0, 0, 0, 0, 0, 0, 450, 0, 0);
		}
		hold(device, 40, 0, 600, 0, 1, 0);
		// The spike's report also carries the series that the big cup began.
		assertEquals(List.of("trick('" + ID + "',{sensingTrick:'bigCup',finalTrick:'bigCup'})",
				"trick('" + ID + "',{sensingTrick:'spike',finalTrick:'spike',seriesTrick:'aroundTheVillage'})"),
				startingWith("trick(", callsSince(from)));
	}

	@Test
	public void theThumbTrapHeldBrieflyIsTheBigCupGesture() {
		StandInDevice device = notifying();
		int from = js().size();
		hold(device, 5, 0, 0, 0, 1, 0);
		hold(device, 15, 800, 0, 0, 1, 0);
		assertEquals(List.of("gesture('" + ID + "','bigCup')"), startingWith("gesture(", callsSince(from)));
		// For these samples the gesture call takes the place of a trick call.
		assertEquals(0, startingWith("trick(", callsSince(from)).size());
	}

	@Test
	public void moshiKameModeJudgesOnlyTheBasicPositions() {
		StandInDevice device = notifying();
		call("setMoshiKameMode/" + ID + "/1");
		int from = js().size();
		hold(device, 5, 0, 0, 0, 1, 0);
		hold(device, 15, 800, 0, 0, 1, 0);
		// With moshiKame mode set, the same thumb-trap samples give the big cup trick and no
		// gesture.
		assertEquals(List.of("trick('" + ID + "',{sensingTrick:'bigCup',finalTrick:'bigCup'})"), startingWith("trick(", callsSince(from)));
		assertEquals(0, startingWith("gesture(", callsSince(from)).size());
	}

	@Test
	public void initJudgeJudgesAfresh() {
		StandInDevice device = notifying();
		hold(device, 5, 0, 0, 0, 0, 1);
		hold(device, 15, 800, 0, 0, 0, 1);
		// a hop too short for a jump, linked to the big cup before it
		int from = js().size();
		hold(device, 5, 0, 0, 0, 0, 1);
		hold(device, 15, 800, 0, 0, 0, 1);
		assertEquals(0, startingWith("trick(", callsSince(from)).size());
		call("initJudge");
		hold(device, 5, 0, 0, 0, 0, 1);
		hold(device, 15, 800, 0, 0, 0, 1);
		// The count since from spans both the second hop and the run after initJudge. It is 0
		// before and 1 after, so the second hop gave nothing and the fresh judgement gave one
		// trick.
		assertEquals(1, startingWith("trick(", callsSince(from)).size());
	}

	@Test
	public void ledCommandsReachTheDeviceAsV2Bytes() {
		start();
		StandInDevice device = connect(ID, false);
		call("lightLED/" + ID + "/big,small/blue/large/3/400/-1");
		// Writes exactly 300 ms apart both pass; the drop case below shows a write made at once
		// after another is lost.
		StandInDevice.elapse(300);
		call("executeLED/" + ID + "/red/spike/1");
		assertEquals(2, device.ledWrites().size());
		assertArrayEquals(new byte[]{0x67, 3, (byte) 255, 0}, device.ledWrites().get(0));
		assertArrayEquals(new byte[]{(byte) 0xF1, 0, 2, 0}, device.ledWrites().get(1));
	}

	@Test
	public void ledCommandsReachAV1DeviceAsTwoBytes() {
		start();
		StandInDevice device = connect(ID, true);
		call("lightLED/" + ID + "/base/green/medium/10/20");
		StandInDevice.elapse(300);
		call("lightLED/" + ID + "/big/black/off");
		// Each version 1 write is two bytes, one write per command.
		assertArrayEquals(new byte[]{(byte) 0xC0, 40}, device.ledWrites().get(0));
		assertArrayEquals(new byte[]{0x10, 0}, device.ledWrites().get(1));
	}

	@Test
	public void ledWritesWithin300MillisecondsAreDropped() {
		start();
		StandInDevice device = connect(ID, false);
		call("lightLED/" + ID + "/big/blue/large");
		call("lightLED/" + ID + "/small/red/large");
		StandInDevice.elapse(310);
		call("lightLED/" + ID + "/base/green/large");
		// The second call, made at once after the first, is dropped, and the third, 310 ms later,
		// is written.
		assertEquals(2, device.ledWrites().size());
		assertArrayEquals(new byte[]{0x27, 0, 2, 0}, device.ledWrites().get(0));
		assertArrayEquals(new byte[]{(byte) 0x8B, 0, 2, 0}, device.ledWrites().get(1));
	}
}
