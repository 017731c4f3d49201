package valdeVio;

import com.sap.mw.jco.JCO;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import cynoVik.LogHandler;

/**
 * Turns RFC_READ_TABLE results into IData with one entry per row.
 */
public class SAPUtils {

	// splits the rows of table_data into fields described by table_structure;
	// with active_filter set only rows with ACTIVE = "Y" are returned
	public static synchronized IData formatTableData(JCO.Table table_data, JCO.Table table_structure, boolean active_filter) throws ServiceException {
		// Stays null until a row passes the filter, so input whose rows are all filtered out
		// returns null.
		IData result = null;
		// create an array (size = number of entries) to store the datas
		String[] entrys = new String[table_data.getNumRows()];

		// The first pass copies each DATA row into entrys. Each row has to hold one field, because
		// the inner loop overwrites and keeps only a row's last field.
		if (table_data.getNumRows() > 0) {
			int table_data_entry_number = 0;
			do {
				// create a FieldIterator for the parameter p_table_data
				JCO.FieldIterator fi_rows = table_data.fields();

				while (fi_rows.hasMoreElements()) {
					// add values to the array
					entrys[table_data_entry_number] = fi_rows.nextField().getString();
				}
				table_data_entry_number++;
			} while (table_data.nextRow());

			int rowIndex = 0;
			do {

				// set the cursor of the parameter p_table_structure to position 0
				table_structure.setRow(0);
				// Reset per row, so one row's ACTIVE value never carries over to the next.
				boolean active = false;
				int rows = table_structure.getNumRows();
				if (rows > 0) {
					IData rowData = IDataFactory.create();
					do {
						JCO.FieldIterator fi_structure = table_structure.fields();
						// extract data from structure-definition
						String key = fi_structure.nextField().getString();
						// skip the PCKSIZ field
						if (!key.equals("PCKSIZ")) {
							// FIELDS rows are read by position as name, offset and length, and the
							// value is substring(offset, offset + length): offset 10 and length 5
							// give characters 10 to 14. SAP leaves out a row's trailing blanks, so
							// the row is padded with blanks and a shorter row gives blank values.
							String offset = fi_structure.nextField().getString();
							String length = fi_structure.nextField().getString();
							String value = (entrys[rowIndex] + " ".repeat(Integer.parseInt(offset) + Integer.parseInt(length))).substring(Integer.parseInt(offset), (Integer.parseInt(offset) + Integer.parseInt(length)));
							IDataCursor rowDataCursor = rowData.getCursor();
							rowDataCursor.last();
							rowDataCursor.insertAfter(key, value);

							// The slice must equal "Y" exactly, so a blank-padded ACTIVE value
							// does not count as active.
							if (key.equals("ACTIVE") && value.equals("Y")) {
								active = true;
							}
						}
					} while (table_structure.nextRow());
					// Inside the do-while, continue jumps to the ++ condition, so the filtered row
					// is skipped and the next one processed.
					if (active_filter && !active) {
						continue;
					}
					if (result == null) {
						result = IDataFactory.create();
					}
					IDataCursor resultCursor = result.getCursor();
					resultCursor.last();
					// Keys use the row position, so filtered rows leave gaps, e.g. data0 and data2
					// when row 1 is inactive.
					resultCursor.insertAfter("data" + Integer.toString(rowIndex), rowData);
				} else {
					String logMessage = "CommonError: Error Occured in method 'valdeVio.SAPUtils.formatTableData' : No data found";
					Debug.log(4, logMessage);
					LogHandler.writeLog(null, logMessage, null, true, "CommonError", false);
					// An empty FIELDS table returns null even when DATA has rows.
					return null;
				}
			} while (++rowIndex < entrys.length);
		} else {
			String logMessage = "CommonError: Error Occured in method 'valdeVio.SAPUtils.formatTableData' : No entries found";
			Debug.log(4, logMessage);
			LogHandler.writeLog(null, logMessage, null, true, "CommonError", false);
			return null;
		}
		return result;
	}

}
