// Stand-in for the SAP Java connector's (JCo 2) main class and its nested types: client pools, clients,
// repositories, functions with import, export and table parameter lists, records, tables, fields,
// metadata and RFC servers. The SAP system behind it is the stand-in of class Sap (files in a folder).
package com.sap.mw.jco;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import org.w3c.dom.Element;

public class JCO {

	private static final Map<String, Properties> pools = new HashMap<String, Properties>();
	private static final List<ServerExceptionListener> listeners = new CopyOnWriteArrayList<ServerExceptionListener>();

	public static synchronized void addClientPool(String name, int maxConnections, Properties properties) {
		if (pools.containsKey(name)) {
			throw new Exception("Client pool " + name + " already exists");
		}
		pools.put(name, properties);
	}

	/** Connects to the pool's SAP: a pool whose SAP cannot be reached throws. */
	public static synchronized Client getClient(String name) {
		Properties properties = pools.get(name);
		if (properties == null) {
			throw new Exception("No client pool " + name);
		}
		Sap.connect(properties.getProperty("jco.client.mshost", properties.getProperty("jco.client.ashost")));
		return new Client();
	}

	/** Gives a client back to its pool; the stand-in's clients hold no connection of their own. */
	public static void releaseClient(Client client) {
	}

	public static synchronized void removeClientPool(String name) {
		pools.remove(name);
	}

	public static IRepository createRepository(String name, String poolName) {
		return new Repository(poolName);
	}

	public static void addServerExceptionListener(ServerExceptionListener listener) {
		listeners.add(listener);
	}

	static void fireServerException(Server server, java.lang.Exception e) {
		for (ServerExceptionListener listener : listeners) {
			listener.serverExceptionOccurred(server, e);
		}
	}

	/** An error of the connector or of SAP. */
	public static class Exception extends RuntimeException {
		public Exception(String message) {
			super(message);
		}
	}

	public static class Client {
		/** SAP answers from its files and fills the function's parameter lists in place. */
		public void execute(Function function) {
			Sap.execute(function);
		}

		public Attributes getAttributes() {
			return new Attributes();
		}
	}

	public static class Attributes {
		/** The stand-in SAP keeps its data in UTF-8 files. */
		public String getOwnEncoding() {
			return "UTF-8";
		}
	}

	/** Function interfaces and structures cached by name; other functions are looked up in SAP through the pool. */
	static class Repository implements IRepository {
		final String poolName;
		final Map<String, MetaData> functions = new HashMap<String, MetaData>();
		final Map<String, MetaData> structures = new HashMap<String, MetaData>();

		Repository(String poolName) {
			this.poolName = poolName;
		}

		public IFunctionTemplate getFunctionTemplate(String name) {
			if (functions.containsKey(name)) {
				return functions.get(name);
			}
			synchronized (JCO.class) {
				return pools.containsKey(poolName) && Sap.function(name).isFile() ? new MetaData(name) : null;
			}
		}

		public void addFunctionInterfaceToCache(MetaData function) {
			functions.put(function.name, function);
		}

		public void addStructureDefinitionToCache(MetaData structure) {
			structures.put(structure.name, structure);
		}
	}

	/** The fields of a function or structure: name, type and, for tables, the structure of the rows. */
	public static class MetaData implements IFunctionTemplate {
		final String name;
		final List<String> names = new ArrayList<String>();
		final List<Integer> types = new ArrayList<Integer>();
		final List<String> structures = new ArrayList<String>();

		public MetaData(String name) {
			this.name = name;
		}

		public void addInfo(String name, int type, int length, int offset, int decimals) {
			addInfo(name, type, length, offset, decimals, 0, null);
		}

		public void addInfo(String name, int type, int length, int offset, int decimals, int flags, String structure) {
			names.add(name);
			types.add(type);
			structures.add(structure);
		}
	}

	public static class Function {
		final String name;
		final ParameterList imports = new ParameterList();
		final ParameterList tables = new ParameterList();
		ParameterList exports = new ParameterList();

		/** Parameters of type table (99) in the template are the function's tables. */
		public Function(IFunctionTemplate template) {
			MetaData metaData = (MetaData) template;
			name = metaData.name;
			for (int i = 0; i < metaData.names.size(); i++) {
				if (metaData.types.get(i) == 99) {
					tables.getTable(metaData.names.get(i));
				}
			}
		}

		public String getName() {
			return name;
		}

		public ParameterList getImportParameterList() {
			return imports;
		}

		public ParameterList getTableParameterList() {
			return tables;
		}

		public ParameterList getExportParameterList() {
			return exports;
		}

		public void setExportParameterList(ParameterList exports) {
			this.exports = exports;
		}

		/** Writes the function as <NAME><INPUT/><OUTPUT/><TABLES><TABLE><item>..</item></TABLE></TABLES></NAME>. */
		public void writeXML(String file) {
			Sap.write(Sap.toXML(this), file);
		}
	}

	/** One row of named fields; a Table has many rows and a current one. */
	public static class Record {
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		int row;

		Record() {
			rows.add(new LinkedHashMap<String, Object>());
		}

		Map<String, Object> current() {
			return rows.get(row);
		}

		public void setValue(String value, String field) {
			current().put(field, value);
		}

		/** A table parameter; one that is not there yet is added empty. */
		public Table getTable(String name) {
			Object table = current().get(name);
			if (!(table instanceof Table)) {
				table = new Table();
				current().put(name, table);
			}
			return (Table) table;
		}

		public FieldIterator fields() {
			return new FieldIterator(current().entrySet().iterator());
		}

		public int getFieldCount() {
			return current().size();
		}

		public String getName(int index) {
			return new ArrayList<String>(current().keySet()).get(index);
		}

		/** The field's value: a String, a Record (structure) or a Table. */
		public Object getValue(int index) {
			return new ArrayList<Object>(current().values()).get(index);
		}
	}

	public static class ParameterList extends Record {
		public ParameterList() {
		}

		public void appendValue(String name, int type, int length, int decimals, Object value) {
			current().put(name, value);
		}
	}

	public static class Table extends Record {
		/** The fields of the row structure; a new row holds them blank. */
		final List<String> columns = new ArrayList<String>();

		Table() {
			rows.clear();
		}

		public void appendRow() {
			Map<String, Object> fields = new LinkedHashMap<String, Object>();
			for (String column : columns) {
				fields.put(column, "");
			}
			rows.add(fields);
			row = rows.size() - 1;
		}

		public int getNumRows() {
			return rows.size();
		}

		public boolean nextRow() {
			if (row + 1 >= rows.size()) {
				return false;
			}
			row++;
			return true;
		}

		public void setRow(int row) {
			this.row = row;
		}
	}

	public static class FieldIterator {
		private final Iterator<Map.Entry<String, Object>> fields;

		FieldIterator(Iterator<Map.Entry<String, Object>> fields) {
			this.fields = fields;
		}

		public boolean hasMoreElements() {
			return fields.hasNext();
		}

		public Field nextField() {
			return new Field(fields.next().getValue());
		}
	}

	public static class Field {
		private final Object value;

		Field(Object value) {
			this.value = value;
		}

		public String getString() {
			return value == null ? "" : value.toString();
		}
	}

	public interface ServerExceptionListener {
		void serverExceptionOccurred(Server server, java.lang.Exception e);
	}

	/**
	 * An RFC server registered at the gateway under its program id (jco.server.progid). While started, its
	 * thread takes the calls that SAP sends to that program id (Sap.deliver) and runs handleRequest.
	 */
	public static class Server {
		private final Properties properties;
		final IRepository repository;
		private volatile Thread thread;

		public Server(Properties properties, IRepository repository) {
			this.properties = properties;
			this.repository = repository;
		}

		public Properties getProperties() {
			return properties;
		}

		/** Registers at the gateway: a gateway that cannot be reached throws. */
		public void start() {
			Sap.connect(properties.getProperty("jco.server.gwhost"));
			thread = new Thread(this::listen, "JCO.Server " + properties.getProperty("jco.server.progid"));
			thread.setDaemon(true);
			thread.start();
		}

		public void stop() {
			Thread running = thread;
			thread = null;
			if (running != null && running != Thread.currentThread()) {
				try {
					running.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		private void listen() {
			while (thread == Thread.currentThread()) {
				Sap.deliver(this);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/** Runs one call of SAP: the function named by the root, its interface from the repository. */
		protected void dispatch(Element call, File answer) throws java.lang.Exception {
			MetaData metaData = (MetaData) repository.getFunctionTemplate(call.getTagName());
			if (metaData == null) {
				throw new Exception("Function " + call.getTagName() + " is not in the server's repository");
			}
			Function function = new Function(metaData);
			for (int i = 0; i < metaData.names.size(); i++) {
				MetaData structure = ((Repository) repository).structures.get(metaData.structures.get(i));
				if (metaData.types.get(i) == 99 && structure != null) {
					function.tables.getTable(metaData.names.get(i)).columns.addAll(structure.names);
				}
			}
			Sap.load(function.imports, Sap.child(call, "INPUT"));
			Sap.loadTables(function.tables, Sap.child(call, "TABLES"));
			handleRequest(function);
			function.writeXML(answer.getPath());
		}

		protected void handleRequest(Function function) {
			throw new Exception("Function " + function.getName() + " is not handled by this server");
		}

		protected boolean onCheckTID(String tid) {
			return true;
		}

		protected void onConfirmTID(String tid) {
		}

		protected void onCommit(String tid) {
		}

		protected void onRollback(String tid) {
		}
	}
}
