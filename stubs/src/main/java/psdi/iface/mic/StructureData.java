// Stand-in for the asset-management server's message structure: a message {ROOT: {CONTROLAREA, DATAAREA:
// {HEADER, <LEVEL>: [records]}}} with a current record (at first the header) that the *CurrentData
// methods read and write. Values are kept as strings (dates as jmig strings); a value that is null or ""
// counts as null. Without override, setCurrentData keeps a value that the record already has.
package psdi.iface.mic;

import com.wm.util.Values;
import java.util.Date;
import psdi.util.MXException;

public class StructureData {

	private final Values data;
	private Values current;
	private boolean override;

	public StructureData(Values data, boolean override) {
		this.data = data;
		this.override = override;
		Values area = dataArea();
		current = area == null ? null : area.getValues("HEADER");
	}

	private Values root() {
		return data.size() > 0 && data.valueAt(0) instanceof Values ? (Values) data.valueAt(0) : null;
	}

	private Values dataArea() {
		return root() == null ? null : root().getValues("DATAAREA");
	}

	public Values getData() {
		return data;
	}

	public Values getStructure() {
		return data;
	}

	public Values getControlArea() {
		return root().getValues("CONTROLAREA");
	}

	public void setOverride(boolean override) {
		this.override = override;
	}

	public void setMicData(Values record) {
		current = record;
	}

	public Values getCurrentData() {
		return current;
	}

	public String getCurrentData(String name) {
		return current.getString(name);
	}

	public boolean isCurrentDataNull(String name) {
		String value = current.getString(name);
		return value == null || value.isEmpty();
	}

	public double getCurrentDataAsDouble(String name) throws MXException {
		return isCurrentDataNull(name) ? 0 : number(name);
	}

	public Date getCurrentDataAsDate(String name) throws MXException {
		return isCurrentDataNull(name) ? null : MicUtil.jmigStringToDateTime(getCurrentData(name));
	}

	public int getCurrentDataAsInt(String name) throws MXException {
		return (int) getCurrentDataAsDouble(name);
	}

	private double number(String name) throws MXException {
		try {
			return Double.parseDouble(getCurrentData(name).trim());
		} catch (NumberFormatException e) {
			throw new MXException("system", "invalidnumber", new String[] {name, getCurrentData(name)}, e);
		}
	}

	public void setCurrentData(String name, String value) {
		if (override || isCurrentDataNull(name)) {
			current.put(name, value);
		}
	}

	public void setCurrentData(String name, int value) {
		setCurrentData(name, Integer.toString(value));
	}

	public void setCurrentData(String name, double value) {
		setCurrentData(name, Double.toString(value));
	}

	public void setCurrentData(String name, Date value) {
		setCurrentData(name, MicUtil.dateToJmigString(value));
	}

	public void setCurrentDataNull(String name) {
		current.put(name, null);
	}

	public Values[] getLevelData(String level) {
		return dataArea().getValuesArray(level);
	}

	public Values[] getLevelData(String parentLevel, int parent, String level) {
		return getLevelData(parentLevel)[parent].getValuesArray(level);
	}
}
