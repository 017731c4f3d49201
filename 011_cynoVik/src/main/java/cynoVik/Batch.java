package cynoVik;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

public class Batch
{
	/**
	 * Synchronized on the class, so only one batch is written at a time. Returns true for an empty
	 * document or when every record is written, and false as soon as one record fails or an
	 * exception occurs.
	 */
	public static synchronized boolean BatchProcedure(IData inputData,
			String configFile, String logfileName, String logContext)
	{
		boolean success = false;

		try
		{
			IData[] batchData = Batch.ConvertBatchIData(inputData, logContext);
			if (batchData == null)
			{
				LogHandler.writeLog(null, "Document contains no data", null,
						false, logContext, false);
				// An empty document is not treated as a failure
				success = true;
			}
			else
			{
				success = true;
				for (int j = 0; j < batchData.length; j++)
				{
					String type = Batch.GetBatchType(batchData[j], logContext);
					boolean result = EROut.CreateBatchOut(batchData[j],
							configFile, logfileName, type, logContext);

					if (!result)
					{
						success = result;
						// Records after the first failed one are not written.
						break;
					}
					else
					{
						success = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			success = false;
			String message = logContext
					+ ": Error Occured in method 'Batch.BatchProcedure' :"
					+ ex.toString();
			Debug.log(4, message);
			LogHandler.writeLog(logfileName, message, ex, true,
					logContext, false);
		}
		return success;
	}

	/**
	 * Copies each child of the first node under BATCH into its own IData. Returns null when there
	 * are no records, which BatchProcedure reports as an empty document; an exception is logged
	 * and thrown on, so that BatchProcedure fails.
	 */
	public static IData[] ConvertBatchIData(
			IData inputData, String logContext)
	{
		try
		{
			IData tempBatch = null;
			int batchCount = 0;
			IDataCursor inCursor = inputData.getCursor();

			// get the BATCH node
			inCursor.first("BATCH");
			IData iDataBATCH = ((IData) inCursor.getValue());
			inCursor.destroy();
			IDataCursor batchCursor = iDataBATCH.getCursor();
			// to get IDATA childnode
			batchCursor.first();
			IData iDataIdataDoc = (IData) batchCursor.getValue();
			batchCursor.destroy();
			IDataCursor idataInCursor = iDataIdataDoc.getCursor();

			while (idataInCursor.hasMoreData())
			{
				// to get that child node of idata node
				idataInCursor.next();
				IData iDataInput = (IData) idataInCursor.getValue();
				IDataCursor inputCursor = iDataInput.getCursor();
				IData iDataAppend = IDataFactory.create();
				IDataCursor appendCursor = iDataAppend.getCursor();
				appendCursor.first();

				while (inputCursor.hasMoreData())
				{
					inputCursor.next();
					// Each value is cast to String, so a non-String value such as a nested
					// document throws and the whole conversion fails.
					appendCursor.insertAfter(inputCursor.getKey(), (String) inputCursor.getValue());
				}

				inputCursor.destroy();
				appendCursor.destroy();

				// Keys run batch0, batch1 and so on, so the third record is stored as "batch2".
				String strAppend = "batch" + batchCount++;
				// Construct output
				if (tempBatch == null)
				{
					tempBatch = IDataFactory.create();
				}

				IDataCursor tempCursor = tempBatch.getCursor();
				tempCursor.last();
				tempCursor.insertAfter(strAppend, iDataAppend);
				tempCursor.destroy();
			}

			idataInCursor.destroy();
			if (tempBatch == null)
			{
				// No data
				return null;
			}
			else
			{
				// Assign array size and split nodes into array
				IData[] resultData = new IData[batchCount];
				IDataCursor tempCursor = tempBatch.getCursor();
				for (int i = 0; i < batchCount; i++)
				{
					// Initializing
					resultData[i] = IDataFactory.create();
					// Entries were appended in order, so array slot i holds record i.
					tempCursor.next();
					resultData[i] = (IData) tempCursor.getValue();
				}
				tempCursor.destroy();
				return resultData;
			}
		}
		catch (Exception ex)
		{
			String message = logContext
					+ ": Error Occured in method 'Batch.ConvertBatchIData' :"
					+ ex.toString();
			Debug.log(4, message);
			LogHandler.writeLog(null, message, ex, true, logContext, false);
			throw new RuntimeException(message, ex);
		}
	}

	/**
	 * Uses IDENT when it has a value, otherwise H_IDENT. Returns null if neither can be read.
	 */
	public static String GetBatchType(IData inputData, String logContext)
	{
		String typeValue = null;
		try
		{
			IDataCursor inCursor = inputData.getCursor();
			inCursor.first("IDENT");

			if (inCursor.getValue() != null)
			{
				typeValue = (String) inCursor.getValue();
			}
			else
			{
				inCursor.first("H_IDENT");
				typeValue = (String) inCursor.getValue();
			}

			inCursor.destroy();
		}
		catch (Exception ex)
		{
			String message = logContext
					+ ": Error Occured in method 'Batch.GetBatchType' :"
					+ ex.toString();
			Debug.log(4, message);
			LogHandler.writeLog(null, message, ex, true, logContext, false);
		}
		return typeValue;
	}

}
