package cynoVik;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.Table;
import com.wm.util.Values;

import ini.CIni;

public class Inbound
{
	/**
	 * Builds an inbound table from the pipeline and sends it through the RFC named in the config
	 * section called procType. Being static and synchronized, calls from all threads run one at a
	 * time. Returns false when a config value is missing, a lookup fails or the connection check
	 * fails; the RFC's return type is not inspected here.
	 */
	public static synchronized boolean InboundProcedure(IData pipeline, CIni iniFile, String xmlDoc, String procType, String processName)
	{
		boolean log = false;
		try
		{
			String value = iniFile.getSection("ToProcess").getValue("Log");
			if(value.startsWith("Y") || value.startsWith("y"))
				log = true;
			String server = iniFile.getSection("SAPServer").getValue("Name");
			String abap = iniFile.getSection(procType).getValue("Abap");
			String structure = iniFile.getSection(procType).getValue("Structure");
			String table = iniFile.getSection(procType).getValue("Table");
			// All four values are needed for the metadata lookup and the RFC call, so any null
			// stops before SAP is contacted.
			if(server == null || abap == null || structure == null || table == null )
			{
	 			System.out.println(processName + ": Error Occured in method 'InboundProcedure' : Problem in getting values from config-file");
				LogHandler.writeLog(xmlDoc, "There may be Problem in getting values from config-file", null, true, processName,false);
				return false;
			}			
			if(log)
			{
				LogHandler.writeLog(null, "	--> ABAP: " + abap, null, false, processName,false);
				LogHandler.writeLog(null, "	--> Structure: " + structure, null, false, processName,false);
				LogHandler.writeLog(null, "	--> Table: " + table, null, false, processName,false);
			}
			// The order of rows in the META table becomes the column order of the table built
			// below.
			String[] FieldNames = GetFieldNames(iniFile, xmlDoc, structure, processName);
			if(FieldNames == null)
			{
	 			System.out.println(processName + ": Error Occured in method 'InboundProcedure' : There may be Problem in getting FieldNames from META table for " + table);
				LogHandler.writeLog(xmlDoc, "There may be Problem in getting FieldNames from META table for " + table, null, true, processName,false);
				return false;
			}			
			IData InboundData = CreateInboundTable(pipeline, FieldNames, table, log, processName);
			if(InboundData == null)
			{
	 			System.out.println(processName + ": Error Occured in method 'InboundProcedure' : There may be Problem in creating Inbound table: " + table);
				LogHandler.writeLog(xmlDoc, "There may be Problem in creating Inbound table: " + table, null, true, processName,false);
				return false;
			}
			IData returnData = BapiCall.InvokeOutboundRFC(InboundData, abap, server, processName);
			if(!Utils.CheckSAPConnect(returnData)) return false;
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'Inbound.InboundProcedure' :" + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(xmlDoc, mess, e, true, processName,false);
			return false;
		}		
		return true;
	}
	/**
	 * Asks SAP for the fields of structure tableName through the TABLEINFO RFC, passing it under the
	 * key named by TABLEINFO/Table. Returns the names in META_TAB row order, or null when the
	 * connection check or return-type check fails or anything throws.
	 */
	public static String[] GetFieldNames(CIni iniFile, String xmlDoc, String tableName, String processName)
	{
		try
		{
			String server = iniFile.getSection("SAPServer").getValue("Name");
			String abap = iniFile.getSection("TABLEINFO").getValue("Abap");
			String tabname = iniFile.getSection("TABLEINFO").getValue("Table");
			IData input = IDataFactory.create();
			IDataCursor cursor = input.getCursor();
			cursor.insertAfter(tabname , tableName);
			cursor.destroy();
			IData returnData = BapiCall.InvokeOutboundRFC(input, abap, server, processName);
			if(!Utils.CheckSAPConnect(returnData)) return null;
			if(Utils.CheckReturnType(returnData))
			{
				cursor = returnData.getCursor();
				cursor.first("META_TAB");
				Table metaTab = (Table)cursor.getValue();
				cursor.destroy();
				String[] FieldNames = new String[metaTab.getRowCount()];
				for(int i = 0; i < metaTab.getRowCount(); i ++)
				{
					Values row = metaTab.getRow(i);	
					FieldNames[i] = row.getString("FIELDNAME");
					LogHandler.writeLog(null, "		-->" + FieldNames[i], null, false, processName,false);
				}
				return FieldNames;
			}
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'Inbound.GetFieldNames' :" + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(xmlDoc, mess, e, true, processName,false);
			return null;
		}
		return null;
	}
	/**
	 * Builds an IData holding one table, keyed by tableName, from the pipeline entries. Each entry must
	 * be an IData whose keys are matched to FieldNames exactly. Keys not in FieldNames are ignored
	 * and missing fields stay null. A non-IData entry or a non-String value throws, and the method
	 * then returns null.
	 */
	public static IData CreateInboundTable(IData pipeline, String[] FieldNames, String tableName, boolean log, String processName)
	{
		Table tab = new Table(FieldNames);
		try
		{
			IDataCursor cursor = pipeline.getCursor();
			IDataCursor rowCursor;
			// number of pipeline entries minus one
			int rowCount = -1;
			while(cursor.hasMoreData())
			{
				cursor.next();
				rowCount++;
			}
			String[] row;
			// A single entry becomes the only row. With no entries rowCount stays -1, the loop
			// below runs zero times and the table is empty.
			if(rowCount == 0)
			{
				row = new String[FieldNames.length];
				cursor.first();
				rowCursor = ((IData)cursor.getValue()).getCursor();
				while(rowCursor.hasMoreData())
				{
					rowCursor.next();
					for(int j = 0; j < FieldNames.length; j++)
					{
						if(rowCursor.getKey().equals(FieldNames[j]))
						{
							row[j] = (String)rowCursor.getValue();
							LogHandler.writeLog(null, "			-->" + row[j], null, false, processName,false);
						}
					}
				}
				rowCursor.destroy();
				tab.addRow(row);
			}
			else
			{
				// The first entry serves as defaults for every later entry. For example, entries
				// E0, E1 and E2 give rowCount 2 and rows E0+E1 and E0+E2, with the values of E1 or
				// E2 winning.
				for(int i = 0; i < rowCount; i++)
				{
					// fields of the first entry, overwritten by those of entry i + 1
					row = new String[FieldNames.length];
					cursor.first();
					rowCursor = ((IData)cursor.getValue()).getCursor();
					while(rowCursor.hasMoreData())
					{
						rowCursor.next();
						for(int j = 0; j < FieldNames.length; j++)
						{
							if(rowCursor.getKey().equals(FieldNames[j]))
							{
								row[j] = (String)rowCursor.getValue();
							}
						}
					}
					rowCursor.destroy();
					// first() left the cursor on entry 0, so i + 1 steps land on entry i + 1.
					for(int k = 0; k < (i + 1); k++)
					cursor.next();
					rowCursor = ((IData)cursor.getValue()).getCursor();
					while(rowCursor.hasMoreData())
					{
						rowCursor.next();
						for(int j = 0; j < FieldNames.length; j++)
						{
							if(rowCursor.getKey().equals(FieldNames[j]))
							{
								row[j] = (String)rowCursor.getValue();
							}
						}
					}
					rowCursor.destroy();
					tab.addRow(row);
				}			
			}
			if(log) LogHandler.writeLog(null, "	--> Rows added to internal table: " + tab.getRowCount(), null, false, processName,false);
			IData input = IDataFactory.create();
			IDataCursor inCursor = input.getCursor();
			inCursor.insertAfter(tableName, tab);
			inCursor.destroy();
			cursor.destroy();
			return input;
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'Inbound.CreateInboundTable' :" + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(null, mess, e, true, processName,false);
		}
		return null;
	}
}
