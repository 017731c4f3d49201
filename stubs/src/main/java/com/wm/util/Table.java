// Stand-in for the integration server's Table: rows of values under named columns.
package com.wm.util;

import java.util.ArrayList;
import java.util.List;

public class Table {

	private final String[] columns;
	private final List<Object[]> rows = new ArrayList<Object[]>();

	public Table(String[] columns) {
		this.columns = columns;
	}

	public void addRow(Object[] row) {
		rows.add(row);
	}

	public int getRowCount() {
		return rows.size();
	}

	/** The row as a document keyed by the column names. */
	public Values getRow(int index) {
		Object[] row = rows.get(index);
		Values values = new Values();
		for (int i = 0; i < columns.length; i++) {
			values.put(columns[i], i < row.length ? row[i] : null);
		}
		return values;
	}
}
