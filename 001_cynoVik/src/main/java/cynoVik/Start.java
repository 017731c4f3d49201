/*
 * Runs the integration services that link SAP and Maximo data: two file-driven loops (batch and
 * IDoc), a synchronous SAP inbound call, and a receiver that forwards Maximo messages to a store
 * service. Each file-driven entry point follows the same path. It reads configFileName and
 * processName from the pipeline, loads the INI file, lists the data files under the ToProcess
 * Path, and converts each file to IData. It then hands that IData to a domain procedure and
 * deletes or archives the file only when the procedure returns true. The pipeline-driven services
 * append STATUS, errorCode and an XML result to the caller's pipeline instead of rethrowing
 * exceptions.
 */
package cynoVik;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import ini.CIni;

import java.io.File;

public final class Start
{

  /**
   * Relative directory, resolved against the server's working directory, that is prefixed to every
   * configFileName. For example, on a Unix host the input "batch.ini" becomes
   * packages/mroMxSapR3LINK/config/batch.ini.
   */
  private static String configFilePath = "packages" + File.separator + "mroMxSapR3LINK" + File.separator + "config" + File.separator;


  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  cynoVik.Start.BatchProcess
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // <B>cynoVik.Start.BatchProcess</B>
  // <BR>
  // Starting batch process from SAP to Maximo
  // <BR>
  // <DL>
  // <DT>%input
  // <DD>%record %field name configFileName%  %value <Name of seekable config file> %/field %/record
  // <DD>%record %field name processName%  %value <name of this process> %/field %/record
  // </DL>
  //
  public static final void BatchProcess(IData pipeline)
    throws ServiceException
  {
    // These locals are declared outside the try so that the catch block can still use processName
    // in its log line.
    String configFileName = null;
    String processName = null;
    String processPath = null;
    String[] dataFileNames = null;
    int failedCount = 0;
    int trueCount = 0;
    int logShowStandard = 0;
    try
    {
      // Both inputs are read by key. The cursor is destroyed before the config is loaded because
      // it is not needed again.
      IDataCursor pipelineCursorOriginal = pipeline.getCursor();
      pipelineCursorOriginal.first("configFileName");
      configFileName = configFilePath + (String) pipelineCursorOriginal.getValue();
      pipelineCursorOriginal.first("processName");
      processName = (String) pipelineCursorOriginal.getValue();
      pipelineCursorOriginal.destroy();

      CIni rootConfigIni = new CIni(configFileName);
      // The Path key of the ToProcess section names the directory that holds the data files. A
      // missing value ends the run after one error log.
      processPath = rootConfigIni.getSection("ToProcess").getValue("Path");
      if (processPath==null)
      {
        System.out.println(processName + ": Error : Problem in getting process path");
        LogHandler.writeLog(null, "There may be Problem in getting process path", null, true, processName, false);
        return;
      }

      // A null listing is reported as a missing directory. An empty array returns quietly, before
      // the log header is written, so an idle run leaves no log entries.
      dataFileNames = Utils.GetXMLFiles(processPath, rootConfigIni, processName);
      if (dataFileNames==null)
      {
        System.out.println(processName + ": Error : Path not exist  --> " + processPath);
        LogHandler.writeLog(null, "Error : Path not exist -->" + processPath, null, true, processName, false);
        return;
      }
      
      if (dataFileNames.length < 1)
      {
        return;
      }
      
      String logFlag = rootConfigIni.getSection("ToProcess").getValue("Log");
      // Logging is on when Log starts with Y or y, so "Yes" and "y" both enable it and "N" does
      // not. When it is on, a header entry is written once before the per-file lines and the
      // summary.
      if (logFlag.startsWith("Y") || logFlag.startsWith("y"))
      {
        logShowStandard = 1;
        LogHandler.writeLog(null, null, null, false, processName, true);
      }

      for (int i = 0; i < dataFileNames.length; i++)
      {
        // The label is the file name up to its first dot, so "mat001.xml" gives "mat001" and
        // "a.b.xml" gives "a". It is used in the log and passed to the procedure.
        String dataFileName = dataFileNames[i].substring(0, dataFileNames[i].indexOf("."));

        if (logShowStandard==1)
        {
          LogHandler.writeLog(null, "Data: " + dataFileName, null, false, processName, false);
        }

        // The file is read, parsed to IData with the third flag set to true, and processed in a
        // single expression. Only a true result deletes the file. A false result leaves it in
        // processPath and counts it as failed.
        boolean batchProcedureSuccessLocal = Batch.BatchProcedure(Utils.XML2IData(Utils.GetXMLString(dataFileNames[i], processPath, processName), processName, true), rootConfigIni, dataFileName, processName);
        if (batchProcedureSuccessLocal)
        {
          Utils.DeleteXMLFile(dataFileNames[i], processPath, processName);
          trueCount++;
        }
        else
        {
          failedCount++;
        }
        
      }

      // Each file adds to exactly one counter, so Total equals True plus Failed. If an exception
      // escapes the loop, the summary is skipped and only the catch entry is logged.
      if (logShowStandard==1)
      {
        LogHandler.writeLog(null, "###############", null, false, processName, false);
        LogHandler.writeLog(null, "#  Total objects: " + dataFileNames.length, null, false, processName, false);
        LogHandler.writeLog(null, "#  True: " + trueCount, null, false, processName, false);
        LogHandler.writeLog(null, "#  Failed: " + failedCount, null, false, processName, false);
        LogHandler.writeLog(null, "###############\r\n", null, false, processName, false);
      }

    }
    catch (Exception e)
    {
      // The exception is logged at level 4 and to the process error log, then swallowed, so the
      // caller sees a normal return.
      Debug.log(4, processName + ": " + "Error Occured in method 'Start.BatchProcess' :" + e.toString());
      LogHandler.writeLog(null, processName + ": " + "Error Occured in method 'Start.BatchProcess' :" + e.toString(), e, true, processName, false);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  cynoVik.Start.IDocProcess
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // <B>cynoVik.Start.IDocProcess</B>
  // <BR>
  // Starting idoc process from SAP to Maximo
  // <BR>
  // <DL>
  // <DT>%input
  // <DD>%record %field name configFileName%  %value <Name of seekable config file> %/field %/record
  // <DD>%record %field name processName%  %value <name of this process> %/field %/record
  // </DL>
  //
  public static final void IDocProcess(IData pipeline)
    throws ServiceException
  {
    // Same input and config handling as the batch loop, but each file is routed by its IDoc type.
    // A successful file may be archived instead of deleted.
    String configFileName = null;
    String processName = null;
    String[] dataFileNames = null;
    String processPath = null;
    boolean logShowStandard = false;

    try
    {
      IDataCursor pipelineCursorOriginal = pipeline.getCursor();
      pipelineCursorOriginal.first("configFileName");
      configFileName = configFilePath + (String) pipelineCursorOriginal.getValue();
      pipelineCursorOriginal.first("processName");
      processName = (String) pipelineCursorOriginal.getValue();
      pipelineCursorOriginal.destroy();

      CIni rootConfigIni = new CIni(configFileName);
      processPath = rootConfigIni.getSection("ToProcess").getValue("Path");
      if (processPath==null)
      {
        System.out.println(processName + ": Error : Problem in getting Process Path from config file");
        LogHandler.writeLog(null, "There may be Problem in getting Process Path from config file", null, true, processName, false);
        return;
      }

      dataFileNames = Utils.GetXMLFiles(processPath, rootConfigIni, processName);
      if (dataFileNames==null)
      {
        System.out.println(processName + ": Error : Path not exist  --> " + processPath);
        LogHandler.writeLog(null, "Error Occured in method 'IDocProcess' : Path not exist -->" + processPath, null, true, processName, false);
        return;
      }

      if (dataFileNames.length < 1)
      {
        return;
      }

      // Unlike BatchProcess, the flag is kept as a boolean because it is also passed to
      // GetIDocType.
      String logFlag = rootConfigIni.getSection("ToProcess").getValue("Log");
      if (logFlag.startsWith("Y") || logFlag.startsWith("y"))
      {
        logShowStandard = true;
        LogHandler.writeLog(null, null, null, false, processName, true);
      }
      
      IData iDocIData = null;
      boolean successProc = false;
      int idocType = 0;
      int true_count = 0;
      int false_count = 0;
      for (int i = 0; i < dataFileNames.length; i++)
      {
        String idocName = dataFileNames[i].substring(0, dataFileNames[i].indexOf("."));

        if (logShowStandard)
        {
          LogHandler.writeLog(null, "Data: " + idocName, null, false, processName, false);
        }

        // Parsing uses false as the third flag here, whereas the batch loop passes true.
        iDocIData = Utils.XML2IData(Utils.GetXMLString(dataFileNames[i], processPath, processName), processName, false);
        // 1 = Material
        // 2 = Purchasing
        // 3 = Goodsmovement
        idocType = Utils.GetIDocType(iDocIData, rootConfigIni, logShowStandard, processName);
        // successProc is assigned on every branch, so a result from the previous file never
        // carries over to the next one.
        switch (idocType)
        {
          case 1:
            successProc = Material.MaterialProcedure(iDocIData, rootConfigIni, idocName, processName);
            break;

          case 2:
            successProc = Purchasing.PurchasingProcedure(iDocIData, rootConfigIni, idocName, processName);
            break;
            
          case 3:
            successProc = GoodsMovement.GoodsMovementProcedure(iDocIData, rootConfigIni, idocName, processName);
            break;

          default:
            // An unrecognised IDoc type is never handed to a procedure and counts as failed, so
            // its file stays in processPath.
            successProc = false;
            Debug.log(4, processName + ": " + "Unknown IDocType");
            LogHandler.writeLog(idocName, processName + ": " + "Unknown IDocType", null, true, processName, false);
            break;
        }

        if (successProc)
        {
          System.out.println("#*#* File: " + dataFileNames[i]);
          // When the Archive key of the Archive section starts with Y or y, the file is moved to
          // that section's Path. Otherwise it is deleted from processPath.
          if (rootConfigIni.getSection("Archive").getValue("Archive").startsWith("Y") || rootConfigIni.getSection("Archive").getValue("Archive").startsWith("y"))
          {
            Utils.ArchiveXMLFile(dataFileNames[i], processPath, rootConfigIni.getSection("Archive").getValue("Path"), processName);
          }
          else
          {
            Utils.DeleteXMLFile(dataFileNames[i], processPath, processName);
          }
          true_count++;
        }
        else
        {
          false_count++;
        }
      }

      // The summary has the same shape as in BatchProcess, and total equals true_count plus
      // false_count.
      if (logShowStandard)
      {
        LogHandler.writeLog(null, "###############", null, false, processName, false);
        LogHandler.writeLog(null, "#  Total objects: " + dataFileNames.length, null, false, processName, false);
        LogHandler.writeLog(null, "#  True: " + true_count, null, false, processName, false);
        LogHandler.writeLog(null, "#  Failed: " + false_count, null, false, processName, false);
        LogHandler.writeLog(null, "###############\r\n", null, false, processName, false);
      }

    }
    catch (Exception e)
    {
      // The error is swallowed as in BatchProcess. Files not yet reached stay in processPath.
      Debug.log(4, processName + ": " + "Error Occured in method 'Start.IDocProcess' :" + e.toString());
      LogHandler.writeLog(null, processName + ": " + "Error Occured in method 'Start.IDocProcess' :" + e.toString(), e, true, processName, false);
    }
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  cynoVik.Start.SAPInbound
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // <B>cynoVik.Start.SAPInbound</B>
  // <BR>
  // Service SAP Inbound
  //
  public static final void SAPInbound(IData pipeline)
    throws ServiceException
  {
    // Both service names share one implementation, so any change to SapInbound applies to both.
    SapInbound(pipeline);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  cynoVik.Start.SapInbound
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // <B>cynoVik.Start.SapInbound</B>
  // <BR>
  // Service SAP Inbound
  //
  public static final void SapInbound(IData pipeline)
    throws ServiceException
  {
    String configFileName = null;
    String processName = null;
    // The cursor is opened before the try so that the catch can append the failure outputs. It is
    // destroyed once after the try/catch on every path.
    IDataCursor pipelineCursor = pipeline.getCursor();
    int logShowStandard = 0;

    try
    {
      //
      // B2B input vars
      pipelineCursor.first("configFileName");
      configFileName = configFilePath + (String) pipelineCursor.getValue();
      pipelineCursor.first("processName");
      processName = (String) pipelineCursor.getValue();
      // These control fields are read by key. Only TRANSID and UTRANSTYPE reach the procedure;
      // VERSION, SENDER and DESTINATION are only logged.
      pipelineCursor.first("UTRANSTYPE");
      String utranstype = (String) pipelineCursor.getValue();
      pipelineCursor.first("SENDER");
      String sender = (String) pipelineCursor.getValue();
      pipelineCursor.first("TRANSID");
      String transid = (String) pipelineCursor.getValue();
      pipelineCursor.first("VERSION");
      String version = (String) pipelineCursor.getValue();
      pipelineCursor.first("DESTINATION");
      String destination = (String) pipelineCursor.getValue();
      pipelineCursor.first("xmldata");
      String xmldata = (String) pipelineCursor.getValue();
      
      //
      // Config
      CIni rootConfigIni = new CIni(configFileName);
      // The logged block echoes the caller's control fields. It is written only when Log starts
      // with Y or y.
      String logFlag = rootConfigIni.getSection("ToProcess").getValue("Log");
      if (logFlag.startsWith("Y") || logFlag.startsWith("y"))
      {
        logShowStandard = 1;
        LogHandler.writeLog(null, null, null, false, processName, true);
        LogHandler.writeLog(null, "# Data to SAP:", null, false, processName, false);
        LogHandler.writeLog(null, "\t--> Version: " + version, null, false, processName, false);
        LogHandler.writeLog(null, "\t--> Sender: " + sender, null, false, processName, false);
        LogHandler.writeLog(null, "\t--> Destination: " + destination, null, false, processName, false);
        LogHandler.writeLog(null, "\t--> TransID: " + transid, null, false, processName, false);
        LogHandler.writeLog(null, "\r\n\t--> Processing identifier: " + utranstype, null, false, processName, false);
      }
      
      // The xmldata string is parsed with the third flag false and processed together with the
      // transaction id and the processing identifier.
      boolean success = Inbound.InboundProcedure(Utils.XML2IData(xmldata, processName, false), rootConfigIni, transid, utranstype, processName);
      // Moving to the end appends the three outputs after the existing pipeline entries. The
      // result value repeats errorCode inside a small XML document, for example
      // "<errorCode>OK</errorCode>" on success.
      pipelineCursor.last();
      if (success)
      {
        pipelineCursor.insertAfter("STATUS", "SUCCESS");
        pipelineCursor.insertAfter("errorCode", "OK");
        pipelineCursor.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>OK</errorCode>");
      }
      else
      {
        pipelineCursor.insertAfter("STATUS", "FAIL");
        pipelineCursor.insertAfter("errorCode", "FAIL - see the " + processName + "-error-logfile");
        pipelineCursor.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - see the " + processName + "-error-logfile</errorCode>");
      }

      if (logShowStandard == 1)
      {
        LogHandler.writeLog(null, "\r\n", null, false, processName, false);
      }
      
    }
    catch (Exception e)
    {
      // On an exception the same three keys are set to FAIL, with the exception text in errorCode
      // and result. A failure before processName is read shows "null" as the prefix.
      String errorMessageToReturn = processName + ": " + "Error Occured in method 'Start.SapInbound' :" + e.toString();
      pipelineCursor.last();
      pipelineCursor.insertAfter("STATUS", "FAIL");
      pipelineCursor.insertAfter("errorCode", "FAIL - " + errorMessageToReturn);
      pipelineCursor.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - " + errorMessageToReturn + "</errorCode>");
      Debug.log(4, errorMessageToReturn);
      LogHandler.writeLog(null, errorMessageToReturn, e, true, processName, false);
    }
    pipelineCursor.destroy();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  //  cynoVik.Start.ReceiveFromMaximo
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // <B>cynoVik.Start.ReceiveFromMaximo</B>
  // <BR>
  // Service Receive From Maximo
  //
  public static final void ReceiveFromMaximo(IData pipeline)
    throws ServiceException
  {
    // This service has no config input, so a fixed name is used for logging.
    String processName = "ReceiveFromMaximo";
    IDataCursor pipelineCursor = pipeline.getCursor();
    IDataCursor pipelineCursorFilter = null;
    try {
      // When mxdata is absent, the outputs are appended, the cursor is destroyed and the method
      // returns at once.
      if (!pipelineCursor.first("mxdata"))
      {
        pipelineCursor.last();
        pipelineCursor.insertAfter("STATUS", "FAIL");
        pipelineCursor.insertAfter("errorCode", "FAIL - no mxdata");
        pipelineCursor.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - no mxdata</errorCode>");
        pipelineCursor.destroy();
        return;
      }
      
      // The cursor is repositioned on mxdata, a cursor is taken on its IData, and the key is then
      // deleted. As a result the incoming document is not echoed back in the output pipeline.
      pipelineCursor.first("mxdata");
      pipelineCursorFilter = ((IData) pipelineCursor.getValue()).getCursor();
      pipelineCursor.delete();

      // The message must carry an ER record. The filter cursor is destroyed on both branches once
      // it has been read.
      if (pipelineCursorFilter.first("ER"))
      {
        IDataCursor pipelineCursorER = ((IData) pipelineCursorFilter.getValue()).getCursor();
        pipelineCursorFilter.destroy();
        
        // ControlArea is kept whole to be forwarded, and three of its fields are also read out.
        pipelineCursorER.first("ControlArea");
        IData pVars_ControlArea = (IData) pipelineCursorER.getValue();
        IDataCursor pipelineCursor_pVars_ControlArea = pVars_ControlArea.getCursor();
        pipelineCursor_pVars_ControlArea.first("UTRANSTYPE");
        String utranstype = (String) pipelineCursor_pVars_ControlArea.getValue();
        pipelineCursor_pVars_ControlArea.first("TRANSID");
        String transid = (String) pipelineCursor_pVars_ControlArea.getValue();
        pipelineCursor_pVars_ControlArea.first("DESTINATION");
        String dest = (String) pipelineCursor_pVars_ControlArea.getValue();
        pipelineCursor_pVars_ControlArea.destroy();
        
        // This prefixes the transaction id with the destination and "|" unless it already starts
        // with them, as storeTransaction requires. For example, dest "SAP1" and transid "123" give
        // "SAP1|123", while "SAP1|123" stays unchanged.
        if (!transid.startsWith(dest + "|"))
        {
          transid = dest + "|" + transid;
        }
        
        // DataArea is forwarded unchanged as the xmldata payload.
        pipelineCursorER.first("DataArea");
        IData pData = (IData) pipelineCursorER.getValue();

        pipelineCursorER.destroy();

        // The nested input is built inside out. transdata holds controlarea, xmldata and dest,
        // mrodata holds transname and transdata, and the outer IData holds mrodata.
        IData pMrodata_transdata = IDataFactory.create();
        IDataCursor pipelineCursor_pMrodata_transdata = pMrodata_transdata.getCursor();
        pipelineCursor_pMrodata_transdata.insertAfter("controlarea", pVars_ControlArea);
        pipelineCursor_pMrodata_transdata.insertAfter("xmldata", pData);
        pipelineCursor_pMrodata_transdata.insertAfter("dest", dest);
        pipelineCursor_pMrodata_transdata.destroy();

        IData pMrodata = IDataFactory.create();
        IDataCursor pipelineCursor_pMrodata = pMrodata.getCursor();
        pipelineCursor_pMrodata.insertAfter("transname", transid);
        pipelineCursor_pMrodata.insertAfter("transdata", pMrodata_transdata);
        pipelineCursor_pMrodata.destroy();

        IData pipelineStoreTransaction = IDataFactory.create();
        IDataCursor pipelineCursor_pipelineStoreTransaction = pipelineStoreTransaction.getCursor();
        pipelineCursor_pipelineStoreTransaction.insertAfter("mrodata", pMrodata);
        // STATUS is read back from the same IData that was passed to the invocation, not from a
        // separate result.
        Service.doInvoke("brineTro.receive", "storeTransaction", pipelineStoreTransaction);

        pipelineCursor_pipelineStoreTransaction.first("STATUS");
        String status = (String) pipelineCursor_pipelineStoreTransaction.getValue();
        // storeTransaction answers only STATUS; it logs the reason of a refusal per destination.
        String failReason = "transaction " + transid + " not stored, see the brineTro error log of destination " + dest;
        pipelineCursor_pipelineStoreTransaction.destroy();

        // The returned STATUS is copied into the caller's pipeline as it stands. Only the exact
        // value "FAIL" gets the failure text; any other value is answered with OK.
        pipelineCursor.last();
        pipelineCursor.insertAfter("STATUS", status);
        if (status.equals("FAIL"))
        {
          pipelineCursor.insertAfter("errorCode", "FAIL - " + failReason);
          pipelineCursor.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - " + failReason + "</errorCode>");
        }
        else
        {
          pipelineCursor.insertAfter("errorCode", "OK");
          pipelineCursor.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>OK</errorCode>");
        }
      }
      else
      {
        // Without an ER record nothing is forwarded, and the caller gets FAIL with the reason "no
        // ER".
        pipelineCursorFilter.destroy();
        pipelineCursor.last();
        pipelineCursor.insertAfter("STATUS", "FAIL");
        pipelineCursor.insertAfter("errorCode", "FAIL - no ER");
        pipelineCursor.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - no ER</errorCode>");
      }
    }
    catch (Exception e)
    {
      // Here errorCode omits the processName prefix that result carries. If the error happens
      // after the delete, mxdata has already been removed from the pipeline.
      String errorMessageToReturn = processName + ": " + "Error Occured in method 'Start.ReceiveFromMaximo' :" + e.toString();
      pipelineCursor.last();
      pipelineCursor.insertAfter("STATUS", "FAIL");
      pipelineCursor.insertAfter("errorCode", "FAIL - " + "Error Occured in method 'Start.ReceiveFromMaximo' :" + e.toString());
      pipelineCursor.insertAfter("result", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<errorCode>FAIL - " + errorMessageToReturn + "</errorCode>");
      Debug.log(4, errorMessageToReturn);
      LogHandler.writeLog(null, "There may be Problem in method ReceiveFromMaximo", e, true, "ReceiveFromMaximo", false);
    }
    // This is reached on every path except the early return for a missing mxdata, which destroys
    // the cursor itself.
    pipelineCursor.destroy();
  }

}
