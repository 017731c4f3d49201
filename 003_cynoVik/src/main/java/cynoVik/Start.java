/*
 * Service entry points that move documents from files or the pipeline into processing classes or
 * storeTransaction. BatchProcess and IDocProcess scan the ToProcess directory from the INI file
 * and parse each XML file into an IData document. They then pass it to a processing class, and
 * they delete or archive only the files that succeeded, so failed files stay for a later run.
 * SapInbound parses XML taken from the pipeline and sends it through Inbound.InboundProcedure.
 * ReceiveFromMaximo repackages an ER document for brineTro.receive:storeTransaction. These two
 * report their outcome by appending STATUS, errorCode and result to the pipeline, while the
 * directory scans only log.
 */
package cynoVik;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.Values;

import ini.CIni;

import java.io.File;

public final class Start{

	/**
	 * Relative path, resolved against the server's working directory, with the pipeline's
	 * configFileName appended. Example: configFileName x.ini gives
	 * packages/mroMxSapR3LINK/config/x.ini where the separator is /.
	 */
	private static String configFilePath = "packages"+File.separator+"mroMxSapR3LINK"+File.separator+"config"+File.separator;
	
	/**
	 * Runs every file that Utils.GetXMLFiles lists in the ToProcess directory through
	 * Batch.BatchProcedure. An exception, including one raised while handling a single file, is
	 * logged and ends the run, so the files after it are left untouched until the next run.
	 */
	public static final void BatchProcess (IData pipeline)
	throws ServiceException
	{
		String proName = null;
		int logFlag=0;
		try{
			IDataCursor cursor = pipeline.getCursor();
			cursor.first("configFileName");
            String pathCF = configFilePath + (String)cursor.getValue();
			cursor.first("processName");
			// processName labels every log entry and console message written by this run.
			proName = (String)cursor.getValue();
			cursor.destroy();
			
			CIni ini = new CIni(pathCF);
			String directory = ini.getSection("ToProcess").getValue("Path");
			
			if (directory == null) {
				System.out.println(proName + ": Error : Problem in getting process path");
				LogHandler.writeLog(null, "There may be Problem in getting process path", null, true, proName, false);
				return;
			}
		
			String[] XFiles 		= Utils.GetXMLFiles(directory, pathCF, proName);
						
			if (XFiles == null) {
				System.out.println(proName + ": Error : Path not exist  --> " +directory);
				LogHandler.writeLog(null, "Error : Path not exist -->" +directory, null, true, proName, false);
				return;
			}
			
			
			// An empty directory returns before anything is written through LogHandler, so an idle
			// run leaves no log output from this method.
			if (XFiles.length < 1) return;
			
			String logIt = ini.getSection("ToProcess").getValue("Log");
			
			if (logIt.startsWith("Y") || logIt.startsWith("y")) {
				logFlag = 1;
				LogHandler.writeLog(null, null, null, false, proName, true);
			}
			
			int dotIndex;
			int procResult_true = 0;
			int procResult_false = 0;
			
			for (int a=0;a<XFiles.length;a++){
				dotIndex = XFiles[a].indexOf(".");
				// The document name is the file name up to its first dot, e.g. order12.xml gives
				// order12; it labels that file's log and error entries.
				String xmlDoc = XFiles[a].substring(0, dotIndex);
				if (logFlag != 0) LogHandler.writeLog(null, "Data: "+xmlDoc, null, false, proName, false);
				
				//	Transform an XML document to an IData object
				String XMLData = Utils.GetXMLString(XFiles[a], directory, proName);
				boolean rawMode = true;
				// rawMode true is passed only on this batch path; IDocProcess calls the
				// two-argument form.
				IData inData = Utils.XML2IData(XMLData, proName, rawMode);
				
				boolean procResult = Batch.BatchProcedure(inData, pathCF, xmlDoc, proName);
				
				// Only files that processed successfully are deleted; failed ones remain and are
				// picked up again by the next run.
				if (procResult){
					Utils.DeleteXMLFile(XFiles[a], directory, proName);
					procResult_true++;
				}
				
				if (!procResult)
					procResult_false++;
							
			}
			
			// True plus Failed equals Total only when the loop finished; an exception skips this
			// summary entirely.
			if (logFlag != 0){
				LogHandler.writeLog(null, "###############", null, false, proName, false);
				LogHandler.writeLog(null, "#  Total objects: "+XFiles.length, null, false, proName, false);
				LogHandler.writeLog(null, "#  True: "+procResult_true, null, false, proName, false);
				LogHandler.writeLog(null, "#  Failed: "+procResult_false, null, false, proName, false);
				LogHandler.writeLog(null, "###############\r\n", null, false, proName, false);
			}
			
			
		}
		catch(Exception e){
			String errMsg = proName + ": Error Occured in method 'Start.BatchProcess' :" + e.toString();
			Debug.log(4, errMsg);
			LogHandler.writeLog(null, errMsg, e, true, proName, false);
		}
	}
	
	/**
	 * Works like BatchProcess, but chooses the processing class for each file from the IDoc type
	 * that Utils.GetIDocType reports. It can also archive successful files instead of deleting
	 * them.
	 */
	public static final void IDocProcess (IData pipeline)
	 throws ServiceException
	{
		String proName = null;
		boolean logFlag = false;
		
		try{
			IDataCursor cursor = pipeline.getCursor();
			cursor.first("configFileName");
            String pathCF = configFilePath + (String)cursor.getValue();
						
			cursor.first("processName");
			proName = (String)cursor.getValue();
						
			cursor.destroy();
            
			CIni ini = new CIni(pathCF);
			String directory = ini.getSection("ToProcess").getValue("Path");
			
			if (directory == null) {
				System.out.println(proName + ": Error : Problem in getting Process Path from config file");
				LogHandler.writeLog(null, "There may be Problem in getting Process Path from config file", null, true, proName, false);
				return;
			}
		
			String[] XFiles 		= Utils.GetXMLFiles(directory, pathCF, proName);
						
			if (XFiles == null) {
				System.out.println(proName + ": Error : Path not exist  --> " +directory);
				LogHandler.writeLog(null, "Error Occured in method 'IDocProcess' : Path not exist -->" +directory, null, true, proName, false);
				return;
			}
			
			if (XFiles.length < 1) return;
			
			String logIt = ini.getSection("ToProcess").getValue("Log");
			
			if (logIt.startsWith("Y") || logIt.startsWith("y")) {
				logFlag = true;
				LogHandler.writeLog(null, null, null, false, proName, true);
			}
			
			int dotIndex;
			int procResult_true = 0;
			int procResult_false = 0;
			
			for (int a=0;a<XFiles.length;a++){
				dotIndex = XFiles[a].indexOf(".");
				String xmlDoc = XFiles[a].substring(0, dotIndex);
				if (logFlag) LogHandler.writeLog(null, "Data: "+xmlDoc, null, false, proName, false);
				
				/*	Transform an XML document to an IData object	*/
				String XMLData = Utils.GetXMLString(XFiles[a], directory, proName);
				IData inData = Utils.XML2IData(XMLData, proName);
				
				// Types 1, 2 and 3 select material, purchasing and goods-movement processing; any
				// other value is treated as unknown.
				int iDocType = Utils.GetIDocType(inData, pathCF, logFlag, proName);
				
				boolean procResult = true;
				
				// An unknown type is logged and counted under Failed, so the file stays in the
				// directory.
				switch(iDocType){
					default: String errMsg = proName + ": Unknown IDocType";
							procResult = false;
							Debug.log(4,errMsg);
						    LogHandler.writeLog(xmlDoc, errMsg, null, true, proName, false);
						break;
					case 1: procResult = Material.MaterialProcedure(inData, pathCF, xmlDoc, proName);
						break;
					case 2: procResult = Purchasing.PurchasingProcedure(inData, pathCF, xmlDoc, proName);
						break;
					case 3: procResult = GoodsMovement.GoodsMovementProcedure(inData, pathCF, xmlDoc, proName);
						break;				
				}
				
				if (procResult){
					System.out.println("#*#* File: "+XFiles[a]);
					// Archiving is chosen when the Archive entry of the Archive section starts
					// with Y or y. Files then go to that section's Path; otherwise they are
					// deleted.
					if (ini.getSection("Archive").getValue("Archive").startsWith("Y") || ini.getSection("Archive").getValue("Archive").startsWith("y")){
						Utils.ArchiveXMLFile(XFiles[a], directory, ini.getSection("Archive").getValue("Path"), proName);
						}else{
							Utils.DeleteXMLFile(XFiles[a], directory, proName);
						}
						
					procResult_true++;
				}
				
				if (!procResult)
					procResult_false++;
			}
			
			if (logFlag){
				LogHandler.writeLog(null, "###############", null, false, proName, false);
				LogHandler.writeLog(null, "#  Total objects: "+XFiles.length, null, false, proName, false);
				LogHandler.writeLog(null, "#  True: "+procResult_true, null, false, proName, false);
				LogHandler.writeLog(null, "#  Failed: "+procResult_false, null, false, proName, false);
				LogHandler.writeLog(null, "###############\r\n", null, false, proName, false);
			}
			
			
		}
		catch(Exception e){
			String errMsg = proName + ": Error Occured in method 'Start.IDocProcess' :" +e.toString();
			Debug.log(4, errMsg);
			LogHandler.writeLog(null, errMsg, e, true, proName, false);
		}
			
	}
	
	
	/**
	 * Handles one document pushed in the pipeline rather than read from a directory. After the
	 * cursor is created, both success and any exception inside the try block append STATUS,
	 * errorCode and result to the same pipeline. SUCCESS and OK are appended only when
	 * Inbound.InboundProcedure returned true.
	 */
	public static final void SapInbound (IData inData)
      throws ServiceException
	{
		String proName = null;
		
		IDataCursor ico = inData.getCursor();
		int logFlag = 0;
		String errMsg = "";
		boolean procResult = true;
		
		try{
			ico.first("configFileName");
            String pathCF = configFilePath + (String)ico.getValue();
						
			ico.first("processName");
			proName = (String)ico.getValue();
			
            ico.first("UTRANSTYPE");
			// UTRANSTYPE names the config section from which InboundProcedure reads the ABAP,
			// structure and table names.
			String procType = (String)ico.getValue();
			
			ico.first("SENDER");
			String iSender = (String)ico.getValue();
			
			ico.first("TRANSID");
			// TRANSID serves as the document name in log and error entries for this call.
			String xmlDoc = (String)ico.getValue();
			
			ico.first("VERSION");
			String iVersion = (String)ico.getValue();
			
			ico.first("DESTINATION");
			String iDestination = (String)ico.getValue();
			
			ico.first("xmldata");
			String xmlData = (String)ico.getValue();
			
			CIni ini = new CIni(pathCF);
			
			String logIt = ini.getSection("ToProcess").getValue("Log");
			if (logIt.startsWith("Y") || logIt.startsWith("y")) {
				logFlag = 1;
				LogHandler.writeLog(null, null, null, false, proName, true);
				LogHandler.writeLog(null, "# Data to SAP:", null, false, proName, false);
				LogHandler.writeLog(null, "\t--> Version: "+iVersion, null, false, proName, false);
				LogHandler.writeLog(null, "\t--> Sender: "+iSender, null, false, proName, false);
				LogHandler.writeLog(null, "\t--> Destination: "+iDestination, null, false, proName, false);
				LogHandler.writeLog(null, "\t--> TransID: "+xmlDoc, null, false, proName, false);
				LogHandler.writeLog(null, "\r\n\t--> Processing identifier: "+procType, null, false, proName, false);
			}
			
			// Wrap the received XML string so it can be parsed into an IData document
			Values v = new Values();
			v.put("xmlValue", xmlData);
			IData inRest = Utils.XML2IData(v, proName);
			   
			if(!Inbound.InboundProcedure(inRest, pathCF, xmlDoc, procType, proName))
			   procResult = false;
			
			// Moving to the last entry makes insertAfter append the status keys at the end of the
			// pipeline, not after xmldata where the cursor stood.
			ico.last();
			if (procResult){
				ico.insertAfter("STATUS", "SUCCESS");
				ico.insertAfter("errorCode", "OK");
				// result carries the same code as errorCode, wrapped in a small XML document.
				ico.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>OK</errorCode>");
			}else{
				ico.insertAfter("STATUS", "FAIL");
				ico.insertAfter("errorCode", "FAIL - see the "+proName+"-error-logfile");
				ico.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - see the "+proName+"-error-logfile</errorCode>");
			}
		
			if (logFlag != 0) LogHandler.writeLog(null, "\r\n", null, false, proName, false);
			
		}
		catch(Exception e){
			// proName is still null here if the failure happened before processName was read, and
			// the message then begins with null.
			errMsg = proName + ": Error Occured in method 'Start.SapInbound' :" + e.toString();
			ico.last();
			ico.insertAfter("STATUS", "FAIL");
			ico.insertAfter("errorCode", "FAIL - "+errMsg);
			ico.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - "+errMsg+"</errorCode>");
		
			Debug.log(4, errMsg);
			LogHandler.writeLog(null, errMsg, e, true, proName, false);
		}
		
		
		// Placed after the try/catch so the cursor is released on both the normal and the
		// exception path.
		ico.destroy();
		
	} 
	
	/**
	 * Takes mxdata/ER from the pipeline and passes its ControlArea and DataArea to
	 * brineTro.receive:storeTransaction. The STATUS set by that service is then reported back
	 * in the pipeline.
	 */
	public static final void ReceiveFromMaximo (IData inData)
      throws ServiceException
   {
		// Fixed process name for messages and the log, since this entry point reads no config
		// file.
		String proName = "ReceiveFromMaximo";
		String xmlDoc = null;
		
		IDataCursor cur = inData.getCursor();
		
		
		
		try
		{
			// On this early return the cursor is destroyed here, because the return skips the
			// destroy at the end of the method.
			if (!cur.first("mxdata"))
			{
			    cur.last();
			    cur.insertAfter("STATUS", "FAIL");
		        cur.insertAfter("errorCode", "FAIL - no mxdata");
		        cur.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - no mxdata</errorCode>");
				cur.destroy();
				return;
			}
			
			cur.first("mxdata");
			IDataCursor data = ((IData)cur.getValue()).getCursor();
			// mxdata is removed from the pipeline after its cursor is taken, so the input document
			// does not come back with the status keys.
			cur.delete();
			
			if (data.first("ER"))
			{
				 IDataCursor er = ((IData)data.getValue()).getCursor();
				 data.destroy();
				 er.first("ControlArea");
				 IData controlArea = (IData)er.getValue();
				 
				 IDataCursor cursor = controlArea.getCursor();
				 cursor.first("UTRANSTYPE");
				 String procType = (String)cursor.getValue();
				 
				cursor.first("TRANSID");
				xmlDoc = (String)cursor.getValue();
				
				cursor.first("DESTINATION");
				String destination = (String)cursor.getValue();
				 
				cursor.destroy();

				// The transaction name always starts with the destination and "|", as
				// storeTransaction requires. DESTINATION D1 with TRANSID 0042 gives D1|0042, while a
				// TRANSID of D1|0042 stays as is. A missing TRANSID or DESTINATION throws and ends in
				// the catch.
				if (!xmlDoc.startsWith(destination+"|")) xmlDoc=destination+"|"+xmlDoc;
				
				 er.first("DataArea");
				 IData dataArea = (IData)er.getValue();
				 er.destroy();
			
				
				IData transdata = IDataFactory.create();
				IDataCursor transCursor = transdata.getCursor();
				// The nesting is mrodata holding transname and transdata, and transdata holding
				// controlarea, xmldata (the DataArea) and dest.
				transCursor.insertAfter("controlarea", controlArea);
				transCursor.insertAfter("xmldata", dataArea);
				transCursor.insertAfter("dest", destination);
				transCursor.destroy();
				
				IData inDocument = IDataFactory.create();
				IDataCursor insertCursor = inDocument.getCursor();
				insertCursor.insertAfter("transname", xmlDoc);
				insertCursor.insertAfter("transdata", transdata);
				insertCursor.destroy();
				
				IData mrodata = IDataFactory.create();
				IDataCursor MroDataCursor = mrodata.getCursor();
				MroDataCursor.insertAfter("mrodata", inDocument);
				// STATUS is read afterwards from the same mrodata document that was passed in; the
				// return value of Service.doInvoke is not used.
				Service.doInvoke("brineTro.receive", "storeTransaction", mrodata);
				
				MroDataCursor.first("STATUS");
				String status = (String)MroDataCursor.getValue();
				MroDataCursor.destroy();
				
				cur.last();
				cur.insertAfter("STATUS", status);
				
				// Any STATUS other than FAIL is reported with errorCode OK.
				if (status.equals("FAIL")){
					cur.insertAfter("errorCode", "FAIL - see the "+proName+"-error-logfile");
					cur.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - see the "+proName+"-error-logfile</errorCode>");
				}else{
					cur.insertAfter("errorCode", "OK");
					cur.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>OK</errorCode>");
				}
			}
			else
			{
			    data.destroy();
			    cur.last();
			    cur.insertAfter("STATUS", "FAIL");
		        cur.insertAfter("errorCode", "FAIL - no ER");
		        cur.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - no ER</errorCode>");
			}
			
		}
		catch(Exception e)
		{
			String errMsg = "ReceiveFromMaximo: Error Occured in method 'Start.ReceiveFromMaximo' :" + e.toString();
			
			cur.last();
			cur.insertAfter("STATUS", "FAIL");
			cur.insertAfter("errorCode", "FAIL - Error Occured in method 'Start.ReceiveFromMaximo' :" + e.toString());
			cur.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - "+errMsg+"</errorCode>");
		
			Debug.log(4, errMsg);
		    // The log gets a fixed message plus the exception, while the pipeline gets the
		    // exception text itself.
		    LogHandler.writeLog(null, "There may be Problem in method ReceiveFromMaximo", e, true, "ReceiveFromMaximo", false);
		}
		
		cur.destroy();
	}

}
