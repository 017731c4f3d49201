// Stand-in for the integration server's Values: the one document class of this stand-in. It is an IData
// (an ordered list of entries that may repeat a key) with map-like access by the first entry of a key.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import java.util.ArrayList;
import java.util.List;

public class Values implements IData {

	private final List<String> keys = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public Values() {
	}

	public IDataCursor getCursor() {
		return new Cursor();
	}

	public IData getIData() {
		return this;
	}

	public int size() {
		return keys.size();
	}

	public String keyAt(int i) {
		return keys.get(i);
	}

	public Object valueAt(int i) {
		return values.get(i);
	}

	/** Appends an entry, even when the key is already there. */
	public void add(String key, Object value) {
		keys.add(key);
		values.add(value);
	}

	/** Sets the first entry of the key, or appends one. */
	public void put(String key, Object value) {
		int i = keys.indexOf(key);
		if (i < 0) {
			add(key, value);
		} else {
			values.set(i, value);
		}
	}

	public void setValue(String key, Object value) {
		put(key, value);
	}

	public Object get(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}

	public Object remove(String key) {
		int i = keys.indexOf(key);
		if (i < 0) {
			return null;
		}
		keys.remove(i);
		return values.remove(i);
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null || value instanceof String ? (String) value : value.toString();
	}

	public Values getValues(String key) {
		return (Values) get(key);
	}

	/** The entry as an array of documents; a single document is an array of one. */
	public Values[] getValuesArray(String key) {
		Object value = get(key);
		if (value == null || value instanceof Values[]) {
			return (Values[]) value;
		}
		if (value instanceof Values) {
			return new Values[] {(Values) value};
		}
		Object[] array = (Object[]) value;
		Values[] result = new Values[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = (Values) array[i];
		}
		return result;
	}

	public String toString() {
		StringBuilder text = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			Object value = values.get(i);
			text.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=')
				.append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
		}
		return text.append('}').toString();
	}

	private class Cursor implements IDataCursor {

		private int pos = -1;

		private boolean at(int i) {
			pos = i;
			return i >= 0 && i < keys.size();
		}

		public boolean first() {
			return at(keys.isEmpty() ? -1 : 0);
		}

		public boolean first(String key) {
			return at(keys.indexOf(key));
		}

		public boolean last() {
			return at(keys.size() - 1);
		}

		public boolean next() {
			if (pos + 1 >= keys.size()) {
				return false;
			}
			return at(pos + 1);
		}

		public boolean previous() {
			return at(pos < 0 ? -1 : pos - 1);
		}

		public boolean hasMoreData() {
			return pos + 1 < keys.size();
		}

		public String getKey() {
			return pos >= 0 && pos < keys.size() ? keys.get(pos) : null;
		}

		public Object getValue() {
			return pos >= 0 && pos < keys.size() ? values.get(pos) : null;
		}

		public void setValue(Object value) {
			if (pos >= 0 && pos < keys.size()) {
				values.set(pos, value);
			}
		}

		public void insertAfter(String key, Object value) {
			pos = Math.min(pos + 1, keys.size());
			keys.add(pos, key);
			values.add(pos, value);
		}

		public void insertBefore(String key, Object value) {
			pos = Math.max(0, Math.min(pos, keys.size()));
			keys.add(pos, key);
			values.add(pos, value);
		}

		/** Removes the current entry; the cursor then stands on the entry that followed it. */
		public boolean delete() {
			if (pos < 0 || pos >= keys.size()) {
				return false;
			}
			keys.remove(pos);
			values.remove(pos);
			return true;
		}

		public void destroy() {
		}
	}
}
