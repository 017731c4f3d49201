// Stand-in for the integration server's data API: a position in an IData. A new cursor stands before the
// first entry; a failed first(key) leaves it on no entry. Cursors on one IData see each other's changes.
package com.wm.data;

public interface IDataCursor {

	boolean first();

	boolean first(String key);

	boolean last();

	boolean next();

	boolean previous();

	boolean hasMoreData();

	String getKey();

	Object getValue();

	void setValue(Object value);

	void insertAfter(String key, Object value);

	void insertBefore(String key, Object value);

	boolean delete();

	void destroy();
}
