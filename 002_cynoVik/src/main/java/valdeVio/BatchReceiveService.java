/*
 * Starts and stops one SAP RFC server per section of BatchReceive.config. For each section, start
 * opens a client pool, reads the rows of the SAP table ZB2B_BATCHES to learn which function and
 * structure each batch uses, fetches each structure's field layout, and fills a server repository
 * with that metadata by hand. It then starts a BatchServer with the section's server settings and
 * that repository and records it in serverTable under the section name, and stop walks serverTable
 * and stops each recorded server. Progress and failures go to LogHandler under the process name
 * BatchReceive_<section>, and a failing section is logged and skipped while the others go on.
 */
package valdeVio;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import ini.CIni;

import java.io.File;
import java.util.Properties;

import cynoVik.LogHandler;

  public final class BatchReceiveService
  {
    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------
    private static IData serverTable = null;
    /**
     * Path relative to the server's working directory; each section name serves as the pool name,
     * the repository pool and the key in serverTable.
     */
    private static String receiveConfigFile = 	"packages".concat(File.separator).concat("mroMxSapR3LINK").concat(File.separator)
    												.concat("config").concat(File.separator).concat("BatchReceive.config");

    // -------------------------------------------------------------------------
    // Methods to start the server
    // -------------------------------------------------------------------------
    public static final void start( IData pipeline )
      throws ServiceException
    {
    	String[] lBatchNames = null;
    	
    	// If the section names cannot be read, nothing is started and the error is logged and
    	// mailed under CommonError.
    	try {
	    	CIni initFile =	new CIni(receiveConfigFile);
			lBatchNames = initFile.getSectionNames();
    	} catch (Exception e) {
    		String errMess = "CommonError: Error Occured in method 'valdeVio.BatchReceiveService.start': ".concat(e.toString());
    		Debug.log(4, errMess);
    		LogHandler.writeLog(null, errMess, e, true, "CommonError", false);
    		return;
    	}
    	
        for (int i = 0; i < lBatchNames.length; i++) {
        	
	        try
	        {
	        	// The file is read again for each section.
	        	CIni initFile =	new CIni(receiveConfigFile);
	        	// A header-only entry (null message, writeHeader true) writes just the time banner
	        	// before the section's name.
	        	LogHandler.writeLog(null, null, null, false, "BatchReceive_".concat(lBatchNames[i]), true);
	        	LogHandler.writeLog(null, "# ".concat(lBatchNames[i]), null, false, "BatchReceive_".concat(lBatchNames[i]), false);
	        	
	          // read the configuration ...
	          Properties serverParams = new Properties();
        	  // Client settings map the section's sap.client.* keys onto JCo jco.client.*
        	  // properties.
        	  Properties clientParams = new Properties();
        	  
	          //***************************************************************************/
	          //********************************** Client *********************************/
	          //***************************************************************************/
        	  
	          clientParams.put("jco.client.client", initFile.getSection(lBatchNames[i]).getValue("sap.client.client"));
	          clientParams.put("jco.client.user", initFile.getSection(lBatchNames[i]).getValue("sap.client.user.id"));
	          clientParams.put("jco.client.passwd", initFile.getSection(lBatchNames[i]).getValue("sap.client.user.password"));
	          clientParams.put("jco.client.lang", initFile.getSection(lBatchNames[i]).getValue("sap.client.language"));
	          
	          // Trace is on only when the value is exactly "1"; any other value gives "0".
	          if (initFile.getSection(lBatchNames[i]).getValue("sap.client.trace").equals("1")) {
	        	  clientParams.put("jco.client.trace", "1");
	          } else {
	        	  clientParams.put("jco.client.trace", "0");
	          }
	          
	          // With loadbalancing exactly "Yes" the client connects through the message server,
	          // system and group; any other value uses a fixed application host and system number.
	          if ((initFile.getSection(lBatchNames[i]).getValue("sap.client.loadbalancing")).equals("Yes")) {
	            	clientParams.put("jco.client.mshost", initFile.getSection(lBatchNames[i]).getValue("sap.client.lb.messageserver"));
	            	clientParams.put("jco.client.r3name", initFile.getSection(lBatchNames[i]).getValue("sap.client.lb.system"));
	            	clientParams.put("jco.client.group", initFile.getSection(lBatchNames[i]).getValue("sap.client.lb.group"));
	          } else {            
	          	clientParams.put("jco.client.ashost", initFile.getSection(lBatchNames[i]).getValue("sap.client.host"));
	          	clientParams.put("jco.client.sysnr", initFile.getSection(lBatchNames[i]).getValue("sap.client.sysnumber"));
	          }	          	          
	          JCO.addClientPool(lBatchNames[i], 5, clientParams); // add a client pool with five connections
	          
	          // The client comes from the pool just created and is used both to read the code page
	          // and to run the two RFC lookups below.
	          JCO.Client client = JCO.getClient(lBatchNames[i]);
	          String enc = client.getAttributes().getOwnEncoding();
	          
	          // If the connection reports no encoding, UTF-8 is passed on to the server instead.
	          if (enc==null || enc.equals("")) {
	        	  enc = "UTF-8";
	          }
	          String maxStartupDelay = null;
	          // The default of 600 is used only when reading the key throws; the value is passed
	          // on as text.
	          try {
	          	maxStartupDelay	=	initFile.getSection(lBatchNames[i]).getValue("sap.server.startup.maxdelay");
	          } catch (Exception e) {
	        	  maxStartupDelay = "600";
	          }
	          //***************************************************************************/
	          //********************************** Server *********************************/
	          //***************************************************************************/
	        
	          serverParams.put("jco.server.gwhost", initFile.getSection(lBatchNames[i]).getValue("sap.server.gateway.host"));
	          serverParams.put("jco.server.gwserv", initFile.getSection(lBatchNames[i]).getValue("sap.server.gateway.service"));
	          serverParams.put("jco.server.progid", initFile.getSection(lBatchNames[i]).getValue("sap.server.programm.id"));
	          serverParams.put("jco.server.max_startup_delay", maxStartupDelay);
	          serverParams.put("jco.server.unicode", "0");
	          // xml.path, batchVersion and enc are not JCo keys; they ride in the same Properties
	          // handed to BatchServer, with batchVersion holding the section name.
	          serverParams.put("xml.path", initFile.getSection(lBatchNames[i]).getValue("xml.path"));
	          serverParams.put("batchVersion", lBatchNames[i]);
	          serverParams.put("enc", enc);
	          
	          // The server trace follows the client's sap.client.trace key; there is no separate
	          // server key.
	          if (initFile.getSection(lBatchNames[i]).getValue("sap.client.trace").equals("1")) {
	        	  serverParams.put("jco.server.trace", "1");
	          } else {
	        	  serverParams.put("jco.server.trace", "0");
	          }
	          //***************************************************************************/
	          //***************************** Retrieve Metadata ***************************/
	          //***************************************************************************/
	          
			  IRepository r3Repository = JCO.createRepository("clientRepository", lBatchNames[i]);	          
			  // Both repositories use this section's pool: the client one supplies function
			  // templates from SAP, and the server one receives the function and structure
			  // metadata added to its cache in the loop below.
			  IRepository serverRepository = JCO.createRepository("serverRepository", lBatchNames[i]);
	          		  
	          String tabName = "ZB2B_BATCHES";
	          
	          // RFC_READ_TABLE returns the rows of ZB2B_BATCHES in DATA and the column layout in
	          // FIELDS; the loop below reads each entry of the formatted result as a row with
	          // FUNCTION and STRUCTURE values.
	          IFunctionTemplate functionTemplate = r3Repository.getFunctionTemplate("RFC_READ_TABLE");
			  JCO.Function f = new JCO.Function(functionTemplate); 
	          
			  JCO.Record importParams = f.getImportParameterList();
	          importParams.setValue(tabName, "QUERY_TABLE");
	          
	          client.execute(f);
	          
	          JCO.Table tableData   = f.getTableParameterList().getTable("DATA");
	          JCO.Table tableFields = f.getTableParameterList().getTable("FIELDS");
	          	          
	          IData idataTable = SAPUtils.formatTableData(tableData, tableFields, true);
	          
	          if (idataTable == null) {
	            // This section is not started: its client and pool are released, and the sections
	            // after this one still are.
	            JCO.releaseClient(client);
	            JCO.removeClientPool(lBatchNames[i]);
	            continue;
	          }
	          
	          IDataCursor cursor = idataTable.getCursor();
	          
	          while (cursor.hasMoreData()) {
	            
	        	  IData batchRow = null;
	        	  cursor.next();
	        	  batchRow = (IData)cursor.getValue();
	        	  
	        	  IDataCursor batchRowCursor = batchRow.getCursor();
	        	  batchRowCursor.first("FUNCTION");
	        	  String functionValue = (String)batchRowCursor.getValue();
	        	  
	        	  // Only the text before the first space is kept, so "ABC DEF" gives "ABC"; a
	        	  // value with no space makes substring throw, and the whole section ends in the
	        	  // catch below.
	        	  String functionName = functionValue.substring(0, functionValue.indexOf(" "));
	        	  
	        	  batchRowCursor.first("STRUCTURE");
	        	  String structureValue = (String)batchRowCursor.getValue();
	        	  String structureName = structureValue.substring(0, structureValue.indexOf(" "));
	        	  
	        	  //***************************************************************************/
		          //***************************** Function Metadata ***************************/
		          //***************************************************************************/	        	  	        	  
		        		 		          
		          IFunctionTemplate func_temp = r3Repository.getFunctionTemplate("RFC_GET_STRUCTURE_DEFINITION");		          		          
		    	  // RFC_GET_STRUCTURE_DEFINITION is asked for the structure named in the row; its
		    	  // FIELDS table holds one row per field.
		    	  JCO.Function function = new JCO.Function(func_temp); 		    	  
		    		
		    	  importParams = function.getImportParameterList();
			      importParams.setValue(structureName, "TABNAME");
			      
			      client.execute(function);
			      
			      JCO.Table etab = function.getTableParameterList().getTable("FIELDS");
				  	   
				  int rows = etab.getNumRows();
				          		 
		          //***************************************************************************/
		          //**************************** Structure Metadata ***************************/
		          //***************************************************************************/
	        					  	   
		          JCO.MetaData funcMetadata = new JCO.MetaData(functionName);				  	   
				  // The function gets a single table parameter BATCH_TABLE whose rows use the
				  // structure, and it is put into the server repository's cache under the function
				  // name.
				  funcMetadata.addInfo("BATCH_TABLE", JCO.TYPE_TABLE, rows, 0, 0, 0,  structureName);	  					  
				  serverRepository.addFunctionInterfaceToCache(funcMetadata);				  
				  
				  JCO.MetaData structMetadata = new JCO.MetaData(structureName);		
				  
				  if (rows > 0) {
				  	   do {
				  	       // For each row of FIELDS, columns are read by position: the second is
				  	       // the field name, the fourth the offset, the fifth the length and the
				  	       // sixth the decimals; the first and third are skipped.
				  	       JCO.FieldIterator iterator = etab.fields();				        
			  	   
				  	       iterator.nextField();
				  	       String fname = iterator.nextField().getString();	         //field name        
				           iterator.nextField();
				           String foffset = iterator.nextField().getString();    	 //field offset
				           String flength = iterator.nextField().getString();		 //field length
				           String fdecimals = iterator.nextField().getString();      //field decimals			        			
				          						      
				           // Every field is declared as character data, whatever its type in SAP;
				           // offset, length and decimals must parse as integers or the section
				           // fails.
				           structMetadata.addInfo(fname, JCO.TYPE_CHAR, Integer.parseInt(flength), Integer.parseInt(foffset), Integer.parseInt(fdecimals));
				  	   } while(etab.nextRow());			  		  
				  } else {
					  String mess = "BatchReceive_".concat(lBatchNames[i]).concat(": Error Occured in method 'valdeVio.BatchReceiveService.start' : No Structure Definition found");
					  Debug.log(4, mess);
					  LogHandler.writeLog(null, mess, null, true, "BatchReceive_".concat(lBatchNames[i]), false);
				  }				  							   		            				 
				  serverRepository.addStructureDefinitionToCache(structMetadata);
				  
				  LogHandler.writeLog(null, "Function loaded: ".concat(functionName), null, false, "BatchReceive_".concat(lBatchNames[i]), false);
				  
		          Debug.log(4, "Function loaded: ".concat(functionName));	
		          
	          }	          	          
	          cursor.destroy();	          
	          
	          // don't need to hold the client longer than necessary
	          JCO.releaseClient(client);
	          JCO.removeClientPool(lBatchNames[i]); 
	          
	          //***************************************************************************/
	          //********************************** Server *********************************/
	          //***************************************************************************/
	          	          	          	         
	          BatchServer batchReceiveServer = new BatchServer(serverParams, serverRepository);	          
	          // BatchServer receives the section's server properties and the filled repository,
	          // and it is registered with JCO as a server exception listener before start is
	          // called.
	          JCO.addServerExceptionListener(batchReceiveServer);
	          batchReceiveServer.start();
	          
	          LogHandler.writeLog(null, "# Started BatchReceiveServer: ".concat(lBatchNames[i]), null, false, "BatchReceive_".concat(lBatchNames[i]), false);	          	          
	          LogHandler.writeLog(null, "# ... WAITING FOR BATCHES ...", null, false, "BatchReceive_".concat(lBatchNames[i]), false);
	          
	          Debug.log(4, "Started BatchReceiveServer: ".concat(lBatchNames[i]));
	          Debug.log(4, "BatchReceiveServer ".concat(lBatchNames[i]).concat(" is listening now..."));	          
	          
	          // serverTable is created with the first started server; each server is appended
	          // under its section name, which stop later uses for its log name. A section whose
	          // start fails is never added.
	          if (serverTable == null) {
	              serverTable  = IDataFactory.create();
	 	      }
	 	      
	 	      IDataCursor serverTableCursor = serverTable.getCursor();
	 	      serverTableCursor.last();	 	      
	 	      serverTableCursor.insertAfter(lBatchNames[i], batchReceiveServer);	          
	        }	               	        	        
	        catch (Exception e) 	        
	        {
	        	// Any failure in the section lands here: the pool is removed, the error is logged
	        	// and mailed, and the loop continues with the next section.
	        	JCO.removeClientPool(lBatchNames[i]);
	          
	        	String mess = "BatchReceive_".concat(lBatchNames[i]).concat(": Error Occured in method 'valdeVio.BatchReceiveService.start': ".concat(e.toString()));
	        	Debug.log(4, mess);
	        	
	        	LogHandler.writeLog(null, mess, e, true, "BatchReceive_".concat(lBatchNames[i]), false);
	        }	      	        
        }
     }

    // -------------------------------------------------------------------------
    // Methods to stop the server
    // -------------------------------------------------------------------------
    public static final void stop( IData pipeline )
      throws ServiceException
    {
      // Without a prior successful start there is nothing to stop.
      if (serverTable == null) {
        return;
      }
      
      String version = null;
      try {
        IDataCursor c = serverTable.getCursor();               	
        // Servers are stopped in the order they were started. If a stop or a log call throws, the
        // loop ends there, serverTable is kept, and the servers after it are not stopped in this
        // call.
        while(c.hasMoreData()) {
        	c.next();                                                	
        	version = c.getKey();                                                	
        	((BatchServer)c.getValue()).stop();              	             	
        	LogHandler.writeLog(null, "\r\n# Stopped BatchReceiveServer: ".concat(version).concat("\r\n"), null, false, "BatchReceive_".concat(version), false);	                                             	
        	Debug.log(4, "Stopped BatchReceiveServer: ".concat(c.getKey())); 	                                             	
        } 
        c.destroy();                                            
        serverTable = null;                                            
          
      }
      catch (Exception e) {
      	// String.valueOf turns a version not yet read into "null", so the log name stays usable
      	// even when the failure came before the first key.
      	String mess = "BatchReceive_".concat(String.valueOf(version)).concat(": Error Occured in method 'valdeVio.BatchReceiveService.stop': ".concat(e.toString()));
    	Debug.log(4, mess);
    	
    	LogHandler.writeLog(null, mess, e, true, "BatchReceive_".concat(String.valueOf(version)), false);
      }      
    }
  }
