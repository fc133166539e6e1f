/*
 * Scans for BLE devices named Dranetec, connects one of them, and tracks the steps in a shared
 * phase that the delegate can read. A single scan callback keeps a map of scanned peripherals
 * keyed by address. In the scan phase it reports each advertisement. In the connect phase it
 * connects the strongest unconnected peripheral once that one leads clearly. After connect(), the
 * package-level hooks move the phase on. didConnect starts service discovery and a timeout.
 * didServicesDiscovered files the peripheral under the current target number. didDisconnect
 * reports either a failure or a plain disconnect. The expected order is scan(target), then
 * optionally connectNearPeripheral(), with results arriving on Bluetooth or timer threads.
 */
package jp.co.dranetec.dendamalibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scans for BLE devices named "Dranetec", connects one per target number, and reports through the
 * delegate.
 */
public class DranetecManager {

    /**
     * Serves two purposes: the grace period after scan() before the callback acts, and the age
     * after which refresh() drops an unconnected peripheral.
     */
    static final long scannedCheckInterval = 1000;      // in milliseconds
    /**
     * Delay of the timer armed in didConnect; if services are still undiscovered when it fires,
     * the connection is treated as failed.
     */
    static final long servicesDiscoveredTimeOut = 5000; // in milliseconds

    public final static String dranetecDeviceName = "Dranetec"; // The advertised BLE device name.
    
    final Context mContext;
    final DranetecManagerDelegate mDelegate; // Receives the results of scanning and connecting.
    /**
     * Keyed by the target number current when discovery finished, so each number holds at most one
     * peripheral and a later one replaces the earlier.
     */
    Map<Integer, DranetecPeripheral> mConnectedPeripherals = new HashMap<>();
    /**
     * Keyed by device address; a peripheral leaves this map once its services are discovered.
     */
    Map<String, DranetecPeripheral> mScannedPeripherals = new HashMap<>();

    /**
     * The adapter may be null on hardware without Bluetooth, which isBLESupported and isEnabled
     * check. The receiver is registered on the given context for adapter state changes.
     */
    public DranetecManager(Context context, DranetecManagerDelegate delegate) {
        mContext = context;
        mDelegate = delegate;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        Receiver br = new Receiver(this);
        context.registerReceiver(br, filter);
    }

    public boolean isBLESupported() {
        if (mBluetoothAdapter == null)
            return false;

        return true;
    }
    public boolean isEnabled() {
        if (mBluetoothAdapter == null)
            return false;

        return mBluetoothAdapter.isEnabled();
    }

    /**
     * True only for STATE_ON, so transitional states such as turning on count as off. Unlike
     * isEnabled, it reads the adapter without a null check, so it requires isBLESupported() to be
     * true.
     */
    public boolean state() {
        int state = mBluetoothAdapter.getState();
        return (state == BluetoothAdapter.STATE_ON) ? true : false;
    }

    /**
     * Read-only view of the live map, so later connects and disconnects show through it.
     */
    public Map<Integer, DranetecPeripheral> connectedPeripherals() {
        return Collections.unmodifiableMap(mConnectedPeripherals);
    }

    /**
     * Returns the HashMap's live values view, so entries added or pruned by the scan callback
     * appear in it.
     */
    public Collection<DranetecPeripheral> scannedPeripherals() {
        return mScannedPeripherals.values();
    }

    public int target() {
        return mTarget;
    }

    public ConnectingPhase phase() {
        return mPhase;
    }

    /**
     * The user's answer comes back to the parent's onActivityResult under requestCode.
     */
    public void startRequestActivityForResult(Activity parent, int requestCode) {
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        parent.startActivityForResult(enableBTIntent, requestCode);
    }

    /**
     * Returns false without scanning when the adapter is not on. Otherwise it records the target
     * number and the start time that the callback's grace period is measured from.
     */
    public boolean scan(int target) {
        if (state() == false) {
            Log.d("DranetecManager", "scan: Not powered on");
            return false;
        }

        mTarget = target;
        mPhase = ConnectingPhase.scan;
        mScannedStarted = new Date(); // 今を記録

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = builder.build();

        // The callback is built once and reused, so a later scan() and stopScan() refer to the
        // same instance.
        if (mScanCallback == null) {
            final DranetecManager self = this;
            // Device scan callback.
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    if (result == null)
                        return;

                    BluetoothDevice device = result.getDevice();
                    if (device == null)
                        return;

                    final String name = device.getName();
                    if (name == null)
                        return;

                    if (!name.equals(dranetecDeviceName))
                        return;

                    int rssi = result.getRssi();
                    ScanRecord sr = result.getScanRecord();

                    // A known address only gets a fresh timestamp and RSSI; its service data is
                    // read just once, when it is first seen.
                    DranetecPeripheral scanned = mScannedPeripherals.get(device.getAddress());
                    if (scanned != null) {
                        scanned.mLastScanned = new Date(); // 今を記録
                        scanned.mLastRSSI = rssi;
                    }
                    else {
                        // A new device is kept only if its advertisement carries
                        // device-information service data; otherwise it is skipped and retried on
                        // its next advertisement.
                        byte[] value = sr.getServiceData(new ParcelUuid(DranetecUUID.deviceInformationService));
                        if (value == null)
                            return;
                        scanned = new DranetecPeripheral(self, device, value);
                        scanned.mLastRSSI = rssi;
                        mScannedPeripherals.put(device.getAddress(), scanned);
                    }

                    // スキャン開始から scannedCheckInterval 未満のときは何もしない。それ以降は、scannedCheckInterval 以上スキャンされていないペリフェラルを消去する。
                    Date dt = new Date();
                    // Start minus now is the negated elapsed time: with a start at t=0 and now at
                    // t=400 ms, 0-400=-400 > -1000, so the callback returns.
                    if (mScannedStarted.getTime() - dt.getTime() > -scannedCheckInterval)
                        return;
                    refresh();

                    // まだ周辺にペリフェラルが存在しないようなのでリターンする
                    if (mScannedPeripherals.size() == 0)
                        return;

                    // スキャンフェーズのときは、delegate を呼び出して結果を通知する。
                    if (mPhase == ConnectingPhase.scan) {
                        // Called for every qualifying advertisement after the grace period, so the
                        // same peripheral can be reported many times.
                        mDelegate.didDiscover(self, scanned);
                    }
                    else if (mPhase == ConnectingPhase.connect) {
                        // After refresh this is the only scanned entry, and it is the one just
                        // updated.
                        if (mScannedPeripherals.size() == 1) {
                            // This peripheral is RSSI biggest now.
                            connect(scanned);
                        }
                        else {
                            // Picks the strongest unconnected peripheral; gap is its margin over
                            // the runner-up.
                            DranetecPeripheral biggest = null;
                            // gap ends as the smallest margin between the leader and any other
                            // unconnected peripheral; MAX_VALUE lets a lone unconnected candidate
                            // pass the threshold.
                            int gap = 0;
                            int rssiBiggest = 0;
                            for (Map.Entry<String, DranetecPeripheral> entry : mScannedPeripherals.entrySet()) {
                                DranetecPeripheral e = entry.getValue();
                                if (e.connected())
                                    continue;                        
                                if (biggest == null) {
                                    rssiBiggest = e.mLastRSSI;
                                    biggest = e;
                                    gap = Integer.MAX_VALUE;
                                    continue;
                                }
                                // Example in iteration order -70, -55, -60: the leader becomes -55
                                // with gap 15, then -60 lowers gap to 5, so nothing connects.
                                // Equal RSSIs give gap 0, which also blocks the connect.
                                if (e.mLastRSSI > rssiBiggest) {
                                    gap = e.mLastRSSI - rssiBiggest;
                                    rssiBiggest = e.mLastRSSI;
                                    biggest = e;
                                } else if (rssiBiggest - e.mLastRSSI < gap) {
                                    gap = rssiBiggest - e.mLastRSSI;
                                }
                            }
                            // Needs a lead of at least 10 over every rival. If all entries are
                            // connected, biggest stays null with gap 0, so no connect is
                            // attempted.
                            if (gap >= 10)
                                connect(biggest);
                        }
                    }
                }
            };
        }
        // A null filter list scans every device; the name is filtered in the callback.
        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, mScanCallback);
        Log.d("DranetecManager", "startScan()");
        return true;
    }

    public void stopScan() {
        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        // Resetting to none also ends the connect phase, so the callback no longer auto-connects.
        mPhase = ConnectingPhase.none;
    }

    public void connect(DranetecPeripheral peripheral) {
        stopScan();
        // Scanning stops first; the phase stays connecting until didConnect moves it to discover.
        mPhase = ConnectingPhase.connecting;
        peripheral.connectGatt();
    }

    public boolean connectNearPeripheral() {
        // Only valid while scanning; afterwards the callback's connect branch picks the nearest
        // peripheral.
        if (mPhase != ConnectingPhase.scan)
            return false;
        mPhase = ConnectingPhase.connect;
        return true;
    }

    public boolean disconnect(int target) {
        DranetecPeripheral peripheral = mConnectedPeripherals.get(target);
        if (peripheral == null)
            return false;

        // The map entry is not removed here; didDisconnect does that once the link actually drops.
        peripheral.disconnectGatt();
        return true;
    }

    /**
     * Drops unconnected entries unseen for at least 1000 ms. For example, last seen at t=0 and now
     * t=1000 gives -1000 <= -1000, so the entry is removed. iterator.remove avoids
     * ConcurrentModificationException.
     */
    private void refresh() {
        long nowInMilliseconds = (new Date()).getTime();

        Iterator<Map.Entry<String, DranetecPeripheral>> it = mScannedPeripherals.entrySet().iterator();
        while (it.hasNext()) {
            DranetecPeripheral scanned = it.next().getValue();
            if (scanned.connected())
                continue;
            if (scanned.mLastScanned.getTime() - nowInMilliseconds <= -scannedCheckInterval) {
                it.remove();
            }
        }
    }

    private BluetoothAdapter mBluetoothAdapter;
    private int mTarget = 0; // connect（接続・切断）させたい機器を識別する番号を覚えさせる
    private ConnectingPhase mPhase = ConnectingPhase.none;
    /**
     * Device id the discovery timer gave up on; didDisconnect compares against it to choose
     * between failure and ordinary disconnect.
     */
    private String mFailedDeviceId = "";
    private Date mScannedStarted = new Date();
    /**
     * At most one timer exists, because each start cancels any earlier one.
     */
    private Timer mDiscoveredTimer = null;
    private ScanCallback mScanCallback = null;
    private class Receiver extends BroadcastReceiver {
        private final DranetecManager mManager;
        Receiver(DranetecManager manager) {
            mManager = manager;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Bluetoothが ON でないときだけ、接続／発見フェーズを none にリセットする。
                if (!mManager.state()) {
                    mManager.mPhase = ConnectingPhase.none;
                }
                // The delegate hears every state change, including turning on; the phase is reset
                // only for non-on states.
                if (mManager.mDelegate != null) {
                    mManager.mDelegate.didUpdateState(mManager);
                }
            }
        }
    }

    void didConnect(DranetecPeripheral peripheral) {
        // The discover phase is what the timeout task checks, so it must be set before the timer
        // starts.
        mPhase = ConnectingPhase.discover;
        peripheral.discoverServices();
        startServicesDiscoveredTimer(peripheral);
    }

    void didServicesDiscovered(DranetecPeripheral peripheral) {
        // The timer is cancelled first so it cannot mark a fail after success. Then the peripheral
        // moves from the scanned map to the connected map under the current target.
        stopServicesDiscoveredTimer();
        peripheral.setConnected(true);
        mScannedPeripherals.remove(peripheral.mDevice.getAddress()); // 接続済ペリフェラルをスキャン済ペリフェラルリストから消す
        mConnectedPeripherals.put(mTarget, peripheral);
        peripheral.mNumber = mTarget;
        mPhase = ConnectingPhase.none;
        mDelegate.didConnect(this, peripheral);
    }

    void didDisconnect(DranetecPeripheral peripheral) {
        // mNumber is null if discovery never finished. The identity check stops a peripheral that
        // was replaced under the same number from removing its successor.
        if (peripheral.mNumber != null && mConnectedPeripherals.get(peripheral.mNumber) == peripheral)
            mConnectedPeripherals.remove(peripheral.mNumber);
        // Clear and destroy.
        peripheral.closeGatt();
        peripheral.setConnected(false);
        // Failure is reported only for the device the timer gave up on, and only while the phase
        // is still fail; any other drop is reported as a plain disconnect.
        if (mPhase == ConnectingPhase.fail && mFailedDeviceId.equals(peripheral.deviceId())) {
            mPhase = ConnectingPhase.none;
            mDelegate.didFailToConnect(this, peripheral);
        }
        else {
            mDelegate.didDisconnect(this, peripheral);
        }
    }

    private void startServicesDiscoveredTimer(final DranetecPeripheral peripheral) {
        stopServicesDiscoveredTimer();
        // A daemon timer, so a pending timeout does not keep the JVM alive.
        mDiscoveredTimer = new Timer(true);
        mDiscoveredTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // If discovery succeeded (phase set to none) or the phase changed for another
                    // reason, the timeout does nothing.
                    if (mPhase != ConnectingPhase.discover) return;

                    if (!peripheral.isServicesDiscovered()) {
                        // fail and the device id are stored before disconnecting, so didDisconnect
                        // finds them when the link drops.
                        mPhase = ConnectingPhase.fail;
                        mFailedDeviceId = peripheral.deviceId();
                        peripheral.disconnectGatt();
                    }
                    stopServicesDiscoveredTimer();
                }
            }, servicesDiscoveredTimeOut);
    }

    /**
     * Safe to call repeatedly; a null timer means nothing is pending.
     */
    private void stopServicesDiscoveredTimer() {
        if (mDiscoveredTimer != null) {
            mDiscoveredTimer.cancel();
            mDiscoveredTimer = null;
        }
    }

}
