/*
 * Callback that listeners implement to be told the gateway connection state.
 */
package com.talbebex.pulseworx;

public interface PWXConnectListener {
	enum ConnectStatus {
		CONNECT_OK, CONNECT_FAILED, DISCONNECTED, NO_SERVER, NO_NETWORK
	};
	void PWXServerStatus(ConnectStatus status);
}
