/*
 * Receives a DranetecPeripheral's results: reads, LED writes, notification changes, sensor samples
 * and trick judgments. They are invoked from inside its GATT callbacks, and each passes the sender
 * so one delegate can serve several devices.
 */
package jp.co.dranetec.dendamalibrary;

public interface DranetecPeripheralDelegate {
    void didReadFirmwareRevision(DranetecPeripheral sender, byte major, byte minor, boolean success);

    void didUpdateSensorNotificationState(DranetecPeripheral sender, boolean success);

    void didUpdateSensorValue(DranetecPeripheral sender, SensorData data);

    void didUpdateBatteryNotificationState(DranetecPeripheral sender, boolean success);

    void didUpdateBatteryValue(DranetecPeripheral sender, byte data, boolean success);

    void didWriteLED(DranetecPeripheral sender, boolean success);

    void didJudgeTrick(DranetecPeripheral sender, TrickResult result);
}
