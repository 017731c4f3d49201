// Stand-in for the asset-management server's set of business objects: the rows of a table (of the
// server's H2 database) that the where clause selects, read when first needed and again after setWhere or
// reset. A related set adds the keys of its owner object to the where clause. Changed, added and deleted
// objects are written when the set is saved (or the transaction that it joined), together with the sets
// related to its objects; the database commits each write.
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import psdi.app.inventory.MatRecTransSetRemote;
import psdi.app.invoice.Invoice;
import psdi.app.invoice.InvoiceLine;
import psdi.app.invoice.InvoiceLineSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public class MboSet implements MboSetRemote, MboAccessInterface, InvoiceLineSetRemote, MatRecTransSetRemote {

	/** Relationships: owner table.related table, and the key attributes that the two share. */
	private static final Map<String, String[]> RELATIONSHIPS = new HashMap<String, String[]>();
	static {
		// Only these owner.relationship pairs exist in this stub, each joined on equal key
		// attributes, and any other name throws norelationship; the real server reads its
		// relationships, with their where clauses, from its data dictionary.
		RELATIONSHIPS.put("ITEM.INVENTORY", new String[] {"ITEMNUM"});
		RELATIONSHIPS.put("PO.POLINE", new String[] {"PONUM"});
		RELATIONSHIPS.put("INVOICE.INVOICELINE", new String[] {"INVOICENUM"});
		RELATIONSHIPS.put("INVOICELINE.INVOICETRANS", new String[] {"INVOICENUM", "INVOICELINENUM"});
		RELATIONSHIPS.put("INVOICETRANS.INVOICELINE", new String[] {"INVOICENUM", "INVOICELINENUM"});
		RELATIONSHIPS.put("INVOICELINE.INVOICE", new String[] {"INVOICENUM"});
	}

	private final String name;
	private final UserInfo userInfo;
	private final Mbo owner;
	private final String[] keys;
	private String where = "";
	private List<Mbo> rows;
	private int current = -1;
	private final List<Mbo> touched = new ArrayList<Mbo>();
	private final List<MboSet> children = new ArrayList<MboSet>();
	private MXTransaction transaction;

	public MboSet(String name, UserInfo userInfo) {
		this(name, userInfo, null, new String[0]);
	}

	private MboSet(String name, UserInfo userInfo, Mbo owner, String[] keys) {
		this.name = name;
		this.userInfo = userInfo;
		this.owner = owner;
		this.keys = keys;
	}

	MboSet related(Mbo mbo, String relationship) throws MXException {
		String[] shared = RELATIONSHIPS.get(name + "." + relationship);
		if (shared == null) {
			throw new MXException("system", "norelationship", new String[] {name + "." + relationship}, null);
		}
		MboSet set = new MboSet(relationship, userInfo, mbo, shared);
		children.add(set);
		return set;
	}

	void touched(Mbo mbo) {
		if (!touched.contains(mbo)) {
			touched.add(mbo);
		}
	}

	private Mbo create(Long rowid) {
		Mbo mbo = name.equals("INVOICE") ? new Invoice() : name.equals("INVOICELINE") ? new InvoiceLine() : new Mbo();
		mbo.set = this;
		mbo.rowid = rowid;
		return mbo;
	}

	private List<Mbo> rows() throws MXException {
		if (rows == null) {
			String condition = "";
			for (String key : keys) {
				condition += (condition.isEmpty() ? "" : " and ") + key + " = ?";
			}
			if (!where.trim().isEmpty()) {
				condition = condition.isEmpty() ? where : "(" + condition + ") and (" + where + ")";
			}
			String sql = "select _rowid_, * from " + name + (condition.isEmpty() ? "" : " where " + condition) + " order by _rowid_";
			List<Mbo> read = new ArrayList<Mbo>();
			try (PreparedStatement st = MXServer.getMXServer().getConnection().prepareStatement(sql)) {
				for (int i = 0; i < keys.length; i++) {
					st.setObject(i + 1, owner.get(keys[i]));
				}
				ResultSet rs = st.executeQuery();
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Mbo mbo = create(rs.getLong(1));
					for (int i = 2; i <= meta.getColumnCount(); i++) {
						mbo.values.put(meta.getColumnLabel(i), rs.getObject(i));
					}
					read.add(mbo);
				}
			} catch (SQLException e) {
				throw new MXException("system", "database", new String[] {e.getMessage()}, e);
			}
			rows = read;
			current = -1;
		}
		return rows;
	}

	public void setWhere(String where) {
		this.where = where == null ? "" : where;
		rows = null;
	}

	public void reset() {
		rows = null;
	}

	public MboRemote moveFirst() throws MXException {
		return moveTo(0);
	}

	public MboRemote moveNext() throws MXException {
		return moveTo(current + 1);
	}

	public MboRemote moveTo(int row) throws MXException {
		rows();
		current = row;
		return getMbo();
	}

	public boolean isEmpty() throws MXException {
		return rows().isEmpty();
	}

	public int count() throws MXException {
		return rows().size();
	}

	public MboRemote getMbo() throws MXException {
		return getMbo(current);
	}

	public Mbo getMbo(int row) throws MXException {
		return row >= 0 && row < rows().size() ? rows().get(row) : null;
	}

	/** A new object, current from now on, with the keys of the owner of a related set. */
	public MboRemote add() throws MXException {
		Mbo mbo = create(null);
		for (String key : keys) {
			mbo.values.put(key, owner.get(key));
		}
		rows().add(mbo);
		current = rows.size() - 1;
		touched(mbo);
		return mbo;
	}

	public void deleteAll() throws MXException {
		for (Mbo mbo : rows()) {
			mbo.delete();
		}
	}

	public void close() {
		rows = null;
	}

	public void save() throws MXException {
		try {
			for (Mbo mbo : touched) {
				write(mbo);
			}
		} catch (SQLException e) {
			throw new MXException("system", "database", new String[] {e.getMessage()}, e);
		}
		touched.clear();
		for (MboSet set : children) {
			set.save();
		}
	}

	private void write(Mbo mbo) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		boolean insert = mbo.rowid == null;
		String sql;
		if (mbo.toBeDeleted) {
			if (mbo.rowid == null) {
				return;
			}
			sql = "delete from " + name + " where _rowid_ = ?";
		} else if (insert) {
			String columns = "", marks = "";
			for (Map.Entry<String, Object> value : mbo.values.entrySet()) {
				columns += (columns.isEmpty() ? "" : ", ") + value.getKey();
				marks += (marks.isEmpty() ? "" : ", ") + "?";
				params.add(value.getValue());
			}
			sql = "insert into " + name + " (" + columns + ") values (" + marks + ")";
		} else {
			String columns = "";
			for (String column : mbo.changed) {
				columns += (columns.isEmpty() ? "" : ", ") + column + " = ?";
				params.add(mbo.values.get(column));
			}
			if (columns.isEmpty()) {
				return;
			}
			sql = "update " + name + " set " + columns + " where _rowid_ = ?";
		}
		try (PreparedStatement st = MXServer.getMXServer().getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				Object param = params.get(i);
				st.setObject(i + 1, "".equals(param) ? null : param);
			}
			if (!insert) {
				st.setLong(params.size() + 1, mbo.rowid);
			}
			st.executeUpdate();
		}
		if (insert) {
			try (PreparedStatement st = MXServer.getMXServer().getConnection().prepareStatement("select max(_rowid_) from " + name)) {
				ResultSet rs = st.executeQuery();
				rs.next();
				mbo.rowid = rs.getLong(1);
			}
		}
		mbo.changed.clear();
	}

	public void commit() {
	}

	public void setMXTransaction(MXTransaction transaction) {
		this.transaction = transaction;
		transaction.add(this);
	}

	public MXTransaction getMXTransaction() {
		if (transaction == null) {
			setMXTransaction(new MXTransaction());
		}
		return transaction;
	}

	public String getString(String attribute) throws MXException {
		return getMbo(current).getString(attribute);
	}

	public void setValue(String attribute, String value) throws MXException {
		getMbo(current).setValue(attribute, value);
	}

	/**
	 * This stub ignores the access flags, so NOACCESSCHECK changes nothing here, while the real
	 * server applies its access checks unless a flag such as NOACCESSCHECK turns them off.
	 */
	public void setValue(String attribute, String value, long accessFlags) throws MXException {
		getMbo(current).setValue(attribute, value);
	}
}
