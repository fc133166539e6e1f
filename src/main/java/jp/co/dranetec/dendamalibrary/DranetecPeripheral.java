/*
 * Wraps one scanned Bluetooth LE device. It opens the GATT connection, binds the sensor, battery,
 * LED and firmware characteristics found during service discovery, and turns GATT callbacks into
 * DranetecPeripheralDelegate calls. DranetecManager supplies the scan data, receives connect,
 * disconnect and discovery events, and reaches in through the package-private methods. Public
 * methods issue reads, LED writes and notification-descriptor writes, and their results arrive
 * asynchronously in the one shared BluetoothGattCallback. Sensor notifications pass through a
 * Kalman filter and a TrickContext under this object's monitor, which the synchronized trick
 * methods also hold. Characteristic fields stay null until discovery, and each GATT-issuing public
 * method silently does nothing while its characteristic is null.
 */
package jp.co.dranetec.dendamalibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class DranetecPeripheral {

    private static final String TAG = "DranetecPeripheral";
    /**
     * Standard client characteristic configuration descriptor. Writing it switches notifications
     * on the device, and writeNotificationDescriptor and onDescriptorWrite both key on it.
     */
    private static final UUID CHARACTERISTIC_CONFIG_UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Minimum gap in milliseconds between sensor samples that go to the Kalman filter and the
     * trick judge. Closer samples are still reported, but they are not judged.
     */
    private static final long sensorSkipInterval = 5;
    /**
     * Minimum gap in milliseconds between accepted LED writes. Requests inside the gap are dropped
     * with no callback.
     */
    private static final long ledSkipInterval = 300;

    final BluetoothDevice mDevice;
    final byte[] mDeviceIdData;
    private String mDeviceId = null;
    private final DranetecManager mManager;
    int mLastRSSI = 0;
    Date mLastScanned;
    public DranetecPeripheralDelegate mDelegate = null;
    private boolean mSensorNotifying = false;
    private boolean mBatteryNotifying = false;
    private boolean mConnected = false;
    private int mHardwareRevision = 0;
    private String mFirmwareRevision = "";
    private boolean mDFUService = false;
    /**
     * Started whenever a trick context is created, and stopped by initTrickContext.
     */
    private final Kalman mKalman = new Kalman();
    private TrickContext mTrickContext = null;
    /**
     * Last sample that went through the filter. It sets the sensor skip window and is passed to
     * the next SensorData as its predecessor.
     */
    private SensorData mLastItem = null;
    /**
     * Starts at construction time, so an LED request within 300 ms of creation is also dropped.
     */
    private Date mLastLighting = new Date();

    private BluetoothGatt mGatt = null;
    private BluetoothGattCharacteristic mFirmwareCharacteristic = null;
    private BluetoothGattCharacteristic mSensorCharacteristic = null;
    private BluetoothGattCharacteristic mBatteryCharacteristic = null;
    private BluetoothGattCharacteristic mLEDCharacteristic = null;
    /**
     * Created on the first connectGatt and reused on every reconnect.
     */
    private BluetoothGattCallback mGattCallback = null;

    // # constructors
    DranetecPeripheral(DranetecManager manager, BluetoothDevice device, byte[] deviceIdData) {
        mManager = manager;
        mDevice = device;
        mDeviceIdData = deviceIdData;
        mLastScanned = new Date();
    }

    // # properties
    public String deviceId() {
        // Built once and cached. Each byte becomes two uppercase hex digits, so bytes 0x0A and
        // 0xFF give "0AFF".
        if (mDeviceId == null) {
            mDeviceId = "";
            for (byte d : mDeviceIdData) {
                mDeviceId += String.format("%02X", d);
            }
        }
        return mDeviceId;
    }

    public int lastRSSI() {
        return mLastRSSI;
    }

    public boolean sensorNotifying() {
        return mSensorNotifying;
    }

    public boolean batteryNotifying() {
        return mBatteryNotifying;
    }

    public boolean connected() {
        return mConnected;
    }

    void setConnected(boolean connect) {
        mConnected = connect;
        // Hardware revision, firmware string and DFU flag are not reset here, so they keep the
        // last session's values until a later discovery sets them again.
        if (!connect) { // connect切断時プロパティをリセットする
            mNumber = null;
            mFirmwareCharacteristic = null;
            mSensorCharacteristic = null;
            mBatteryCharacteristic = null;
            mLEDCharacteristic = null;
            mSensorNotifying = false;
            mBatteryNotifying = false;
        }
    }

    public int hardwareRevision() {
        return mHardwareRevision;
    }

    public String firmwareRevision() {
        return mFirmwareRevision;
    }

    public boolean dfuService() {
        return mDFUService;
    }

    public boolean isV1() {
        return mHardwareRevision == 1;
    }

    public boolean isV2() {
        return mHardwareRevision == 2;
    }

    /**
     * True only when discovery bound all four characteristics. onServicesDiscovered notifies the
     * manager only then, and setConnected(false) makes this false again.
     */
    boolean isServicesDiscovered() {
        return mFirmwareCharacteristic != null &&
            mSensorCharacteristic != null &&
            mBatteryCharacteristic != null &&
            mLEDCharacteristic != null;
    }

    // # public
    public void readFirmwareRevision() {
        // The value arrives in onCharacteristicRead, which also fills mFirmwareRevision.
        if (mFirmwareCharacteristic != null) {
            mGatt.readCharacteristic(mFirmwareCharacteristic);
        }
    }

    public void setNotifySensor(boolean enabled) {
        if (mSensorCharacteristic == null) {
            return;
        }
        if (enabled) {
            // Enabling starts a fresh trick session: context, last sample and filter are cleared,
            // so the first notification rebuilds them.
            initTrickContext();
            // Local registration must come before the descriptor write for notifications to reach
            // onCharacteristicChanged. A failure is reported, but the descriptor is still written.
            if (!mGatt.setCharacteristicNotification(mSensorCharacteristic, enabled) && mDelegate != null) {
                mDelegate.didUpdateSensorNotificationState(this, false);
            }
        }
        // When disabling, only the descriptor is written here. The local registration is dropped
        // in onDescriptorWrite once the device confirms.
        writeNotificationDescriptor(mSensorCharacteristic, enabled);
    }

    public void readBattery() {
        if (mBatteryCharacteristic != null) {
            mGatt.readCharacteristic(mBatteryCharacteristic);
        }
    }

    public void setNotifyBattery(boolean enabled) {
        if (mBatteryCharacteristic == null) {
            return;
        }
        if (enabled && !mGatt.setCharacteristicNotification(mBatteryCharacteristic, enabled) && mDelegate != null) {
            mDelegate.didUpdateBatteryNotificationState(this, false);
        }
        writeNotificationDescriptor(mBatteryCharacteristic, enabled);
    }

    private void writeNotificationDescriptor(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The outcome is reported in onDescriptorWrite, which reads back the value set here to
        // tell enabling from disabling.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_CONFIG_UUID);
        if (enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        mGatt.writeDescriptor(descriptor);
    }

    // # LED Control
    public void lightLED(int cups, LEDColor color, LEDVolume volume, int rise, int peak, int fall) {
        if (mLEDCharacteristic == null) {
            return;
        }
        Date now = new Date();
        if (now.getTime() - mLastLighting.getTime() < ledSkipInterval) {
            return;
        }
        mLastLighting = now;
        // V1 puts (cups | v1Flag) in the high nibble: cups 1 with flag 2 gives 3 << 4 = 48. The
        // second byte stays 0 when volume is off.
        if (isV1()) { // V1 - 16bit
            byte[] bytes = new byte[]{0, 0};
            bytes[0] = Integer.valueOf((cups | color.v1Flag) << 4).byteValue();
            if (volume != LEDVolume.off) {
                // The total duration is sent in tenths of a second: rise 10 + peak 20 + fall 5
                // gives 35, and any total over 255 is clamped to 255.
                bytes[1] = normalizeDeciSeconds(rise + peak + fall); // 1s->10
            }
            mLEDCharacteristic.setValue(bytes);
        } else { // V2 - 32bit
            byte[] bytes = new byte[]{0, 0, 0, 0};
            // Cups are shifted to bit 5, the color flag to bit 2, and the volume is ORed into the
            // low bits. Cups 3, flag 1 and volume 2 give 96 + 4 + 2 = 102, and byteValue keeps
            // only the low eight bits.
            bytes[0] = Integer.valueOf(cups << 5 | color.v2Flag << 2 | volume.rawValue).byteValue();
            bytes[1] = normalizeDeciSeconds(rise); // 1s->10
            bytes[2] = normalizeDeciSeconds(peak);
            bytes[3] = normalizeDeciSeconds(fall);
            mLEDCharacteristic.setValue(bytes);
        }
        // The outcome comes back through onCharacteristicWrite as didWriteLED.
        mGatt.writeCharacteristic(mLEDCharacteristic);
    }

    /**
     * Clamps to 0..255 before narrowing, so 300 becomes 255 (byte -1 when read as signed) and -5
     * becomes 0.
     */
    private byte normalizeDeciSeconds(int sec) {
        return Integer.valueOf(Math.max(0, Math.min(255, sec))).byteValue();
    }

    public void lightLEDOff(int cups) {
        lightLED(cups, LEDColor.black, LEDVolume.off, 0, 0, 0);
    }

    public void lightLEDOff() {
        // ORs the three cup flags so every cup goes dark. Because it goes through lightLED, it is
        // still subject to the 300 ms throttle.
        lightLEDOff(SensingFlag.bigCup.rawValue | SensingFlag.smallCup.rawValue | SensingFlag.baseCup.rawValue);
    }

    // # @Trick
    public synchronized void initTrickContext() {
        // With the context null, the next judged sensor sample creates a new TrickContext and
        // restarts the filter.
        mTrickContext = null;
        mLastItem = null;
        mKalman.stop();
    }

    /**
     * Turning the mode on creates a context if none exists. Turning it off only clears the flag on
     * an existing context and never creates one.
     */
    public synchronized void setMoshiKameMode(boolean isMoshiKameMode) {
        if (isMoshiKameMode && mTrickContext == null) {
            mTrickContext = new TrickContext();
            mKalman.start();
        }
        if (mTrickContext != null) {
            mTrickContext.moshiKameMode = isMoshiKameMode;
        }
    }

    // # delegate
    void connectGatt() {
        // On reconnect the existing callback is reused, and refresh runs again so the new
        // connection rereads services.
        if (mGattCallback != null) {
            mGatt = mDevice.connectGatt(mManager.mContext, false, mGattCallback);
            refresh();
            return;
        }

        final DranetecPeripheral self = this;
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // A connection counts only with success status, but a disconnected state is
                // forwarded whatever its status.
                if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                    mManager.didConnect(self);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    mManager.didDisconnect(self);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                if (gatt == null) {
                    return;
                }
                // If services of both revisions were present, the later one in iteration order
                // would set the revision and the characteristics.
                for (BluetoothGattService service : gatt.getServices()) {
                    UUID serviceUUID = service.getUuid();
                    if (serviceUUID.equals(DranetecUUID.deviceInformationService)) {
                        mFirmwareCharacteristic = service.getCharacteristic(DranetecUUID.firmwareRevisionString);
                        continue;
                    }
                    if (serviceUUID.equals(DranetecUUID.legacyDFUService)) {
                        mDFUService = true;
                        continue;
                    }
                    if (serviceUUID.equals(DranetecUUID.V1.dranetecService)) {
                        mHardwareRevision = 1;
                        mSensorCharacteristic = service.getCharacteristic(DranetecUUID.V1.sensor);
                        mBatteryCharacteristic = service.getCharacteristic(DranetecUUID.V1.battery);
                        mLEDCharacteristic = service.getCharacteristic(DranetecUUID.V1.led);
                        continue;
                    }
                    if (serviceUUID.equals(DranetecUUID.V2.dranetecService)) {
                        mHardwareRevision = 2;
                        mSensorCharacteristic = service.getCharacteristic(DranetecUUID.V2.sensor);
                        mBatteryCharacteristic = service.getCharacteristic(DranetecUUID.V2.battery);
                        mLEDCharacteristic = service.getCharacteristic(DranetecUUID.V2.led);
                    }
                }
                // A partial discovery leaves the manager uninformed, and the characteristics found
                // so far stay bound.
                if (isServicesDiscovered()) {
                    mManager.didServicesDiscovered(self);
                }
            }

            // # Characteristic Delegate
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                if (characteristic == null) {
                    return;
                }
                // With no delegate the read is dropped, so mFirmwareRevision is not updated
                // either.
                if (mDelegate == null) {
                    return;
                }

                boolean success = status == BluetoothGatt.GATT_SUCCESS;
                if (characteristic.getUuid().equals(DranetecUUID.firmwareRevisionString)) { // Firmware
                    byte value1 = 0, value2 = 0;
                    if (success) {
                        byte[] values = characteristic.getValue();
                        value1 = values[0];
                        if (values.length > 1) {
                            value2 = values[1];
                        } else {
                            value2 = 0;
                        }
                        // Bytes print as signed decimals: {1, 5} gives "1.5", and a single byte
                        // {2} gives "2.0".
                        mFirmwareRevision = String.format("%d.%d", value1, value2);
                    }
                    // On failure the delegate receives 0 and 0 with success false.
                    mDelegate.didReadFirmwareRevision(self, value1, value2, success);
                } else if (isBatteryCharacteristic(characteristic.getUuid())) { // Battery
                    byte value = 0;
                    if (success) {
                        // Only the first byte of the battery value is passed on.
                        value = characteristic.getValue()[0];
                    }
                    mDelegate.didUpdateBatteryValue(self, value, success);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic == null) {
                    return;
                }
                if (isLEDCharacteristic(characteristic.getUuid())) {
                    boolean success = status == BluetoothGatt.GATT_SUCCESS;
                    if (mDelegate != null) {
                        mDelegate.didWriteLED(self, success);
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                if (characteristic == null) {
                    return;
                }
                if (mDelegate == null) {
                    return;
                }

                if (isSensorCharacteristic(characteristic.getUuid())) {
                    // The trick state is shared with initTrickContext and setMoshiKameMode.
                    synchronized (self) {
                        Date currentDate = new Date();
                        DataBuffer buffer = new DataBuffer(characteristic.getValue());
                        // The predecessor is the last judged sample, not the last notification,
                        // because mLastItem advances only in the judged branch.
                        SensorData info = new SensorData(buffer, mHardwareRevision, currentDate, mLastItem);
                        // A sample 3 ms after the last judged one is only reported, while one 5 ms
                        // or more after is filtered, stored and judged. The first sample always
                        // takes the judged branch.
                        if (mLastItem == null || (currentDate.getTime() - mLastItem.date.getTime()) >= sensorSkipInterval) {
                            // Starts a session lazily when enabling, or initTrickContext, has left
                            // none.
                            if (mTrickContext == null) {
                                mTrickContext = new TrickContext();
                                mKalman.start();
                            }
                            // The quaternion is set before didUpdateSensorValue, so the delegate
                            // sees the filtered orientation.
                            info.quat = mKalman.getMotion(info.accel, info.gyro, info.date);
                            mLastItem = info;
                            mDelegate.didUpdateSensorValue(self, info);
                            TrickResult result = mTrickContext.judge(info);
                            if (result != null) {
                                mDelegate.didJudgeTrick(self, result);
                            }
                        } else {
                            // Skipped samples do not become mLastItem and keep the quat that
                            // SensorData gave them.
                            mDelegate.didUpdateSensorValue(self, info);
                        }
                    }
                } else if (isBatteryCharacteristic(characteristic.getUuid())) {
                    byte value = characteristic.getValue()[0];
                    // Notifications carry no status, so success is always reported as true.
                    mDelegate.didUpdateBatteryValue(self, value, true);
                }
            }

            // # Descriptor Delegate
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                if (descriptor == null) {
                    return;
                }
                if (!descriptor.getUuid().equals(CHARACTERISTIC_CONFIG_UUID)) {
                    return;
                }
                boolean isNotifying;
                byte[] value = descriptor.getValue();
                // The direction comes from the value that was written. Any value other than enable
                // or disable is ignored.
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    isNotifying = true;
                } else if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    isNotifying = false;
                } else {
                    return;
                }

                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                boolean success = status == BluetoothGatt.GATT_SUCCESS;
                if (isSensorCharacteristic(characteristic.getUuid())) {
                    if (success) {
                        // Flags change only on success. A failed write leaves them unchanged and
                        // calls the delegate with false.
                        mSensorNotifying = isNotifying;
                        if (!isNotifying) {
                            // Local unregistration waits until the device has confirmed the
                            // disable.
                            mGatt.setCharacteristicNotification(characteristic, false);
                        }
                    }
                    if (mDelegate != null) {
                        mDelegate.didUpdateSensorNotificationState(self, success);
                    }
                } else if (isBatteryCharacteristic(characteristic.getUuid())) {
                    if (success) {
                        mBatteryNotifying = isNotifying;
                        if (!isNotifying) {
                            mGatt.setCharacteristicNotification(characteristic, false);
                        }
                    }
                    if (mDelegate != null) {
                        mDelegate.didUpdateBatteryNotificationState(self, success);
                    }
                }
            }
        };
        mGatt = mDevice.connectGatt(mManager.mContext, false, mGattCallback);
        refresh();
    }

    // Clears the GATT cache through the hidden BluetoothGatt.refresh() method
    private void refresh() {
        // Needs mGatt from connectGatt. Any reflection error is swallowed, so where the method is
        // absent the cache simply stays.
        try {
            Method refreshMethod = mGatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                refreshMethod.invoke(mGatt);
            }
        } catch (Exception ignored) {
        }
    }

    void disconnectGatt() {
        if (mGatt != null) {
            // This only requests the disconnect. It is confirmed through onConnectionStateChange,
            // and closeGatt releases the handle.
            mGatt.disconnect();
        }
    }

    void closeGatt() {
        if (mGatt != null) {
            mGatt.close();
            // Nulling the handle makes later disconnect and close calls no-ops. Reads and writes
            // need a new connectGatt first.
            mGatt = null;
        }
    }

    void discoverServices() {
        // Requires mGatt from connectGatt. Results arrive in onServicesDiscovered.
        mGatt.discoverServices();
    }

    private boolean isSensorCharacteristic(UUID uuid) {
        // Either revision's UUID is accepted, so callbacks don't need to check mHardwareRevision.
        return uuid.equals(DranetecUUID.V1.sensor) ||
            uuid.equals(DranetecUUID.V2.sensor);
    }

    private boolean isBatteryCharacteristic(UUID uuid) {
        return uuid.equals(DranetecUUID.V1.battery) ||
            uuid.equals(DranetecUUID.V2.battery);
    }

    private boolean isLEDCharacteristic(UUID uuid) {
        return uuid.equals(DranetecUUID.V1.led) ||
            uuid.equals(DranetecUUID.V2.led);
    }

    /**
     * Reset to null whenever setConnected(false) runs.
     */
    Integer mNumber = null;
}
