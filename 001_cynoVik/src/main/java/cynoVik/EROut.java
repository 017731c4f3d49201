package cynoVik;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.Table;
import com.wm.util.Values;

import ini.CIni;

/**
 *  Vernetzt out from IDOC
 * to Repository
 */

public class EROut
{


/** creates outIdoc from IDC
 *
 *@param data
 *@param ini
 *@param LogfileName
 *@param TransName
 *@param ProcessName
 *@return boolean
 */

public synchronized static boolean CreateIDocOut(IData data, CIni ini, String LogfileName, String TransName, String ProcessName)
  {
    // Both methods are static synchronized on EROut, so they run one call at a time across all
    // documents.
    boolean Log = false;
    boolean isGoodsMovement = false;
    try
      {

/* data structure
*
*    0 IData
*     $interfacename
*     $interfacedoc
*     2 IDocument
*     3  IData
*     4    TABLES
*     4    IData
*     5      OUT_TABLE
*     6      Table
*     7        (all fields via FillData())
*/
      String LogSetting = ini.getSection("ToProcess").getValue("Log");
      // Logging is on only when ToProcess/Log starts with Y or y.
      if ((LogSetting.startsWith("Y")) || (LogSetting.startsWith("y")))
        {
          Log = true;
        }

      IDataCursor  dcIDC  = data.getCursor();

// get the complete table with the data from the configuration //
      IData iPut = EROutUtils.GetOutputObjects(ini, TransName, ProcessName);

// iPut .... object IData
//    0 IData
//    1    data   IData
//    2         FIELDS  IData
//    3          fields
//    4            node_1  IData
//    5                field[1]    value[1]
//    6                field[2]    value[2]
//    7                  :
//    8                  :
//    9             "identification"  value[n]
//    10          :
//    11         mapping  IData
//          :
//          :
//    12    settings  IData
//    13        Destination  value
//    14    settings  IData
//    15 ::::next one


////////////////////////////////////////////////////////////
// get the values for all rows from outtable from transaction
    ///////////////////////////////////////////////////////////////////



    dcIDC.first("OUT_TABLE");

    // OUT_TABLE is looked up at the top level of data.
    Table table = (Table) dcIDC.getValue();

  if (Log)
   {
     EROutUtils.WriteOutTableToProcessLog(table, TransName, ProcessName);
   }

    // to get later the identifier for each linie from the data of the table
   if (TransName.equals("GoodsMovement"))
     {
     // The check runs once before the loop, so isGoodsMovement stays set after TransName is overwritten per
     // row.
     isGoodsMovement = true;
     }

    for (int row = 0; row < table.getRowCount(); row++)
      {
 ////////////////////////////////////////////////////////////////////////////////////////
      Values actline = table.getRow(row);


//////////////////////////////////////////////
// look for the TransType in the data table
    ////////////////////////////////////////////////////////

      if (isGoodsMovement)
        {
        // TransName now follows each row, and FillData writes it as the UTRANSTYPE of the row's
        // entry; each repository entry below is named by its own UTRANSTYPE. iPut was already
        // built for the original name.
        TransName = GoodsMovement.ExtractIdentifier(actline, ProcessName);
        }


       // Vorfilterung
      IData matchingGroups = EROutUtils.CompareFilter(actline, iPut, ProcessName);


      // A row without a matching filter is skipped; the logged row number is 1-based.
      if (matchingGroups != null)
       {
       EROutUtils.FillData(actline, iPut, matchingGroups, ini, TransName, isGoodsMovement, ProcessName);
       } else
       {
        if (Log)
         {
         String mes = "    --> no filter in Row " + Integer.toString(row+1);
         LogHandler.writeLog(null, mes, null, false, ProcessName, false);
         }
       }
 }  // end for row



/*   now going to all tablesnodes */

     IDataCursor idc1 = iPut.getCursor();
     while (idc1.hasMoreData())
       {
        idc1.next();
        // destination is reset for each output entry and set only by a settings element read
        // before data. If data comes first, the name starts with "null".
        String destination = null;
//       all tables
        IData actTable = (IData)idc1.getValue();
        IDataCursor idc2 = actTable.getCursor();
        while (idc2.hasMoreData())
          {
            idc2.next();
//          settings
            if (idc2.getKey().equals("settings"))
            {
              IData actsettings = (IData)idc2.getValue();
              IDataCursor idc31 = actsettings.getCursor();

              idc31.first("Destination");
              destination = (String) idc31.getValue();

              idc31.destroy();
            }

//          data
            if (idc2.getKey().equals("data"))
            {
              IData actdata = (IData)idc2.getValue();

              // a goods movement entry takes the identifier of its own row
              if (isGoodsMovement)
                {
                IDataCursor eca = actdata.getCursor();
                eca.first("transdata");
                IDataCursor ecx = ((IData)eca.getValue()).getCursor();
                ecx.first("xmldata");
                IDataCursor ecc = ((IData)ecx.getValue()).getCursor();
                ecc.first("ControlArea");
                IDataCursor ecu = ((IData)ecc.getValue()).getCursor();
                ecu.first("UTRANSTYPE");
                TransName = (String) ecu.getValue();
                ecu.destroy();
                ecc.destroy();
                ecx.destroy();
                eca.destroy();
                }

   // store to BrineTro start //////////////////////////////////////////////////////////////

/* data structure

    1 IData
    2   mrodata
    3     IData
    4     trasacname
    5     IData
    5       TransData
    6         IData
    7           TransName
    8           IData
    9             XMLData
    10            data

*/
                String fullTransName = destination + "|"+ Utils.createTimeStamp() + "|"+TransName + "_"  + EROutUtils.GetTransNameNumber(actdata, TransName);

                // The name has the form destination|timestamp|TransName_n. For example, "D1" and
                // "Order" give "D1|<timestamp>|Order_" followed by the number from
                // GetTransNameNumber. It is put in front of all existing keys.
                IDataCursor eed = actdata.getCursor();
                eed.first();
                eed.insertBefore("transname", fullTransName);
                eed.destroy();

                EROutUtils.PutTransName(actdata, fullTransName);




                IData mrodata = IDataFactory.create();
                IDataCursor dc = mrodata.getCursor();
                dc.insertAfter("mrodata", actdata);


                //SERVICE REPOSITORY
                Service.doInvoke("brineTro.receive", "storeTransaction", mrodata);

               dc.first("STATUS");
                String  status_data = (String) dc.getValue();
                dc.destroy();
                if (!status_data.equals("SUCCESS")) return false;

                // Only SUCCESS is logged; any other status makes the method return false.
                if ((status_data.equals("SUCCESS")) && (Log) )
                {
                  String mes = "    --> Destination:" + destination + " --> data: " + fullTransName;
                  LogHandler.writeLog(null, mes, null, false, ProcessName, false);
                }


   // store to BrineTro end ///////////////////////////////////////////////////////////////

            } // end if

       }  // end while
        idc2.destroy();

//       all table fields

    } // end while
     idc1.destroy();
return true;
} catch (Exception ex)
        {
        String Meldung = ProcessName+": Error Occured in method 'EROut.CreateIDocOut' :" + ex.toString();
        Debug.log(4, Meldung);
        LogHandler.writeLog(LogfileName, Meldung, ex, true, ProcessName, false);
        return false;
        }
}



/**
 *   fill all values out of table into mrodoc
 */

public synchronized static boolean CreateBatchOut(IData data, CIni ini, String LogfileName, String TransName, boolean bundle, String ProcessName)
  {
  boolean Log = false;
  String transType = null;
  String destination = null;

  try{

      String LogSetting = ini.getSection("ToProcess").getValue("Log");

      if ((LogSetting.startsWith("Y")) || (LogSetting.startsWith("y")))
        {
        Log = true;
        }


       // data is one group from Batch.ConvertBatchIData: several lines for a bundle, otherwise one
       // line.
       IDataCursor idc = data.getCursor();

    IData Header = IDataFactory.create();
    IDataCursor idcHeader = Header.getCursor();

    IData Lines = IDataFactory.create();
    IDataCursor idcLines = Lines.getCursor();

    boolean hasLines = false;

    if (bundle)
      {
        int counter = 0;

        boolean first = true;

        while (idc.hasMoreData()) {
        idc.next();


          IDataCursor dc2 = ( (IData) idc.getValue()).getCursor();

          IData LinieData = null;

          while (dc2.hasMoreData()) { //for each name/value pair in the row
            dc2.next();

            // In a bundle the header comes from the first line only; H_ and T_ fields of later
            // lines are dropped.
            if (first)
              {
                if (dc2.getKey().startsWith("H_"))
                 {
                  String key = dc2.getKey().substring(2);
                  String value = (String) dc2.getValue();

                  // do not insert bundle-field in  header , otherwise loop!
                 if(!key.equals("BUNDLE"))
                   {
                   // The prefix is cut off, so H_MANDT becomes MANDT; BUNDLE never reaches the
                   // header.
                   idcHeader.insertAfter(key.trim(), XMLUtils.check(value.trim()));
                   }

                 } else if (dc2.getKey().startsWith("T_"))
                 {
                   String key = dc2.getKey().substring(2);
                   String value = XMLUtils.check(dc2.getValue());
                   idcHeader.insertAfter(key.trim(), value.trim());


                   // set the actual transaction type from data //
                   if (value.length() >0)
                     {
                     if (transType == null)
                       {
                       // Non-empty T_ values are joined with "_": T_A="X" and T_B="Y" give
                       // transType "X_Y". Empty values still go into the header.
                       transType = value.trim();
                       } else
                         {
                         transType = transType + "_" + value.trim();
                         }
                     }
                 } else if (dc2.getKey().startsWith("L_")) {
                   //alle L_** Felder-> Inhalt entf.
                 } else
                 {
                 String value = (String) dc2.getValue();
                 // Fields without a known prefix go into the header under their own key.
                 idcHeader.insertAfter( (dc2.getKey()).trim(), XMLUtils.check(value.trim()));
                 }

              }  // end if first


              //nur Lines und L_** Felder
              if (dc2.getKey().startsWith("L_")) {

                 hasLines = true;
                if (LinieData == null)
                {
                  LinieData = IDataFactory.create();
                }

                // insert lineitems in Linie
                IDataCursor idc41 = LinieData.getCursor();
                String key = dc2.getKey().substring(2);
                String value = (String) dc2.getValue();

                idc41.insertAfter(key.trim(), XMLUtils.check(value.trim()));
                idc41.destroy();

              }

            } // end while, fill Line and HFields

          dc2.destroy();

// insert the Linie in Lines !!!

            idcLines.insertAfter("line" + Integer.toString(counter), LinieData);
            counter++;
            first = false;
          } // end while, fill Line and HFields

      } else

      {
         while (idc.hasMoreData()) {
        idc.next();
        IDataCursor dc2 = ( (IData) idc.getValue()).getCursor();

          while (dc2.hasMoreData()) { //for each name/value pair in the row
            dc2.next();
            if (dc2.getKey().startsWith("H_")) {
              //insert headeritem in Header
              String key = dc2.getKey().substring(2);
              String value = (String) dc2.getValue();


                   // do not insert bundle-field in xml, otherwise loop!
                  if(!key.equals("BUNDLE"))
                    {
                    idcHeader.insertAfter(key.trim(), XMLUtils.check(value.trim()));
                    }

            } else if (dc2.getKey().startsWith("L_")) {

              // insert lineitem in Lines
              hasLines = true;
              String key = dc2.getKey().substring(2);
              String value = (String) dc2.getValue();

              // Without a bundle, the L_ fields of all lines land flat in one Lines element,
              // prefix removed.
              idcLines.insertAfter(key.trim(), XMLUtils.check(value.trim()));
            } else if (dc2.getKey().startsWith("T_")) {
              String key = dc2.getKey().substring(2);
              String value = XMLUtils.check(dc2.getValue());
              idcHeader.insertAfter(key.trim(), value.trim());

              // set the actual transaction type
              if (value.length() >0)
                {
                if (transType == null)
                  {
                  transType = value.trim();
                  } else
                    {
                    transType = transType + "_" + value.trim();
                    }
                }
            } else
            {
            String value = (String) dc2.getValue();
            idcHeader.insertAfter( (dc2.getKey()).trim(), XMLUtils.check(value.trim()));
            }
          }

          dc2.destroy();
          continue;
          }
      }


idcHeader.destroy();
idcLines.destroy();

idc.destroy();


// DESTINATION in upper case wins over Destination.
destination = ini.getSection("ControlArea").getValue("DESTINATION");
if (destination == null)
{
  destination = ini.getSection("ControlArea").getValue("Destination");
}

// Without a destination nothing is stored and false is returned.
if (destination == null)
{
String mes = "no destination in config file section \"ControlArea\"";
LogHandler.writeLog(LogfileName, mes, null, true, ProcessName, false);
return false;
}

String transId = null;
if (transType == null)
 {
 // Example: destination "D1", TransName "Batch", transType "X_Y" give "D1|<timestamp>|Batch_X_Y";
 // without T_ values the suffix is left off.
 transId = destination +"|" + Utils.createTimeStamp() + "|" + TransName;
 } else
 {
 transId = destination +"|" + Utils.createTimeStamp() + "|" + TransName+"_"+transType;
 }


// document start ////////////////////////////////////////////////////////////////////////////////////

IData ControlArea = IDataFactory.create();
IDataCursor idc8 = ControlArea.getCursor();
idc8.insertAfter("UTRANSTYPE", TransName);
idc8.insertAfter("TRANSID", transId);

// Every ControlArea key, including the destination key itself, is copied after UTRANSTYPE and
// TRANSID.
String[] keys = ini.getSection("ControlArea").getAllKeys();
for (int i = 0; i < keys.length; i++)
{
  idc8.insertAfter(keys[i], XMLUtils.check(
      ini.getSection("ControlArea").getValue(keys[i])));
}

idc8.destroy();

IData DataArea = IDataFactory.create();
idc8 = DataArea.getCursor();
idc8.insertAfter("Header", Header);


// A Line element is written only if at least one L_ field was seen.
if (hasLines)
  {
  if (bundle)
    {
//extract batch bundle lines //
    IDataCursor idcTemp = Lines.getCursor();
    while (idcTemp.hasMoreData())
      {
       idcTemp.next();
       // Each bundle line becomes its own element under the repeated key "Line", in line order,
       // including null lines.
       idc8.insertAfter("Line", idcTemp.getValue());
       continue;
      }

    } else
      {
      // Without a bundle there is exactly one Line element.
      idc8.insertAfter("Line", Lines);
      }

 }

idc8.destroy();


IData XMLData = IDataFactory.create();
idc8 = XMLData.getCursor();
idc8.insertAfter("ControlArea", ControlArea);
idc8.insertAfter("DataArea", DataArea);
idc8.destroy();


IData MRODATA = IDataFactory.create();
idc8 = MRODATA.getCursor();
idc8.insertAfter("xmldata", XMLData);
idc8.insertAfter("dest", destination);
idc8.destroy();



// Stored shape: transname plus transdata, which holds xmldata with ControlArea and DataArea, and
// dest.
IData Transaction = IDataFactory.create();
idc8 = Transaction.getCursor();
idc8.insertAfter("transname", transId);
idc8.insertAfter("transdata", MRODATA);
idc8.destroy();




   // store to BrineTro start /////////////////////////////////////////////////////////

                IData mrodata = IDataFactory.create();
                IDataCursor dc = mrodata.getCursor();
                dc.insertAfter("mrodata", Transaction);

                //SERVICE REPOSITORY
                Service.doInvoke("brineTro.receive", "storeTransaction", mrodata);

                dc.first("STATUS");
                String  status_data = (String) dc.getValue();
                dc.destroy();

                if ((status_data.equals("SUCCESS")) && (Log))
                {
                  String mes = "     --> Destination:" + destination + " --> data: " + transId;
                  LogHandler.writeLog(null, mes, null, false, ProcessName, false);
                }

//   // store to BrineTro end //////////////////////////////////////////////////////

return status_data.equals("SUCCESS");
} catch (Exception ex)
        {

        String Meldung = ProcessName+": Error Occured in method 'EROut.CreateBatchOut' :" + ex.toString();
        Debug.log(4, Meldung);
        LogHandler.writeLog(LogfileName, Meldung, ex, true, ProcessName, false);
        return false;
        }

  }
}
