/*
 * Sends one inbound document to SAP as a table, through an RFC call chosen from an INI config
 * file. InboundProcedure reads the server name and the ABAP, structure and table names from the
 * procType section. It asks GetFieldNames for the structure's column names, has CreateInboundTable
 * turn the document into rows with those columns, and passes the result to
 * BapiCall.InvokeOutboundRFC. The helpers signal failure by returning null, and InboundProcedure
 * logs that against xmlDoc and returns false. Each method catches its own exceptions and handles
 * them the same way.
 */
package cynoVik;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.Table;

import ini.CIni;

public class Inbound{

/**
 * Static synchronized, so concurrent InboundProcedure calls run one after another, each making its
 * metadata RFC and its data RFC before the next starts. Returns true only when every step
 * succeeded and Utils.CheckSAPConnect accepted the final RFC result.
 */
public static synchronized boolean InboundProcedure (IData inData, String pathCF,
		String xmlDoc, String procType, String processName)
		{
		boolean logFlag = false;
		try
		{
			CIni ini = new CIni(pathCF);
			String logIt = ini.getSection("ToProcess").getValue("Log");
			// Detailed logging is on only when the Log value begins with Y or y; any other value
			// leaves it off.
			if (logIt.startsWith("Y") || logIt.startsWith("y")) logFlag = true;
			
			String bapiPath = ini.getSection("SAPServer").getValue("Name");
			// procType names the config section, so each processing identifier maps to its own
			// ABAP, structure and table.
			String bapiName = ini.getSection(procType).getValue("Abap");
			String bapiTBName = ini.getSection(procType).getValue("Structure");
			String bapiTable = ini.getSection(procType).getValue("Table");
			
			// All four values must be present; a missing one stops processing before any RFC call
			// is made.
			if (bapiPath == null || bapiName == null || bapiTBName == null || bapiTable == null) {
				System.out.println(processName + ": Error Occured in method 'InboundProcedure' : " +
							"Problem in getting values from config-file");
				LogHandler.writeLog(xmlDoc, "There may be Problem in getting values from config-file", null, true, processName, false);
				return false;
			}
			
			if (logFlag) {
				LogHandler.writeLog(null, "\t--> ABAP: "+bapiName, null, false, processName, false);
				LogHandler.writeLog(null, "\t--> Structure: "+bapiTBName, null, false, processName, false);
				LogHandler.writeLog(null, "\t--> Table: "+bapiTable, null, false, processName, false);
			}
			
			// Column names are looked up by structure name, while the finished rows are stored
			// under the table name.
			String[] names = GetFieldNames(pathCF, xmlDoc, bapiTBName, processName);
			if (names == null) {
				System.out.println(processName + ": Error Occured in method 'InboundProcedure' : " +
								"There may be Problem in getting FieldNames from META table for "+bapiTable);
				LogHandler.writeLog(xmlDoc, "There may be Problem in getting FieldNames from META table for "+bapiTable, null, true, processName, false);
				return false;
			}
			
			IData tableOut = CreateInboundTable(inData, names, bapiTable, logFlag, processName);
			if (tableOut == null) {
				System.out.println(processName + ": Error Occured in method 'InboundProcedure' : " +
									"There may be Problem in creating Inbound table: "+bapiTable);
				LogHandler.writeLog(xmlDoc, "There may be Problem in creating Inbound table: "+bapiTable, null, true, processName, false);
				return false;
			}
			
			// Only the connection check decides success here; the content of the RFC result is not
			// inspected further.
			if (!Utils.CheckSAPConnect(BapiCall.InvokeOutboundRFC(tableOut, bapiName, bapiPath, processName)))
					return false;
			
			return true;
		}
		catch(Exception e)
		{
			String errMsg = processName + ": Error Occured in method 'Inbound.InboundProcedure' :" + e.toString();
			Debug.log(4, errMsg);
			LogHandler.writeLog(xmlDoc, errMsg, e, true, processName, false);
			return false;
		}
	}
    
    /**
     * Looks up the columns of tableName by calling the ABAP from the TABLEINFO section, passing
     * tableName under the key named by that section's Table entry. Returns the FIELDNAME of each
     * META_TAB row in row order, or an empty array when META_TAB has no rows. Returns null on a
     * failed connection, a rejected return check or an exception.
     */
    public static String[] GetFieldNames (String pathCF, String xmlDoc, String tableName, String processName)
	{
		try
		{
			CIni ini = new CIni(pathCF);
			String bapiPath = ini.getSection("SAPServer").getValue("Name");
			String bapiName = ini.getSection("TABLEINFO").getValue("Abap");
			String bapiId = ini.getSection("TABLEINFO").getValue("Table");
			
			IData tbNames = IDataFactory.create();
			IDataCursor cursor = tbNames.getCursor();
				cursor.insertAfter(bapiId, tableName);
				cursor.destroy();
			
			IData tableOut = BapiCall.InvokeOutboundRFC(tbNames, bapiName, bapiPath, processName);
			
			if (!Utils.CheckSAPConnect(tableOut))
				return null;
			
			// When Utils.CheckReturnType rejects the result, META_TAB is never read and the method
			// returns null.
			if (Utils.CheckReturnType(tableOut)){
				cursor = tableOut.getCursor();
				cursor.first("META_TAB");
				Table metaTab = (Table) cursor.getValue();
				cursor.destroy();
				
				String[] fieldNames = new String[metaTab.getRowCount()];
				for (int i=0; i<metaTab.getRowCount();i++)
				{
					fieldNames[i] = metaTab.getRow(i).getString("FIELDNAME");
					// Each field name is logged whatever the Log setting is.
					LogHandler.writeLog(null, "\t\t-->" + fieldNames[i], null, false, processName, false);
				}
				
				return fieldNames;
			}
			
			return null;
		}
		catch(Exception e)
		{
			String errMsg = processName + ": Error Occured in method 'Inbound.GetFieldNames' :" + e.toString();
			Debug.log(4, errMsg);
			LogHandler.writeLog(xmlDoc, errMsg, e, true, processName, false);
			return null;
		}
	}
	
	/**
	 * Builds a table with fNames as columns from the entries of inData, each entry a document of
	 * key-value pairs. A key that matches no column is ignored, and a column with no matching key
	 * stays null. A value that is not a String makes the cast throw, and the method then returns
	 * null.
	 */
	public static IData CreateInboundTable (IData inData, String[] fNames, String tableName, boolean logFlag, String processName)
	{
		Table iTable = new Table(fNames);
		try
		{
			int rowCount = -1;
			IDataCursor inTable = inData.getCursor();
			// Counts the entries. rowCount ends at count minus one, so 0 means exactly one entry and
			// -1 means an empty document, which adds no rows.
			while(inTable.hasMoreData())
			{
				inTable.next();
				rowCount++;
			}
			
			// A single entry becomes one row by itself, with no header merge.
			if (rowCount == 0){
				String[] fields = new String[fNames.length];
				inTable.first();
				IData structure = (IData) inTable.getValue();
				IDataCursor struc = structure.getCursor();
				
				while (struc.hasMoreData())
				{
					struc.next();
					for (int i=0; i<fNames.length; i++)
					if (struc.getKey().equals(fNames[i]))
					{
						fields[i] = (String)struc.getValue();
						// Matched values are logged even when logFlag is false.
						LogHandler.writeLog(null, "\t\t\t-->" + fields[i], null, false, processName, false);
					}
				}
				struc.destroy();
					
				iTable.addRow(fields);
				
			}
			else{
				String[] fields;
				
				// Each row merges the first entry with entry j+1, and the later entry wins on
				// shared keys. Example: entries header, item1, item2 give rowCount 2 and two rows,
				// header+item1 and header+item2.
				for (int j=0; j<rowCount; j++)
				{
					fields = new String[fNames.length];
					// Rewinding to the first entry and then stepping j+1 times reaches entry j+1,
					// so the header is reread for every row. For j=1, first() stands on entry 0
					// and two next() calls reach entry 2.
					inTable.first();
					IDataCursor val = ((IData)inTable.getValue()).getCursor();
					while (val.hasMoreData())
					{
						val.next();
						for (int i=0; i<fNames.length; i++)
						if (val.getKey().equals(fNames[i]))
							fields[i] = (String)val.getValue();
					}
					val.destroy();
				
					for (int w=0; w<(j+1); w++)
						inTable.next();
							
					val = ((IData)inTable.getValue()).getCursor();
					while (val.hasMoreData())
					{
						val.next();
						for (int i=0; i<fNames.length; i++)
							if (val.getKey().equals(fNames[i]))
								fields[i] = (String)val.getValue();
					}
					val.destroy();
					iTable.addRow(fields);
				}
			}
			
			
			
			if (logFlag) LogHandler.writeLog(null, "\t--> Rows added to internal table: "+iTable.getRowCount(), null, false, processName, false);
			
			// The table is stored under tableName, which InboundProcedure fills from its Table
			// entry.
			IData tableOut = IDataFactory.create();
			IDataCursor outTable = tableOut.getCursor();
			outTable.insertAfter(tableName, iTable);
			outTable.destroy();
			inTable.destroy();
								
			return tableOut;
		}
		catch(Exception e)
		{
			String errMsg =  processName + ": Error Occured in method 'Inbound.CreateInboundTable' :" + e.toString();
			Debug.log(4, errMsg);
			LogHandler.writeLog(null, errMsg, e, true, processName, false);
			return null;
		}
	}	
}
