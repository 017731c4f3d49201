package cynoVik;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.Table;
import com.wm.util.Values;

import java.util.ArrayList;

/**
 * Calls SAP function modules (RFC) through a JCo client pool.
 */
public class BapiCall
{
	/**
	 * Calls functionName through the client pool sapServerName. Each String entry of params
	 * becomes the import parameter of its key, a Table entry fills the table of its key. The
	 * answer holds serverConnect ("false" when SAP cannot be reached, then nothing else), the
	 * export values (RETURN and other structures as Values) and each table as a Table of Values
	 * rows. A call that SAP refuses is answered with RETURN TYPE "E" and the reason as MESSAGE.
	 */
	public static IData InvokeOutboundRFC(IData params, String functionName, String sapServerName, String processName)
	{
		IData result = IDataFactory.create();
		IDataCursor resultCursor = result.getCursor();
		JCO.Client client = null;
		try
		{
			client = JCO.getClient(sapServerName);
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'BapiCall.InvokeOutboundRFC' : SAP server " + sapServerName + " cannot be reached: " + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(null, mess, e, true, processName, false);
			resultCursor.insertAfter("serverConnect", "false");
			resultCursor.destroy();
			return result;
		}
		resultCursor.insertAfter("serverConnect", "true");
		try
		{
			IFunctionTemplate template = JCO.createRepository("BapiCall", sapServerName).getFunctionTemplate(functionName);
			if(template == null)
				throw new Exception("Function module " + functionName + " is not known in SAP");
			JCO.Function function = new JCO.Function(template);
			IDataCursor cursor = params.getCursor();
			while(cursor.hasMoreData())
			{
				cursor.next();
				if(cursor.getValue() instanceof Table)
				{
					Table table = (Table)cursor.getValue();
					JCO.Table rows = function.getTableParameterList().getTable(cursor.getKey());
					for(int i = 0; i < table.getRowCount(); i++)
					{
						rows.appendRow();
						IDataCursor rowCursor = table.getRow(i).getCursor();
						while(rowCursor.hasMoreData())
						{
							rowCursor.next();
							rows.setValue((String)rowCursor.getValue(), rowCursor.getKey());
						}
						rowCursor.destroy();
					}
				}
				else
					function.getImportParameterList().setValue((String)cursor.getValue(), cursor.getKey());
			}
			cursor.destroy();
			client.execute(function);
			Copy(function.getExportParameterList(), resultCursor);
			Copy(function.getTableParameterList(), resultCursor);
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'BapiCall.InvokeOutboundRFC' : " + functionName + ": " + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(null, mess, e, true, processName, false);
			Values returnValues = new Values();
			returnValues.put("TYPE", "E");
			returnValues.put("MESSAGE", e.toString());
			resultCursor.insertAfter("RETURN", returnValues);
		}
		finally
		{
			JCO.releaseClient(client);
		}
		resultCursor.destroy();
		return result;
	}

	/**
	 * Adds the fields of the record's current row: a value as String, a structure as Values, a
	 * table as Table.
	 */
	private static void Copy(JCO.Record record, IDataCursor target)
	{
		for(int i = 0; i < record.getFieldCount(); i++)
		{
			Object value = record.getValue(i);
			if(value instanceof JCO.Table)
			{
				JCO.Table rows = (JCO.Table)value;
				ArrayList columns = new ArrayList();
				Values[] lines = new Values[rows.getNumRows()];
				for(int r = 0; r < lines.length; r++)
				{
					rows.setRow(r);
					lines[r] = new Values();
					Copy(rows, lines[r].getCursor());
					IDataCursor lineCursor = lines[r].getCursor();
					while(lineCursor.next())
						if(!columns.contains(lineCursor.getKey())) columns.add(lineCursor.getKey());
					lineCursor.destroy();
				}
				Table table = new Table((String[])columns.toArray(new String[columns.size()]));
				for(int r = 0; r < lines.length; r++)
				{
					Object[] line = new Object[columns.size()];
					for(int c = 0; c < line.length; c++)
						line[c] = lines[r].get((String)columns.get(c));
					table.addRow(line);
				}
				value = table;
			}
			else if(value instanceof JCO.Record)
			{
				Values structure = new Values();
				Copy((JCO.Record)value, structure.getCursor());
				value = structure;
			}
			target.insertAfter(record.getName(i), value);
		}
	}
}
