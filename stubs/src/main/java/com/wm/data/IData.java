// Stand-in for the integration server's data API: a pipeline document, an ordered list of key/value
// entries that may repeat a key.
package com.wm.data;

public interface IData {

	IDataCursor getCursor();
}
