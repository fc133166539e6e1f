/*
 * Stand-in for the Bluetooth LE cup-and-ball device, which can't be had here: one device in range,
 * played through Robolectric's Bluetooth shadows. It advertises while not connected, answers
 * service discovery, reads and writes as the library expects them, keeps the LED bytes it receives
 * and sends the sensor samples it is given as notifications, 10 ms apart in real time, since the
 * library stamps samples with the clock.
 */
package jp.co.dranetec.dendamalibrary;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class StandInDevice {

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL = 100; // in milliseconds
    private static final long SAMPLE_INTERVAL = 10;       // in milliseconds
    private static int sDevices = 0;

    private final byte[] mId;
    private final int mRssi;
    private final boolean mV1;
    private final boolean mAnswersDiscovery;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic mSensor;
    private final BluetoothGattCharacteristic mBattery;
    private final BluetoothGattCharacteristic mLED;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final List<byte[]> mLEDWrites = new ArrayList<>();
    private boolean mInRange = true;
    private boolean mFailsReads = false;
    private BluetoothGatt mGatt = null;
    private BluetoothGattCallback mCallback = null;

    /**
     * Puts a device in range: hexId is its id as the library shows it, rssi its signal in dBm, v1
     * the first hardware version. A device that does not answer discovery lets the library's
     * discovery time-out run out.
     */
    public StandInDevice(String hexId, int rssi, boolean v1, boolean answersDiscovery) {
        mId = new byte[hexId.length() / 2];
        for (int i = 0; i < mId.length; i++) {
            mId[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        }
        mRssi = rssi;
        mV1 = v1;
        mAnswersDiscovery = answersDiscovery;

        BluetoothGattService information = new BluetoothGattService(DranetecUUID.deviceInformationService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(information, DranetecUUID.firmwareRevisionString, BluetoothGattCharacteristic.PROPERTY_READ).setValue(v1 ? new byte[]{1, 0} : new byte[]{2, 1});
        BluetoothGattService dranetec = new BluetoothGattService(v1 ? DranetecUUID.V1.dranetecService : DranetecUUID.V2.dranetecService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notifying = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        mSensor = characteristic(dranetec, v1 ? DranetecUUID.V1.sensor : DranetecUUID.V2.sensor, notifying);
        mBattery = characteristic(dranetec, v1 ? DranetecUUID.V1.battery : DranetecUUID.V2.battery, notifying);
        mBattery.setValue(new byte[]{80});
        mLED = characteristic(dranetec, v1 ? DranetecUUID.V1.led : DranetecUUID.V2.led, BluetoothGattCharacteristic.PROPERTY_WRITE);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{mSensor, mBattery}) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        mServices.add(information);
        mServices.add(dranetec);

        sDevices++;
        String address = String.format("DE:0A:00:00:%02X:%02X", sDevices >> 8 & 0xFF, sDevices & 0xFF);
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName("Dranetec");
        shadowOf(mDevice).setGattConnectionInterceptor(this::connect);
        mHandler.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        service.addCharacteristic(c);
        return c;
    }

    public boolean connected() {
        return mGatt != null;
    }

    public List<byte[]> ledWrites() {
        return mLEDWrites;
    }

    /**
     * Reads are answered with an error from now on.
     */
    public void failReads() {
        mFailsReads = true;
    }

    /**
     * The device goes out of range: no more advertisements.
     */
    public void leave() {
        mInRange = false;
    }

    private void advertise() {
        if (!mInRange) {
            return;
        }
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (mGatt == null && scanner != null) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] name = "Dranetec".getBytes(StandardCharsets.US_ASCII);
            data.write(name.length + 1);
            data.write(0x09); // complete local name
            data.write(name, 0, name.length);
            data.write(mId.length + 3);
            data.write(0x16); // service data of a 16-bit service UUID, little-endian
            data.write(0x0A);
            data.write(0x18);
            data.write(mId, 0, mId.length);
            ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(data.toByteArray()), mRssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        mHandler.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (mAnswersDiscovery) {
            for (BluetoothGattService service : mServices) {
                shadow.addDiscoverableService(service);
            }
        }
        shadow.allowCharacteristicNotification(mSensor);
        shadow.allowCharacteristicNotification(mBattery);
        final BluetoothGattCallback library = shadow.getGattCallback();
        mCallback = library;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mGatt = newState == BluetoothProfile.STATE_CONNECTED ? g : null;
                if (mGatt == null) { // notifications are off again for the next connection
                    mSensor.getDescriptor(CLIENT_CONFIG).setValue(null);
                    mBattery.getDescriptor(CLIENT_CONFIG).setValue(null);
                }
                // reported later, on the main thread, as a phone's Bluetooth stack does
                mHandler.post(() -> library.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                library.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                library.onCharacteristicRead(g, c, mFailsReads ? BluetoothGatt.GATT_FAILURE : status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c == mLED) {
                    mLEDWrites.add(c.getValue().clone());
                }
                library.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                library.onDescriptorWrite(g, d, status);
            }
        });
        // the connection is reported once connectGatt has returned, as a device's would be
        mHandler.postDelayed(() -> shadow.notifyConnection(mDevice.getAddress()), 20);
    }

    private boolean notifying(BluetoothGattCharacteristic c) {
        byte[] config = c.getDescriptor(CLIENT_CONFIG).getValue();
        return mGatt != null && Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Sends one sensor sample, if sensor notification is on, and lets 10 ms pass. Proximity is in
     * raw counts (a V1 device only tells contact, a count above zero), accel in g, gyro in deg/s.
     */
    public void sendSensor(int bigCup, int smallCup, int baseCup, int spike, double ax, double ay, double az, double gx, double gy, double gz) {
        if (notifying(mSensor)) {
            mSensor.setValue(sample(mV1, bigCup, smallCup, baseCup, spike, ax, ay, az, gx, gy, gz));
            mCallback.onCharacteristicChanged(mGatt, mSensor);
        }
        elapse(SAMPLE_INTERVAL);
    }

    /**
     * A sensor notification's bytes. V1: the contact flags, then accel x100 and gyro x10 as
     * little-endian shorts, padded to 17 bytes; V2: proximity, accel x2048 and gyro x16.4.
     */
    static byte[] sample(boolean v1, int bigCup, int smallCup, int baseCup, int spike, double ax, double ay, double az, double gx, double gy, double gz) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        double[] values;
        if (v1) {
            data.write((bigCup > 0 ? 1 : 0) | (smallCup > 0 ? 2 : 0) | (baseCup > 0 ? 4 : 0) | (spike > 0 ? 8 : 0));
            values = new double[]{ax * 100, ay * 100, az * 100, gx * 10, gy * 10, gz * 10, 0, 0};
        } else {
            values = new double[]{bigCup, smallCup, baseCup, spike, ax * 2048, ay * 2048, az * 2048, gx * 16.4, gy * 16.4, gz * 16.4};
        }
        for (double value : values) {
            int v = (int) Math.round(Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
            data.write(v & 0xFF);
            data.write(v >> 8 & 0xFF);
        }
        return data.toByteArray();
    }

    /**
     * The battery level changes; it is notified if battery notification is on.
     */
    public void setBattery(int level) {
        mBattery.setValue(new byte[]{(byte) level});
        if (notifying(mBattery)) {
            mCallback.onCharacteristicChanged(mGatt, mBattery);
        }
    }

    /**
     * Lets real time pass, by the clock the library reads, with the main looper's clock keeping
     * pace, as on a phone.
     */
    public static void elapse(long millis) {
        long start = new Date().getTime();
        long passed = 0;
        while (passed < millis) {
            try {
                Thread.sleep(Math.min(5, millis - passed));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = Math.min(millis, new Date().getTime() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
