// Stand-in for the asset-management server's business object: a row of its set's table, with the values
// read and the attributes changed since. Related sets (ITEM.INVENTORY, PO.POLINE, ...) hold the rows that
// share the key attributes of the relationship with this object.
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import psdi.util.MXException;

public class Mbo implements MboRemote {

	MboSet set;
	Long rowid;
	boolean toBeDeleted;
	final Map<String, Object> values = new LinkedHashMap<String, Object>();
	final Set<String> changed = new LinkedHashSet<String>();
	private final Map<String, MboSet> related = new HashMap<String, MboSet>();

	Object get(String attribute) {
		return values.get(attribute.toUpperCase());
	}

	/** A null attribute reads as "", a whole number without decimals. */
	public String getString(String attribute) {
		Object value = get(attribute);
		if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
			return Long.toString(((Double) value).longValue());
		}
		return value == null ? "" : value.toString();
	}

	public double getDouble(String attribute) {
		Object value = get(attribute);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return value == null || value.toString().isEmpty() ? 0 : Double.parseDouble(value.toString());
	}

	public int getInt(String attribute) {
		return (int) getDouble(attribute);
	}

	public boolean isNull(String attribute) {
		return getString(attribute).isEmpty();
	}

	public void setValue(String attribute, String value) {
		set(attribute, value);
	}

	public void setValue(String attribute, String value, long accessFlags) {
		set(attribute, value);
	}

	public void setValue(String attribute, double value) {
		set(attribute, value);
	}

	public void setValue(String attribute, double value, long accessFlags) {
		set(attribute, value);
	}

	private void set(String attribute, Object value) {
		values.put(attribute.toUpperCase(), value);
		changed.add(attribute.toUpperCase());
		set.touched(this);
	}

	public MboSetRemote getMboSet(String relationship) throws MXException {
		String name = relationship.toUpperCase();
		MboSet result = related.get(name);
		if (result == null) {
			result = set.related(this, name);
			related.put(name, result);
		}
		return result;
	}

	/** Marks the object; the row goes when its set is saved. */
	public void delete() {
		toBeDeleted = true;
		set.touched(this);
	}

	public MboSetRemote getThisMboSet() {
		return set;
	}
}
