// Stand-in for the integration server's data API: creates empty documents.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {

	public static IData create() {
		return new Values();
	}
}
