package cynoVik;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import ini.CIni;

//general converting of data (IDC-->Batch)//

/**
 *  Vernetzt in
 * voller Struktur samt Bundlebildung unter Herausnahme der Batch-Felder
 */

public class Batch
{

/** converting of batchdata (IDC->Batch)
 *
 *@param data
 *@param ini
 *@param LogfileName
 *@param ProcessName
 *@return boolean
 */

  public synchronized static boolean BatchProcedure(IData data, CIni ini, String LogfileName, String ProcessName)
  {
    try
      {
/**
 *Fill array of Batchdata
 */
      IData[] batchdata = ConvertBatchIData(data, ProcessName);


/**
 *process all datas in array with EROut.CreateBatchOut (=write them to Batchdata objects)
 */
         if (batchdata == null) {
             // A null array comes from an empty BATCH_TABLE, and the document is reported as
             // processed. A conversion error in ConvertBatchIData reaches the catch below instead.
             LogHandler.writeLog(null, "Document contains no data", null, false, ProcessName, false);
             return true;
         }

      for (int i=0; i<batchdata.length; i++)
        {
          boolean bundle = false;
          IDataCursor dc = batchdata[i].getCursor();
          dc.first();
          // The first key of a group decides bundle handling. Bundle groups are keyed
          // "bundleBatch..." in ConvertBatchIData, and "noBundleBatch..." does not start with
          // "bundle", so both prefixes must change together.
          String key = dc.getKey();
          if (key.startsWith("bundle"))
            {
              bundle = true;
            }

          // For a bundle the batch type is read from the first line of the group only.
          String TransName = GetBatchType(batchdata[i], ProcessName);

          boolean success = EROut.CreateBatchOut(batchdata[i], ini, LogfileName, TransName, bundle, ProcessName);
          // Processing stops at the first failed group. Groups before it have already been stored
          // and stay stored.
          if (!success) {
              return success;
          }
        }
      return true;

      } catch (Exception ex)
        {
        String Meldung = ProcessName+": Error Occured in method 'Batch.BatchProcedure' :" + ex.toString();
        Debug.log(4, Meldung);
        LogHandler.writeLog(LogfileName, Meldung, ex, true, ProcessName, false);
        return false;
        }

  }




//Fill array of Batchdata //
  public static IData[] ConvertBatchIData(IData data, String ProcessName)
  {
    try
      {
      IData[] BatchData;
      IData keyedLines = null;
      String bundle = null;
      boolean isBundle = false;
      int noBundleCount = 0;

/* IData data structure
*
*    0 IData
*     $interfacename
*     $interfacedoc
*      1.  IDocument
*       2.   IData
*          3.   TABLES
*          4.   IData
*            5.  BATCH_TABLE
*            6.  IData
*/

      IDataCursor idc = data.getCursor();
      idc.first();
      // Only the first top-level value is taken as the document; TABLES and BATCH_TABLE are then
      // looked up by name inside it.
      IData document = (IData)idc.getValue();
      idc.destroy();

      IDataCursor jdc = document.getCursor();
      jdc.first("TABLES");
      IData tables = (IData) jdc.getValue();
      jdc.destroy();

     IDataCursor kdc = tables.getCursor();

     kdc.first("BATCH_TABLE");

      // A missing BATCH_TABLE or one delivered as an empty string means no data, and null is
      // returned.
      if ((kdc.getValue() != null) && (!kdc.getValue().equals("") ))
        {
          IData BatchTable = (IData) kdc.getValue();
          kdc.destroy();
          IDataCursor tc = BatchTable.getCursor();

/* BatchTable structure
*
*      0  BATCH_TABLE
*      1  Node("node_2")
*      2    IData
*      3      H_MANDT
*      4      H_BUNDLE
*      5      ...
*      6      ...
*      7      :
*      8      T_IDENT
*      9    null
*     10   Node("node_2")
*     11     IData
*     12       H_MANDT
*     13       H_BUNDLE
*     14       ...
*     15       ...
*     16       :
*     17       T_IDENT
*     18    null
*     19   Node("node_3")
*     20     IData
*     21       H_MANDT
*     22       H_BUNDLE
*     23       ...
*     24       ...
*     25       :
*     26       T_IDENT
*     27    null  ...
* BatchTable end
*/


          while (tc.hasMoreData())
            {
              tc.next();
              IData Tline = (IData)tc.getValue();
              IDataCursor tlc = Tline.getCursor();

/*  BatchLine structure
*
*      0       Node("node_2")
*      1         IData
*      2             H_MANDT
*      3             H_BUNDLE
*      4             ...
*      5             ...
*      6             :]
*      7             T_IDENT
*
*/


              // look for the bundle of the batch line
              if (tlc.first("H_BUNDLE"))
                {
                  bundle = (String) tlc.getValue();
                  if (bundle != null)
                    {
                      // After trimming, "A " and "A" fall into the same bundle; a blank or absent
                      // H_BUNDLE counts as no bundle.
                      bundle = bundle.trim();
                    }
                  if ((bundle == null) || (bundle.equals("") ))
                    { //no bundle
                      isBundle = false;
                    } else
                    {
                      isBundle = true;
                    }
                } else
                {
                  isBundle = false;
                }


/*
*  copy data
*/
              IData lineData = IDataFactory.create();
              IDataCursor tlldc = lineData.getCursor();
              tlldc.first();
              IDataCursor ltlc = Tline.getCursor();

              while (ltlc.hasMoreData())
                {
                  ltlc.next();
                  // Every field value is cast to String. A non-string value throws, and the whole
                  // conversion fails.
                  tlldc.insertAfter(ltlc.getKey(), (String) ltlc.getValue());
                }
              ltlc.destroy();
              tlldc.destroy();
              tlc.destroy();



              String groupKey = null;

                if (isBundle)
                  {
                    // Example: H_BUNDLE values "A", "" and "A" give the keys bundleBatchA,
                    // noBundleBatch0 and bundleBatchA.
                    groupKey = "bundleBatch" + bundle;
                  } else
                  {
                    groupKey = "noBundleBatch" + noBundleCount++;
                  }

                if ((keyedLines == null))
                  {
                      keyedLines = IDataFactory.create();
                  }

                IDataCursor linesCursor = keyedLines.getCursor();
                linesCursor.last();
                // keyedLines keeps duplicate keys, so lines of one bundle stay separate entries in
                // input order.
                linesCursor.insertAfter(groupKey, lineData);
                linesCursor.destroy();

            } //end while

        tc.destroy();
        } else
        { // no data in BatchTable
          return null;
        }


     if (keyedLines == null) {
         return null;
     }

       jdc = keyedLines.getCursor();


      int groupCount = 0;

      // lines of the same bundle share one index, every other line gets its own
      java.util.Hashtable groupIndexByKey = new java.util.Hashtable();

      // Groups are numbered in order of first appearance. For the keys above, bundleBatchA gets 0
      // and noBundleBatch0 gets 1, so groupCount ends at 2.
      while (jdc.hasMoreData())
        {
          jdc.next();
          String keyName = jdc.getKey();
          if (keyName.startsWith("bundle"))
            {
              if (!groupIndexByKey.containsKey(keyName))
                {
                groupIndexByKey.put(keyName, Integer.toString(groupCount));
                groupCount++;
                }
            } else
            {
            // The counter makes every noBundleBatch key unique, so each such line always opens a
            // new group.
            groupIndexByKey.put(keyName, Integer.toString(groupCount));
            groupCount++;
             }
        }

      BatchData = new IData[groupCount];

      jdc = keyedLines.getCursor();

      while (jdc.hasMoreData())
        {
        jdc.next();
        String keyName = jdc.getKey();
        // Second pass: each line goes to its group's slot. Lines of one bundle are joined there
        // even when other lines lie between them.
        int groupIndex = Integer.parseInt( (String) groupIndexByKey.get(keyName));
        if (BatchData[groupIndex] == null)
          BatchData[groupIndex] = IDataFactory.create();
        IDataCursor groupCursor = BatchData[groupIndex].getCursor();
        groupCursor.last();
        groupCursor.insertAfter(jdc.getKey(), jdc.getValue());
        groupCursor.destroy();
       }

     jdc.destroy();
      return BatchData;

      } catch (Exception ex)
        {
        String Meldung = ProcessName+": Error Occured in method 'Batch.ConvertBatchIData' :" + ex.toString();
        Debug.log(4, Meldung);
        LogHandler.writeLog(null, Meldung, ex, true, ProcessName, false);
        throw new RuntimeException(Meldung, ex);
        }
    }





/** get value from Identifier field in Batch object
 *
 *@param data
 *@param ProcessName
 *@return batch type
 */
  public static String GetBatchType(IData data, String ProcessName)
  {
    try
      {
/*     BatchUtils.Fill data structure
*
   0 IData
*    1  Node("node_2")
*    2    IData
*    3     TYPE
*      4 value
*    5     AEDAT
*      6 value
*    7     AEZET
*      8 value
*    9     ENAME
*     10 value
*    11     LIMIT
*     12 value
*    13     ...
*    14     ...
*    15     :
*    16     T_IDENT
*    17 value
* BatchTable end
*
*
*/

      IDataCursor tlc = data.getCursor();
      tlc.first();
      IData Tline = (IData)tlc.getValue();

      tlc.destroy();

      tlc = Tline.getCursor();

      // look for the type of the Batch

       tlc.first("IDENT");

      if (tlc.getValue() != null)
        {
          return  (String) tlc.getValue();
        } else
        {
        tlc.first("H_IDENT");
         if (tlc.getValue() != null)
           {
          return  (String) tlc.getValue();
           } else
           {
           tlc.first("T_IDENT");
           return  (String) tlc.getValue();
           }
        }

      } catch (Exception ex)
        {
        String Meldung = ProcessName+": Error Occured in method 'Batch.GetBatchType' :" + ex.toString();
        Debug.log(4, Meldung);
        LogHandler.writeLog(null, Meldung, ex, true, ProcessName, false);
        return null;
        }
    }
}
