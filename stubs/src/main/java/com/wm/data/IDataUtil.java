// Stand-in for the integration server's data API: helpers over cursors and documents.
package com.wm.data;

import com.wm.util.Values;

public class IDataUtil {

	public static IData getIData(IDataCursor cursor) {
		Object value = cursor.getValue();
		return value instanceof IData ? (IData) value : null;
	}

	public static String getString(IDataCursor cursor) {
		Object value = cursor.getValue();
		return value instanceof String ? (String) value : null;
	}

	/** A shallow copy: the entries are new, their values are shared. */
	public static IData clone(IData data) {
		Values copy = new Values();
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			copy.add(cursor.getKey(), cursor.getValue());
		}
		return copy;
	}

	/** Deep comparison in which the order of the keys does not count. */
	public static boolean equals(IData a, IData b) {
		if (a == null || b == null) {
			return a == b;
		}
		Values va = (Values) a, vb = (Values) b;
		if (va.size() != vb.size()) {
			return false;
		}
		boolean[] used = new boolean[vb.size()];
		for (int i = 0; i < va.size(); i++) {
			int j = 0;
			while (j < vb.size() && (used[j] || !va.keyAt(i).equals(vb.keyAt(j)) || !same(va.valueAt(i), vb.valueAt(j)))) {
				j++;
			}
			if (j == vb.size()) {
				return false;
			}
			used[j] = true;
		}
		return true;
	}

	private static boolean same(Object x, Object y) {
		if (x instanceof IData && y instanceof IData) {
			return equals((IData) x, (IData) y);
		}
		if (x instanceof Object[] && y instanceof Object[]) {
			Object[] ax = (Object[]) x, ay = (Object[]) y;
			if (ax.length != ay.length) {
				return false;
			}
			for (int i = 0; i < ax.length; i++) {
				if (!same(ax[i], ay[i])) {
					return false;
				}
			}
			return true;
		}
		return x == null ? y == null : x.equals(y);
	}
}
