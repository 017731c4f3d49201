// Stand-in for the integration server's coder helpers: reads a stream to its end.
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;

public class Coder {

	public static byte[] readFully(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
