// Stand-in for the integration server's XML document coder; the code only creates one.
package com.wm.util.coder;

public class XMLCoder {

	public XMLCoder(boolean flag) {
	}
}
