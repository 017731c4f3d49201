// Stand-in for the integration server's built-in services of folder pub.storage: named key/value stores
// that outlive the server. Each store is kept in memory and written whole, after each change, to
// datastore/<storeName>.xml in the server's working directory (IDataXMLCoder format), from where it is
// read back on first use. Values are records; put and get hand over copies, as a store on disk does.
package pub;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class storage {

	private static final Map<String, Values> stores = new HashMap<String, Values>();

	public static synchronized void registerStore(IData pipeline) throws IOException {
		store((Values) pipeline);
	}

	public static synchronized void put(IData pipeline) throws IOException {
		Values in = (Values) pipeline;
		store(in).put(in.getString("key"), copy((IData) in.get("value")));
		save(in.getString("storeName"));
	}

	public static synchronized void get(IData pipeline) throws IOException {
		Values in = (Values) pipeline;
		in.put("value", copy((IData) store(in).get(in.getString("key"))));
	}

	public static synchronized void keys(IData pipeline) throws IOException {
		Values in = (Values) pipeline;
		Values store = store(in);
		String[] keys = new String[store.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = store.keyAt(i);
		}
		in.put("keys", keys);
	}

	public static synchronized void remove(IData pipeline) throws IOException {
		Values in = (Values) pipeline;
		boolean removed = store(in).remove(in.getString("key")) != null;
		save(in.getString("storeName"));
		in.put("result", String.valueOf(removed));
	}

	private static Values store(Values in) throws IOException {
		String name = in.getString("storeName");
		Values store = stores.get(name);
		if (store == null) {
			File file = file(name);
			store = file.isFile() ? (Values) new IDataXMLCoder().readFromFile(file) : new Values();
			stores.put(name, store);
		}
		return store;
	}

	private static void save(String name) throws IOException {
		File file = file(name);
		file.getParentFile().mkdirs();
		new IDataXMLCoder().writeToFile(file, stores.get(name));
	}

	private static File file(String name) {
		return new File("datastore", name + ".xml");
	}

	private static IData copy(IData value) throws IOException {
		if (value == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new IDataXMLCoder().encode(bytes, value);
		return new IDataXMLCoder().decode(new ByteArrayInputStream(bytes.toByteArray()));
	}
}
