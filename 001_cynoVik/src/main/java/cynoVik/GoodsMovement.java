/*
 * Turns a goods-movement IDoc into SAP function calls and outbound IDocs. GoodsMovementProcedure
 * first asks GetGoodsMovementParams for parameter sets built from the IDoc's header and stock
 * segments. It then calls the goods-movement function once per header set and, when material
 * update is on, the material function once per stock set. Each accepted result goes to
 * EROut.CreateIDocOut under "GoodsMovement" or "XSI". ExtractIdentifier stands apart and reads an
 * identifier from a flat record, and GoodsMovementProcedure is synchronized on the class so only
 * one run proceeds at a time.
 */
package cynoVik;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import ini.CIni;

public class GoodsMovement {

	public static synchronized boolean GoodsMovementProcedure(IData idocroot,CIni ini,String idocName,String processName)
	{
		boolean success = true;
		try
		{
			String serverName = ini.getSection("SAPServer").getValue("Name");
			String bapiName   = ini.getSection("ABAPs").getValue("GetGoodsMovement");
			String stockBapi  = ini.getSection("ABAPs").getValue("GetMaterial");
			
			// All three names are needed before any remote call is made, so a single null value
			// stops the run with false.
			if (serverName == null || bapiName == null || stockBapi == null)
			{
				System.out.println(processName+": Error Occured in method 'GoodsMovement.GoodsMovementProcedure' : Problem in getting values from config-file");
				LogHandler.writeLog(idocName,"There may be Problem in getting values from config-file",null,true,processName,false);
				return false;
			}
			
			IData params = GetGoodsMovementParams(idocroot,ini,processName);
			
			if (params == null)
				return false;
			
			IDataCursor c = params.getCursor();
			c.first("bapiInvConIn");
			IData[] bapiInvIn = (IData[])c.getValue();
			
			for(int j=0; j<bapiInvIn.length; j++)
			{
				IData idocroot2 = BapiCall.InvokeOutboundRFC(bapiInvIn[j],bapiName,serverName,processName);
				
				// A failed connection check returns false at once, even when IDocs were already
				// created from earlier results in this run.
				if(!Utils.CheckSAPConnect(idocroot2))
				{
					c.destroy();
		        	return false;
				}
				
				// Results that fail CheckReturnType are skipped and leave success unchanged.
				if(Utils.CheckReturnType(idocroot2))
				{
					// success stays false once an IDoc creation has failed.
					success = EROut.CreateIDocOut(idocroot2,ini,idocName,"GoodsMovement",processName) && success;
				}
			}
			
			// bapiMatIn follows bapiInvConIn only when GetGoodsMovementParams added it, so
			// hasMoreData tells whether material calls are due. They run only if success is still true.
			if (c.hasMoreData() && success)
			{
				c.first("bapiMatIn");
				IData[] matIn = (IData[])c.getValue();
				for(int j=0; j<matIn.length; j++)
				{
					IData idocroot2 = BapiCall.InvokeOutboundRFC(matIn[j],stockBapi,serverName,processName);
					
					if(!Utils.CheckSAPConnect(idocroot2))
					{
						c.destroy();
						return false;
					}
					
					if(Utils.CheckReturnType(idocroot2))
					{
						// CreateIDocOut sits left of &&, so it still runs for later results after
						// an earlier failure; only the combined flag is kept.
						success = EROut.CreateIDocOut(idocroot2,ini,idocName,"XSI",processName) && success;
					}
				}
				
			}
			c.destroy();
		}
		catch(Exception e)
		{
			String msg=processName+": Error Occured in method 'GoodsMovement.GoodsMovementProcedure' :"+e.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(idocName,msg,e,true,processName,false);
			return false;
		}
		return success;
	}
	
	/**
	 * Prefers H_IDENT and falls back to IDENT when H_IDENT is absent or null; if neither holds a
	 * value the result is null, and any error also gives null after logging.
	 */
	public static String ExtractIdentifier(IData idocroot,String processName)
	{
		String idt = null;
		try
		{
			IDataCursor c = idocroot.getCursor();
			c.first("H_IDENT");
			if (c.getValue() != null)
				idt = (String)c.getValue();
			else
			{
				c.first("IDENT");
				idt = (String)c.getValue();
			}
			c.destroy();
		}
		catch(Exception e)
		{
			String msg=processName+": Error Occured in method 'GoodsMovement.ExtractIdentifier' :"+e.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(null,msg,e,true,processName,false);
			return null;
		}
		return idt;
	}
	
	/**
	 * Builds one parameter set per header segment and, if enabled, one per stock segment with a
	 * storage location, returning them as IData arrays under bapiInvConIn and bapiMatIn.
	 */
	public static IData GetGoodsMovementParams(IData idocroot,CIni ini,String processName)
	{
		boolean log = false;
		boolean addStockBapi = false;
		boolean toCallStockBapi = false;
		try
		{
			// A flag is on when its value starts with Y or y; a missing Log or UpdateMaterial key
			// makes startsWith throw, so the method returns null through the catch block.
			String setting = ini.getSection("ToProcess").getValue("Log");
			if (setting.startsWith("Y") || setting.startsWith("y"))
				log = true;
			
			setting = ini.getSection("GoodsMovement").getValue("UpdateMaterial");
			if (setting.startsWith("Y") || setting.startsWith("y"))
			{
				addStockBapi = true;
				if (log)
					LogHandler.writeLog(null,"update Material = true",null,false,processName,false);
			}
			else
			{
				if (log)
					LogHandler.writeLog(null,"update Material = false",null,false,processName,false);
			}
			
			IData pipe = null;
			int i = 0;
			
			IData stockPipe = null;
			int j = 0;
			
			IDataCursor c = idocroot.getCursor();
			// The IDoc node is found by the name set under IDOCs/GoodsMovement, and its first
			// child is taken as the container of all segments.
			c.first(ini.getSection("IDOCs").getValue("GoodsMovement"));
			IData idoc = (IData)c.getValue();
			c.destroy();
			
			c = idoc.getCursor();
			c.first();
			IData segments = (IData)c.getValue();
			c.destroy();
			
			c = segments.getCursor();
			while (c.hasMoreData())
			{
				c.next();
				if (log)
					LogHandler.writeLog(null,"\tSegment name: "+c.getKey(),null,false,processName,false);
				
				// Segments are matched by key prefix, so any key that begins with the configured
				// ICHD name counts as a header segment.
				if (c.getKey().startsWith(ini.getSection("IDocSegmentNames").getValue("ICHD")))
				{
					IDataCursor cc = ((IData)c.getValue()).getCursor();
					cc.first("MBLNR");
					String mblnr = (String)cc.getValue();
					if (log)
					{
						LogHandler.writeLog(null,"\t\tField (name - value): IN_MBLNR - "+mblnr,null,false,processName,false);
					}

					cc.first("MJAHR");
					String mjahr = (String)cc.getValue();
					if (log)
					{
						LogHandler.writeLog(null,"\t\tField (name - value): IN_MJAHR - "+mjahr,null,false,processName,false);
					}
					cc.destroy();
					
					IData parampipe = null;
					parampipe = IDataFactory.create();
					IDataCursor n = parampipe.getCursor();
					n.first();
					n.insertAfter("IN_MBLNR",mblnr);
					n.insertAfter("IN_MJAHR",mjahr);
					n.destroy();
					// Keys run bapiInvConIn0, bapiInvConIn1 and so on; i ends as the number of
					// header sets and sizes the array built below.
					String mov = "bapiInvConIn"+i++;
					if (pipe == null)
						pipe = IDataFactory.create();
					n = pipe.getCursor();
					n.last();
					n.insertAfter(mov,parampipe);
					n.destroy();
				}
				if (addStockBapi)
				{
					if (c.getKey().startsWith(ini.getSection("IDocSegmentNames").getValue("ICSL")))
					{
						IDataCursor cc = ((IData)c.getValue()).getCursor();
						cc.first("LGORT");
						String lgortVal = (String)cc.getValue();
						
						// A stock segment with an empty LGORT adds nothing; only a non-empty one
						// sets toCallStockBapi, so bapiMatIn appears only when at least one stock
						// set exists.
						if (lgortVal.length() > 0)
						{
							toCallStockBapi = true;
							
							if (log)
								LogHandler.writeLog(null,"\t\tField (name - value): IN_LGORT - "+lgortVal,null,false,processName,false);
						
							cc.first("MATNR");
							String matnrVal = (String)cc.getValue();
							if (log)
								LogHandler.writeLog(null,"\t\tField (name - value): IN_MATNR - "+matnrVal,null,false,processName,false);
							
							cc.first("WERKS");
							String werksVal = (String)cc.getValue();
							if (log)
								LogHandler.writeLog(null,"\t\tField (name - value): IN_WERKS - "+werksVal,null,false,processName,false);
							
							// The language code is looked up in the SPRAS section using the plant
							// value WERKS as the key.
							String sprasVal = ini.getSection("SPRAS").getValue(werksVal);
							if (log)
								LogHandler.writeLog(null,"\t\tField (name - value): IN_SPRAS - "+sprasVal,null,false,processName,false);
							
							IData parampipe = null;
							parampipe = IDataFactory.create();
							IDataCursor n = parampipe.getCursor();
							n.first();
							n.insertAfter("IN_MATNR",matnrVal);
							n.insertAfter("IN_WERKS",werksVal);
							n.insertAfter("IN_LGORT",lgortVal);
							n.insertAfter("IN_SPRAS",sprasVal);
							n.destroy();
							String mov = "bapiMatIn"+j++;
							if (stockPipe == null)
								stockPipe = IDataFactory.create();
							n = stockPipe.getCursor();
							n.last();
							n.insertAfter(mov,parampipe);
							n.destroy();
						}
						cc.destroy();
					}
				}
			}
			c.destroy();
			
			IData root = IDataFactory.create();
			IDataCursor cr = root.getCursor();
			IData[] movements = new IData[i];
			// With no header segment pipe is still null, so this call throws and the caller gets
			// null.
			IDataCursor cp = pipe.getCursor();
			
			for(int k=0; k<i; k++)
			{
				movements[k]=IDataFactory.create();
				// Values are read back in insertion order, so movements[k] holds the set stored as
				// bapiInvConIn k.
				cp.next();
				movements[k] = (IData)cp.getValue();
			}
			cp.destroy();
			
			cr.insertAfter("bapiInvConIn",movements);
			
			if (addStockBapi && toCallStockBapi)
			{		
				IData[] stockmovements = new IData[j];
				IDataCursor cp2 = stockPipe.getCursor();
				
				for(int k=0; k<j; k++)
				{
					stockmovements[k]=IDataFactory.create();
					cp2.next();
					stockmovements[k] = (IData)cp2.getValue();
				}
				cp2.destroy();
				
				cr.insertAfter("bapiMatIn",stockmovements);
			}

			cr.destroy();		
			return root;
		}
		catch(Exception e)
		{
			String msg=processName+": Error Occured in method 'GoodsMovement.GetGoodsMovementParams' :"+e.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(null,msg,e,true,processName,false);
			return null;
		}
	}
}
