// Stand-in for the integration server's client-side exception, which the exits' mappers throw.
package com.wm.app.b2b.client;

public class ServiceException extends Exception {

	public ServiceException(String message) {
		super(message);
	}
}
