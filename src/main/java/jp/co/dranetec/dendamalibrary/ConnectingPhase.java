package jp.co.dranetec.dendamalibrary;

/**
 * Steps of scanning and connecting tracked by DranetecManager.
 */
public enum ConnectingPhase {
    none,
    scan,
    connect,
    connecting,
    discover,
    fail,
}
