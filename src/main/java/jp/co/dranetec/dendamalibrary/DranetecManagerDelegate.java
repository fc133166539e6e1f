package jp.co.dranetec.dendamalibrary;

/**
 * Callbacks from DranetecManager; they may come on Bluetooth or timer threads, not the UI thread.
 */
public interface DranetecManagerDelegate {
    public void didDiscover(DranetecManager manager, DranetecPeripheral peripheral);
    public void didConnect(DranetecManager manager, DranetecPeripheral peripheral);
    public void didFailToConnect(DranetecManager manager, DranetecPeripheral peripheral);
    public void didDisconnect(DranetecManager manager, DranetecPeripheral peripheral);
    public void didUpdateState(DranetecManager manager);
}
