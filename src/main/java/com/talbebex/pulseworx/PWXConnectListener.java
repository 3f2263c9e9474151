package com.talbebex.pulseworx;

/**
 * Listener Interface to handle PWX Gateway connect events.
 *
 */

public interface PWXConnectListener {
    /**
     * Listener statuses, separate from PWXClient.ConnectStatus.
     */
    enum ConnectStatus {
        CONNECT_OK,         // connect successfully completed
        CONNECT_FAILED,     // connect failed
        DISCONNECTED,       // client disconnected
        NO_SERVER,          // client didn't recognize PWX Gateway
        NO_NETWORK          // client didn't see wifi network
    }

    void PWXServerStatus(ConnectStatus status);
}
