// Stand-in for the integration server's debug log: writes to the server's standard output.
package com.wm.util;

public class Debug {

	public static void log(int level, String message) {
		System.out.println("[" + level + "] " + message);
	}
}
