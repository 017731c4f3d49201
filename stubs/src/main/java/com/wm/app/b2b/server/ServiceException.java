// Stand-in for the integration server's exception that a service throws.
package com.wm.app.b2b.server;

public class ServiceException extends ServerException {

	public ServiceException(String message) {
		super(message);
	}
}
