// Stand-in for the integration server's base exception.
package com.wm.app.b2b.server;

public class ServerException extends Exception {

	public ServerException(String message) {
		super(message);
	}
}
