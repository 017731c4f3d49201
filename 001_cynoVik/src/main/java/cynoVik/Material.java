/*
 * Turns a material IDoc in the pipeline into RFC parameter sets, then runs the material and long
 * description RFCs for each set and writes outbound IDocs through EROut. GetMaterialParams walks
 * the MARA segment and its MARC and MARD children, matching segment keys by prefixes read from
 * config. It builds one parameter IData per storage location, per plant without a storage
 * location, per MBEW valuation segment, or a single bare set. MaterialProcedure consumes those
 * sets and, for a set without a plant, fills plant and language from the WERKS, BWKEY and SPRAS
 * config sections via GetPlantList and GetSpras. Failures are logged and surface as false or null
 * to the caller.
 */
package cynoVik;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import ini.CIni;

public class Material
{
	/**
	 * For every parameter set taken from the material IDoc, calls the material RFC and writes XII
	 * then XSI IDocs, then calls the long description RFC and writes XLDI. Returns false at the
	 * first failed connection check or failed XII, XSI or XLDI creation.
	 */
	public static synchronized boolean MaterialProcedure(IData pipeline, CIni iniFile, String idocName, String processName)
	{
		boolean success = true;
		try
		{
			String server = iniFile.getSection("SAPServer").getValue("Name");
			String materialAbap = iniFile.getSection("ABAPs").getValue("GetMaterial");
			String longDescriptionAbap = iniFile.getSection("ABAPs").getValue("GetLongDescription");
			// Any missing config value stops the run before SAP is contacted.
			if(server == null || materialAbap == null || longDescriptionAbap == null )
			{
				System.out.println(processName + ": Error Occured in method 'Material.MaterialProcedure' : Problem in getting values from config-file");
				LogHandler.writeLog(idocName, "There may be Problem in getting values from config-file", null, true, processName,false);
				return false;
			}

			// GetMaterialParams returns null on any exception and has already logged it, so this
			// only needs to report false.
			IData[] params = GetMaterialParams(pipeline, iniFile, processName);
			if(params == null) return false;
			IDataCursor cursor;
			for(int i = 0; i < params.length; i++)
			{
				// The cursor both reads params[i] and writes plant and language back into it, so
				// the same IData is reused and overwritten for each plant in the loop below.
				cursor = params[i].getCursor();
				cursor.first("IN_WERKS");
				// IN_WERKS is null only for sets built from an MBEW segment or the bare fallback
				// set, where GetMaterialParams leaves the plant empty.
				String werk = (String)cursor.getValue();
				if(werk == null) 
				{
					// no plant given: call once for every plant of the valuation area (or all plants)
					cursor.first("BWKEY");
					String bwkey = (String)cursor.getValue();
					String[] werke = null;
					// If the list lookup fails it returns null, and werke.length then throws into
					// the outer catch, so the run returns false.
					if(bwkey == null) werke = GetPlantList(iniFile, processName);
					else werke = GetPlantList(bwkey, iniFile, processName);
					String spras;
					for(int k = 0; k < werke.length; k++)
					{
						// Language is looked up per plant, so each plant can carry a different
						// IN_SPRAS; an unmapped plant passes null.
						spras = GetSpras(iniFile, werke[k], processName);
						cursor.first("IN_WERKS");
						// These setValue calls change params[i] in place, so the RFC calls below
						// see this plant and language, and the set keeps the last plant after the
						// loop.
						cursor.setValue(werke[k]);
						cursor.first("IN_SPRAS");
						cursor.setValue(spras);
						IData returnData = BapiCall.InvokeOutboundRFC(params[i], materialAbap, server, processName);
						if(!Utils.CheckSAPConnect(returnData)) return false;
						// XII is written before XSI, and XSI is skipped if XII fails; a failed
						// return-type check skips both but the long description RFC is still
						// called.
						if(Utils.CheckReturnType(returnData))
						{
							success = EROut.CreateIDocOut(returnData, iniFile, idocName, "XII", processName);
							if(!success) return false;
							success = EROut.CreateIDocOut(returnData, iniFile, idocName, "XSI", processName);
							if(!success) return false;
						}
						returnData = BapiCall.InvokeOutboundRFC(params[i], longDescriptionAbap, server, processName);
						if(!Utils.CheckSAPConnect(returnData)) return false;
						// The && short-circuits, so XLDI is only attempted when the return type
						// check passes, and only a failed XLDI write ends the run.
						if(Utils.CheckReturnType(returnData) && !EROut.CreateIDocOut(returnData, iniFile, idocName, "XLDI", processName)) return false;
					}
				}
				else
				{
					// A plant came from a MARC segment, so this set needs one material call and
					// one long description call.
					IData returnData = BapiCall.InvokeOutboundRFC(params[i], materialAbap, server, processName);
					if(!Utils.CheckSAPConnect(returnData)) return false;
					if(Utils.CheckReturnType(returnData))
					{
						success = EROut.CreateIDocOut(returnData, iniFile, idocName, "XII", processName);
						if(!success) return false;
						success = EROut.CreateIDocOut(returnData, iniFile, idocName, "XSI", processName);
						if(!success) return false;
					}
					returnData = BapiCall.InvokeOutboundRFC(params[i], longDescriptionAbap, server, processName);
					if(!Utils.CheckSAPConnect(returnData)) return false;
					if(Utils.CheckReturnType(returnData) && !EROut.CreateIDocOut(returnData, iniFile, idocName, "XLDI", processName)) return false;
				}
				cursor.destroy();
			}
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'Material.MaterialProcedure' :" + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(idocName, mess, e, true, processName,false);
			return false;
		}
		// Every failed IDoc write returns early, so reaching this line means success is true.
		return success;
	}
	/**
	 * Returns every "werk" enumeration of the WERKS section, used when neither plant nor valuation
	 * area is known; null on any exception.
	 */
	public static String[] GetPlantList(CIni iniFile, String processName)
	{
		try
		{
			return iniFile.getSection("WERKS").getEnumerations("werk");
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'Material.GetPlantList' :" + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(null, mess, e, true, processName,false);
			return null;
		}
		
	}
	/**
	 * Two passes over the BWKEY section: the first counts keys whose value equals bwkey to size
	 * the array, the second copies those keys in section order. Example: A=1000, B=2000, C=1000
	 * with bwkey 1000 gives counter 2 and result [A, C].
	 */
	public static String[] GetPlantList(String bwkey, CIni iniFile, String processName)
	{
		try
		{
			String[] werke = iniFile.getSection("BWKEY").getAllKeys();
			int counter = 0;
			for(int i = 0; i < werke.length; i++)
			{
				// The config value is the receiver of equals, so a key with no value throws and
				// the method returns null.
				if(iniFile.getSection("BWKEY").getValue(werke[i]).equals(bwkey)) counter++;
			}
			String[] result = new String[counter];
			int rCounter = 0;
			for(int i = 0; i < werke.length; i++)
			{
				if(iniFile.getSection("BWKEY").getValue(werke[i]).equals(bwkey))
				{
					result[rCounter] = werke[i];
					rCounter++;
				}
			}
			return result;
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'Material.GetPlantList' :" + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(null, mess, e, true, processName,false);
			return null;
		}
	}
	/**
	 * Reads the language for a plant key from the SPRAS section; null on any exception.
	 */
	public static String GetSpras(CIni iniFile, String key, String processName)
	{
		try
		{
			return iniFile.getSection("SPRAS").getValue(key);
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'Material.GetSpras' :" + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(null, mess, e, true, processName,false);
			return null;
		}
	}
	/**
	 * Builds the parameter sets for MaterialProcedure, each stored under bapiIn0, bapiIn1 and so
	 * on in a temporary IData, then copied into an array in that order.
	 */
	public static IData[] GetMaterialParams(IData pipeline, CIni iniFile, String processName)
	{
		boolean log = false;
		try
		{
			IData result = null, mara = null;
			int counter = 0;
			// A missing Log entry makes value null and startsWith throws, so the method returns
			// null.
			String value = iniFile.getSection("ToProcess").getValue("Log");
			if(value.startsWith("Y") || value.startsWith("y"))
				log = true;
			IDataCursor cursor = pipeline.getCursor();
			// The IDoc sits under the pipeline key named by IDOCs/Material; its first child is
			// taken as the segment container whatever its key is.
			cursor.first(iniFile.getSection("IDOCs").getValue("Material"));
			IData idoc = (IData)cursor.getValue();
			cursor.destroy();
			IDataCursor idocCursor = idoc.getCursor();
			String matnr = null;
			boolean mbew = false;
			boolean marc = false;
			boolean mard = false;
			idocCursor.first();
			IData idocsegments = (IData)idocCursor.getValue();
			idocCursor.destroy();
			IData data;
			IDataCursor segmentCursor = idocsegments.getCursor();
			while(segmentCursor.hasMoreData())
			{
				segmentCursor.next();
				if(log) LogHandler.writeLog(null, "	Segment name: " + segmentCursor.getKey(), null, false, processName,false);
				// Prefix matching lets numbered or suffixed segment keys match; with several MARA
				// segments, mara and matnr end up holding the last one.
				if(segmentCursor.getKey().startsWith(iniFile.getSection("IDocSegmentNames").getValue("MARA")))
				{
					mara = (IData)segmentCursor.getValue();
					IDataCursor maraCursor = mara.getCursor();
					maraCursor.first("MATNR");
					matnr = (String)maraCursor.getValue();
					maraCursor.destroy();
					if(log) LogHandler.writeLog(null, "		Field (name - value): IN_MATNR - " + matnr, null, false, processName,false);
					IDataCursor childCursor = mara.getCursor();
					while(childCursor.hasMoreData())
					{
						childCursor.next();
						if(childCursor.getKey().startsWith(iniFile.getSection("IDocSegmentNames").getValue("MARC")))
						{
							if(log) LogHandler.writeLog(null, "		Segment name: " + childCursor.getKey(), null, false, processName,false);
							// marc stays true once any plant is seen, while mard is reset per
							// plant so each plant decides its own fallback below.
							marc = true;
							mard = false;
							data = (IData)childCursor.getValue();
							IDataCursor marcCursor = data.getCursor();
							marcCursor.first("WERKS");
							String werks = (String)marcCursor.getValue();
							marcCursor.destroy();
							if(log) LogHandler.writeLog(null, "			Field (name - value): IN_WERKS - " + werks, null, false, processName,false);
							IDataCursor werkCursor = data.getCursor();
							while(werkCursor.hasMoreData())
							{
								werkCursor.next();
								// Each storage location yields one set whose language is looked up
								// by the enclosing plant.
								if(werkCursor.getKey().startsWith(iniFile.getSection("IDocSegmentNames").getValue("MARD")))
								{
									if(log) LogHandler.writeLog(null, "			Segment name: " + werkCursor.getKey(), null, false, processName,false);
									mard = true;
									IData lager = (IData)werkCursor.getValue();
									IDataCursor lagerCursor = lager.getCursor();
									lagerCursor.first("LGORT");
									if(log) LogHandler.writeLog(null, "				Field (name - value): IN_LGORT - " + (String)lagerCursor.getValue(), null, false, processName,false);
									if(log) LogHandler.writeLog(null, "				Field (name - value): IN_SPRAS - " + iniFile.getSection("SPRAS").getValue(werks), null, false, processName,false);
									IData input = IDataFactory.create();
									IDataCursor inputCursor = input.getCursor();
									// The insertAfter calls keep the key order IN_LGORT, IN_MATNR,
									// IN_WERKS, IN_SPRAS.
									inputCursor.first();
									inputCursor.insertAfter("IN_LGORT", (String)lagerCursor.getValue());
									lagerCursor.destroy();
									inputCursor.insertAfter("IN_MATNR", matnr);
									inputCursor.insertAfter("IN_WERKS", werks);
									inputCursor.insertAfter("IN_SPRAS", iniFile.getSection("SPRAS").getValue(werks));
									inputCursor.destroy();
									// The counter gives each set a unique key, and appending after
									// last() keeps result in the same order as the counter.
									String runB = "bapiIn" + counter;
									counter++;
									if(result == null) result = IDataFactory.create();
									IDataCursor runCursor = result.getCursor();
									runCursor.last();
									runCursor.insertAfter(runB, input);
									runCursor.destroy();
								}
							}
							werkCursor.destroy();					
							// A plant without any storage location still gets one set, with
							// IN_LGORT null.
							if(!mard)
							{
								if(log) LogHandler.writeLog(null, "				Field (name - value): IN_LGORT - null", null, false, processName,false);
								if(log) LogHandler.writeLog(null, "				Field (name - value): IN_SPRAS - " + iniFile.getSection("SPRAS").getValue(werks), null, false, processName,false);
								IData input = IDataFactory.create();
								IDataCursor inputCursor = input.getCursor();
								inputCursor.first();
								inputCursor.insertAfter("IN_LGORT", null);
								inputCursor.insertAfter("IN_MATNR", matnr);
								inputCursor.insertAfter("IN_WERKS", werks);
								inputCursor.insertAfter("IN_SPRAS", iniFile.getSection("SPRAS").getValue(werks));
								inputCursor.destroy();
								String runB = "bapiIn" + counter;
								counter++;
								if(result == null) result = IDataFactory.create();
								IDataCursor runCursor = result.getCursor();
								runCursor.last();
								runCursor.insertAfter(runB, input);
								runCursor.destroy();
							}
						}
					}
					childCursor.destroy();
				}

			}
			segmentCursor.destroy();
			// Without any MARC segment the last seen MARA is searched for MBEW; with no MARA at
			// all, mara is null, this throws, and the method returns null.
			if(!marc)
			{
				if(log) LogHandler.writeLog(null, "No plant given in the IDOC", null, false, processName,false);
				IDataCursor matCursor = mara.getCursor();
				while(matCursor.hasMoreData())
				{
					matCursor.next();
					if(matCursor.getKey().startsWith(iniFile.getSection("IDocSegmentNames").getValue("MBEW")))
					{
						// Each valuation segment yields a set with BWKEY filled and IN_WERKS null,
						// which MaterialProcedure later expands into the plants mapped to that
						// BWKEY.
						mbew = true;
						if(log) LogHandler.writeLog(null, "		Segment name: " + matCursor.getKey(), null, false, processName,false);
						IData accounting = (IData)matCursor.getValue();
						IDataCursor accountingCursor = accounting.getCursor();
						accountingCursor.first("BWKEY");
						String bwkey = (String)accountingCursor.getValue();
						accountingCursor.destroy();
						if(log) LogHandler.writeLog(null, "			Field (name - value): BWKEY - " + bwkey, null, false, processName,false);
						IData input = IDataFactory.create();
						IDataCursor runCursor = input.getCursor();
						runCursor.first();
						runCursor.insertAfter("IN_LGORT", null);
						runCursor.insertAfter("IN_MATNR", matnr);
						runCursor.insertAfter("IN_WERKS", null);
						runCursor.insertAfter("IN_SPRAS", null);
						runCursor.insertAfter("BWKEY", bwkey);
						runCursor.destroy();
						String runB = "bapiIn" + counter;
						counter++;
						if(result == null) result = IDataFactory.create();
						IDataCursor resultCursor = result.getCursor();
						resultCursor.last();
						resultCursor.insertAfter(runB, input);
						resultCursor.destroy();				
					}
				}
				matCursor.destroy();
				// With neither plant nor valuation segment, one set with BWKEY null is added, so
				// MaterialProcedure falls back to all WERKS plants.
				if(!mbew)
				{
					if(log) LogHandler.writeLog(null, "no MBEW-section given in IDOC", null, false, processName,false);
					IData input = IDataFactory.create();
					IDataCursor runCursor = input.getCursor();
					runCursor.first();
					runCursor.insertAfter("IN_LGORT", null);
					runCursor.insertAfter("IN_MATNR", matnr);
					runCursor.insertAfter("IN_WERKS", null);
					runCursor.insertAfter("IN_SPRAS", null);
					runCursor.insertAfter("BWKEY", null);
					runCursor.destroy();
					String runB = "bapiIn" + counter;
					counter++;
					if(result == null) result = IDataFactory.create();
					IDataCursor resultCursor = result.getCursor();
					resultCursor.last();
					resultCursor.insertAfter(runB, input);
					resultCursor.destroy();				
				}
			}
			// Counter is at least one here, since every branch above adds a set. Example: plant 1
			// with two storage locations and plant 2 with none give bapiIn0, bapiIn1, bapiIn2 and
			// an array of three.
			IData[] results = new IData[counter];
			IDataCursor resultCursor = result.getCursor();
			for(int i = 0; i < counter; i++)
			{
				results[i] = IDataFactory.create();
				// The first next() on the fresh cursor moves to bapiIn0, so entries are read in
				// insertion order.
				resultCursor.next();
				results[i] = (IData)resultCursor.getValue();
			}
			resultCursor.destroy();
			return results;
		}
		catch(Exception e)
		{
			String mess = processName + ": Error Occured in method 'Material.GetMaterialParams' :" + e.toString();
			Debug.log(4, mess);
			LogHandler.writeLog(null, mess, e, true, processName,false);
			return null;
		}
	}
}
