package com.ellefen.util;

import javax.net.ssl.SSLSocket;

/**
 * Lets a caller of UtilSocketCreator.getSSLSocket change a new SSL socket after it is created and
 * before the handshake, for example to set its SSL parameters.
 */
public interface UtilSSLSocketModifier {

	/**
	 * Called once for each SSL socket, before the client mode, protocols and cipher suites from the
	 * connect options are set.
	 */
	void modify(SSLSocket socket);
}
