package cynoVik;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.wm.util.Table;

import ini.CIni;

public class EROutUtils
{
	// Groups the filter sections by their settings (Org, Site, Destination, Queue)

	public static IData GetOutputObjects(CIni ini,String transName,String processName)
	{
		IData r_pipe=null;

		int groupCount=0;
		boolean toWork=false;
		try
		{
			// The Filter key transName gives a section-name prefix, and every section starting with it is
			// one filter. Sections with equal Org, Site, Destination and Queue values share one
			// group. For example, sections X1 and X2 with the same four values give object1 =
			// {settings, X1, X2}. Returns null when no section matches or on any error, including
			// a missing Filter key.
			String sectionPrefix=ini.getSection("Filter").getValue(transName);
			String sectionNames[]=ini.getSectionNames();

			for(int i=0; i<sectionNames.length; i++)
			{

				if(sectionNames[i].startsWith(sectionPrefix))
				{
					toWork=true;
					String keys[]=ini.getSection(sectionNames[i]).getAllKeys();


					IData settings=IDataFactory.create();
					IDataCursor cset=settings.getCursor();


					IData data=IDataFactory.create();
					IDataCursor cdata=data.getCursor();

					for(int l=0; l<keys.length; l++)
					{
						// Only these four keys decide grouping; every other key becomes a filter
						// field that CompareFilter compares.
						if(keys[l].equals("Org") || keys[l].equals("Site") || keys[l].equals("Destination") || keys[l].equals("Queue"))
						{
							cset.last();
							cset.insertAfter(keys[l],ini.getSection(sectionNames[i]).getValue(keys[l]));
						}
						else 
						{
							cdata.last();
							cdata.insertAfter(keys[l],ini.getSection(sectionNames[i]).getValue(keys[l]));
						}
					}
					cset.destroy();
					cdata.destroy();


					if(r_pipe!=null)
					{
						IDataCursor cr_pipe=r_pipe.getCursor();
						while(cr_pipe.hasMoreData())
						{
							cr_pipe.next();
							IDataCursor cobj=((IData)cr_pipe.getValue()).getCursor();
							cobj.first("settings");
							// The section joins the first group whose settings equal its own, and
							// clearing toWork stops a second group being created.
							if(IDataUtil.equals((IData)cobj.getValue(),settings))
							{
								toWork=false;
								cobj.insertAfter(sectionNames[i],data);
								break;
							}

						}
						cr_pipe.destroy();
					}
					if(toWork)
					{
						// groupCount counts only new groups, so the names run object1, object2 and so on
						// without gaps.
						groupCount++;
						IData obj=IDataFactory.create();
						IDataCursor cobj=obj.getCursor();
						cobj.insertAfter("settings",settings);
						cobj.insertAfter(sectionNames[i],data);
						cobj.destroy();

						if(r_pipe==null)
							r_pipe=IDataFactory.create();
						IDataCursor cr_pipe=r_pipe.getCursor(); 
						cr_pipe.insertAfter("object"+Integer.toString(groupCount),obj);
						cr_pipe.destroy();				
					}
					toWork=false;

				}
			}
		}
		catch(Exception e)
		{
			String msg=processName+": Error Occured in method 'EROutUtils.GetOutputObjects' :"+e.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(null,msg,e,true,processName,false);
			return null;
		}
		return r_pipe;
	}	

	public static IData CompareFilter(IData in,IData ref,String processName)
	{

		// Returns the names of reference groups in which at least one filter section fully matches
		// the input, each stored with the name as both key and value. Returns null if nothing
		// matches or on error.
		IData matchingGroups=null;
		try
		{
			IDataCursor c_ref=ref.getCursor();
			while(c_ref.hasMoreData())
			{
				c_ref.next();
				String groupName=c_ref.getKey();
				IDataCursor cdata=((IData)c_ref.getValue()).getCursor();


				while(cdata.hasMoreData())
				{	
					cdata.next();

					String key=cdata.getKey();
					// settings holds routing values and data is added later by FillData, so
					// neither is a filter section and both are skipped.
					if(!key.equals("settings") && !key.equals("data"))
					{

						int matchedCount=0;
						int fieldCount=0;

						IDataCursor cfl=((IData)cdata.getValue()).getCursor();

						while(cfl.hasMoreData())
						{
							cfl.next();	
							fieldCount++;
							String filterKey=cfl.getKey();
							String filterValue=(String)cfl.getValue();
							// a '*' in the filter value marks a prefix match
							int pos=filterValue.indexOf("*");


							// The input is rescanned for every field, so a field absent from the
							// input leaves matchedCount below fieldCount and the section fails.
							IDataCursor cin=in.getCursor();
							while(cin.hasMoreData())
							{
								cin.next();
								String inputKey=cin.getKey();
								String inputValue=(String)cin.getValue();

								if(inputKey.equals(filterKey)) 
								{					
									// Text after the '*' is ignored, so "AB*C" matches any value
									// starting with "AB" and a leading '*' matches any value.
									if(inputValue.equals(filterValue) || (pos!=-1 && inputValue.startsWith(filterValue.substring(0,pos))))
										matchedCount++;
								}
							}

							cin.destroy();
						}

						// matchedCount equal to fieldCount means every field found a matching input value;
						// a section with no fields (fieldCount=0) always matches.
						if(matchedCount==fieldCount)
						{
							boolean f=false;	
							if(matchingGroups==null)
								matchingGroups=IDataFactory.create();
							IDataCursor carr=matchingGroups.getCursor();
							// A group is listed once even if several of its sections match.
							while(carr.hasMoreData())
							{
								carr.next();

								if(carr.getKey().equals(groupName))
								{
									f=true;
									break;
								}
							}
							if(!f)
							{
								carr.last();
								carr.insertAfter(groupName,groupName);
							}
							carr.destroy();
						}
						cfl.destroy();
					}
				}
				cdata.destroy();
			}
			c_ref.destroy();

		}
		catch(Exception ex)
		{
			String msg=processName+": Error Occured in method 'EROutUtils.CompareFilter' :"+ex.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(null,msg,ex,true,processName,false);
			return null;
		}
		return matchingGroups;
	}

	public static void FillData(IData pdo,IData ir_pipe,IData matchingGroups,CIni ini,String transName,boolean over,String processName)
	{
		// Record keys starting with H_ go to Header with the prefix removed, and H_IDENT is
		// replaced by transName. Keys starting with L_ go to Line, and other keys go to Header unchanged.
		// Each group named in matchingGroups then gets one message under its "data" key.
		boolean line=false;
		try
		{
			IDataCursor cur_pdo=pdo.getCursor();
			IData catalog=IDataFactory.create();
			IData body=IDataFactory.create();
			while(cur_pdo.hasMoreData())
			{
				cur_pdo.next();
				String c=cur_pdo.getKey();
				if(c.startsWith("H_"))
				{
					if(catalog==null)
						catalog=IDataFactory.create();
					String field=c.substring(2);
					IDataCursor c_catalog=catalog.getCursor();
					c_catalog.last();
					if(field.equals("IDENT"))	
						c_catalog.insertAfter(field,transName);
					else
						c_catalog.insertAfter(field,XMLUtils.check(cur_pdo.getValue()).trim());
					c_catalog.destroy();
				}
				else if(c.startsWith("L_"))
				{
					line=true;
					String field=c.substring(2);
					String v=XMLUtils.check(cur_pdo.getValue());
					IDataCursor c_body=body.getCursor();
					c_body.last();
					c_body.insertAfter(field,v.trim());
					c_body.destroy();
				}

				else
				{
					if(catalog==null)
						catalog=IDataFactory.create();
					String v=XMLUtils.check(cur_pdo.getValue());
					IDataCursor c_catalog=catalog.getCursor();
					c_catalog.last();
					c_catalog.insertAfter(cur_pdo.getKey(),v.trim());
					c_catalog.destroy();
				}
			}
			cur_pdo.destroy();

			IDataCursor c_arr = matchingGroups.getCursor();

			while(c_arr.hasMoreData())
			{
				c_arr.next();
				String c = c_arr.getKey();
				IDataCursor c_ir_pipe = ir_pipe.getCursor();
				c_ir_pipe.first(c);
				IDataCursor c_catalog =((IData)c_ir_pipe.getValue()).getCursor();
				c_catalog.first("data");
				IData existingData=(IData)c_catalog.getValue();

				// A group gets a new message when it has none or over is set; otherwise the first
				// record's header stays and later records only add Line entries.
				if(existingData==null||over)
				{
					c_catalog.first("settings");
					IDataCursor c_settings=((IData)c_catalog.getValue()).getCursor();
					c_settings.first("Destination");
					String dst=(String)c_settings.getValue();
					c_settings.first("Org");
					String org=(String)c_settings.getValue();
					c_settings.first("Site");
					String site=(String)c_settings.getValue();
					c_settings.destroy();

					IData sd=IDataFactory.create();
					IDataCursor c_sd=sd.getCursor();

					//to fill the xml the UTRANSTYPE
					c_sd.insertAfter("UTRANSTYPE",transName);

					//To fill the control area for XML we get the value in cfg file
					String[] keys=ini.getSection("ControlArea").getAllKeys();
					for(int k=0 ; k<keys.length ; k++)
						c_sd.insertAfter(keys[k],ini.getSection("ControlArea").getValue(keys[k]));
					// TRANSID is reserved here so PutTransName can fill it in place without
					// changing the ControlArea key order.
					c_sd.insertAfter("TRANSID",null);
					c_sd.insertAfter("DESTINATION",dst);
					c_sd.insertAfter("ORG",org);
					c_sd.insertAfter("SITE",site);
					c_sd.destroy();

					//Now to fill the data area with Catalog data
					IData body_area=IDataFactory.create();
					IDataCursor c_body_area=body_area.getCursor();
					c_body_area.insertAfter("Header",catalog);				
					// A record with no L_ fields writes no Line element.
					if(line)
						c_body_area.insertAfter("Line",body);
					c_body_area.destroy();

					IData xmldata=IDataFactory.create();
					IDataCursor c_xmldata=xmldata.getCursor();
					c_xmldata.insertAfter("ControlArea",sd);
					c_xmldata.insertAfter("DataArea",body_area);
					c_xmldata.destroy();

					IData transdata=IDataFactory.create();
					IDataCursor cdata=transdata.getCursor();
					cdata.insertAfter("xmldata",xmldata);
					cdata.insertAfter("dest",dst);
					cdata.insertAfter("org",org);
					cdata.insertAfter("site",site);
					cdata.destroy();

					IData data=IDataFactory.create();
					IDataCursor cur_data=data.getCursor();
					cur_data.insertAfter("transdata",transdata);
					cur_data.destroy();

					// PutTransName and GetTransNameNumber expect this data, transdata, xmldata
					// nesting with ControlArea and DataArea/Header inside.
					c_catalog.last();
					c_catalog.insertAfter("data",data);
				}
				else if(line)
				{
					IDataCursor cs=existingData.getCursor();
					cs.first("transdata");
					IDataCursor ctrans=((IData)cs.getValue()).getCursor();
					ctrans.first("xmldata");
					IDataCursor cxml=((IData)ctrans.getValue()).getCursor();
					cxml.first("DataArea");
					IDataCursor cdata=((IData)cxml.getValue()).getCursor();
					cdata.last();
					// Each call adds another Line key, so the DataArea ends with one Line per
					// record.
					cdata.insertAfter("Line",body);
					cdata.destroy();

					cxml.destroy();
					ctrans.destroy();
					cs.destroy();
				}
				c_ir_pipe.destroy();
				c_catalog.destroy();
			}
			c_arr.destroy();
		}
		catch(Exception e)
		{
			String msg=processName+": Error Occured in method 'EROutUtils.FillData' :"+e.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(null,msg,e,true,processName,false);
			return;
		}
	}

	// To put the TransName into XML 

	public static void PutTransName(IData transdata,String Trans)
	{	
		// Expects the group's "data" map as FillData builds it; no step here checks for missing
		// keys.
		IDataCursor c=transdata.getCursor();
		c.first("transdata");
		IDataCursor c_transdata=((IData)c.getValue()).getCursor();
		c_transdata.first("xmldata");
		IDataCursor c_xmldata=((IData)c_transdata.getValue()).getCursor();
		c_xmldata.first("ControlArea");
		IDataCursor c_controlarea=((IData)c_xmldata.getValue()).getCursor();
		c_controlarea.first("TRANSID");
		c_controlarea.setValue(Trans);
		c_controlarea.destroy();
		c_xmldata.destroy();
		c_transdata.destroy();
		c.destroy();	

	}

	//To get the TransNameNumber
	public static String GetTransNameNumber(IData transdata,String transName)
	{
		// Picks the header field that names the message for transaction type transName; an unlisted type
		// returns null.
		String Trans=null; 
		IDataCursor c=transdata.getCursor();
		c.first("transdata");
		IDataCursor c_transdata=((IData)c.getValue()).getCursor();
		c_transdata.first("xmldata");
		IDataCursor c_xmldata=((IData)c_transdata.getValue()).getCursor();
		c_xmldata.first("DataArea");
		IDataCursor c_dataarea=((IData)c_xmldata.getValue()).getCursor();
		c_dataarea.first("Header");
		IDataCursor c_header=((IData)c_dataarea.getValue()).getCursor();

		if(transName.equals("XII") || transName.equals("XSI") || transName.equals("XLDI"))
		{
			c_header.first("MATNR");
			Trans=(String)c_header.getValue();
		}
		if(transName.equals("XPOI") || transName.equals("XPOB") || transName.equals("XRCVI"))
		{
			c_header.first("EBELN");
			Trans=(String)c_header.getValue();
		}	

		if(transName.equals("XICMM"))
		{
			c_header.first("BELNR");
			Trans=(String)c_header.getValue();		
		}
		if(transName.equals("XISU"))
		{
			c_header.first("MATNR");
			String matnr =(String)c_header.getValue();	
			c_header.first("AUFNR");
			String aufnr=(String)c_header.getValue();
			// The order number comes first, so AUFNR "4711" and MATNR "100" give "4711_100".
			Trans=aufnr+"_"+matnr;
		}	
		if(transName.equals("XHRLI"))
		{
			c_header.first("PERNR");
			Trans=(String)c_header.getValue();		
		}
		c_header.destroy();
		c_dataarea.destroy();
		c_xmldata.destroy();
		c_transdata.destroy();
		c.destroy();
		
		return(Trans);
	}
	public static void WriteOutTableToProcessLog(Table output,String transName,String processName)
	{
		try
		{

			LogHandler.writeLog(null,"  OUT_TABLE ("+transName+")",null,false,processName,false);


			for(int i=0; i<output.getRowCount(); i++)
			{
				// Rows are numbered from 1 in the log.
				LogHandler.writeLog(null,"    --> Row: "+Integer.toString(i+1),null,false,processName,false);


				IDataCursor cout_field=output.getRow(i).getCursor();
				while(cout_field.hasMoreData())
				{
					cout_field.next();

					LogHandler.writeLog(null,"\t  "+cout_field.getKey()+": "+cout_field.getValue(),null,false,processName,false);
				}
			}
		}
		catch(Exception e)
		{
			String msg=processName+": Error Occured in method 'EROutUtils.WriteOutTableToProcessLog' :"+e.toString();	
			Debug.log(4,msg);
			LogHandler.writeLog(null,msg,e,true,processName,false);
		}
	}
}
