package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Static class containing utility methods for socket operations.
 */
public final class SocketTimeouts {

	private SocketTimeouts() {
	}

	public static Socket connectWithTimeout(SocketFactoryApi sf, String host, int port, InetAddress localHost, int localPort, int timeout)
			throws IOException, UnknownHostException, RebelConnectException {
		ConnectTaskBase reader = new ConnectTask(sf, host, port, localHost, localPort);
		try {
			// A timeout becomes RebelConnectException; the connect's own IOException is reported
			// through failure and checked afterwards.
			TaskRunner.runWithTimeout(reader, timeout);
		} catch (TaskTimeoutException e) {
			throw new RebelConnectException("The host did not accept the connection within timeout of " + timeout + " ms");
		}
		Socket socket = reader.getSocket();
		// A failure recorded by the task is rethrown instead of returning the socket, even though
		// the socket was already read.
		if (reader.failure != null) {
			throw reader.failure;
		}
		return socket;
	}

}
