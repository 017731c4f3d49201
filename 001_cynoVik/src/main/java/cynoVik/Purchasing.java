/*
 * Reads a purchasing IDoc, splits it into RFC input packages and sends each package to one of
 * several ABAP function modules. GetPurchasingParams builds one package of IN_ZEITP and IN_EBELN
 * per run of PISTY segments. PurchasingProcedure picks the RFC for each package from its ZEITP
 * flag via GetPurchasingFlag and turns each accepted RFC result into an outbound IDoc. An invoice
 * result also passes through GetMaterialMap and FillMaterialMap, so that one material RFC is made
 * per distinct material/plant pair. Server, RFC names, flags and segment names all come from the
 * CIni configuration, and errors are logged and reported as false or null.
 */
package cynoVik;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.Table;
import com.wm.util.Values;

import ini.CIni;

public class Purchasing
{

	/**
	 * Returns false when configuration is missing, the SAP server cannot be reached, an invoice
	 * IDoc or material map fails, or an exception occurs. Otherwise it returns true only if no
	 * package reported a failed IDoc.
	 */
	public static synchronized boolean PurchasingProcedure(IData idoc,CIni sapConfig,String idocName,String processName){
		boolean status=true;
		try {
			String abap_server="";
			String getPurchaseOrder="",getContract="",getInvoice="",getMaterial="";
			boolean apl_flag=true;
			IData [] package_input=null;
			IData [] outValues=null;
			IDataCursor cursor_x=null;
			
			
			abap_server=sapConfig.getSection("SAPServer").getValue("Name");
			getPurchaseOrder=sapConfig.getSection("ABAPs").getValue("GetPurchaseOrder");
			getContract=sapConfig.getSection("ABAPs").getValue("GetContract");
			getInvoice=sapConfig.getSection("ABAPs").getValue("GetInvoice");
			getMaterial=sapConfig.getSection("ABAPs").getValue("GetMaterial");
			// Any missing server or RFC name stops processing before a single RFC is called.
			if(abap_server==null || getPurchaseOrder==null || getContract==null || getInvoice==null || getMaterial==null){
				System.out.println(processName+
				": Error Occured in method 'Purchasing.PurchasingProcedure' : Problem in getting values from config-file");
				LogHandler.writeLog(idocName,"There may be Problem in getting values from config-file",null,true,processName,false);
				return false;
			}
		
			int arraySize=0;							
			package_input=GetPurchasingParams(idoc,sapConfig,processName);
			if(package_input==null) return true;//if package_input is null, no PISTY segment was collected from this IDOC
			arraySize=package_input.length;
			for(int i=0;i<arraySize;i++){
				cursor_x=package_input[i].getCursor();
				cursor_x.first("IN_ZEITP");
				// The flag is 1, 2 or 3 when IN_ZEITP matches a configured PurchasingFlags value.
				// Otherwise it is 0, which falls to the default branch.
				int purchasingFlag=GetPurchasingFlag((String)cursor_x.getValue(),sapConfig,processName);
				IData OutDoc=null;
				switch(purchasingFlag){
		
					case 1: //PO
						  	OutDoc=BapiCall.InvokeOutboundRFC(package_input[i],getPurchaseOrder,abap_server,processName);
		    				// An unreachable server ends the whole procedure at once, so later
		    				// packages are not sent.
		    				if(!Utils.CheckSAPConnect(OutDoc)) return false;//check the availability of the SAP Server
		      				if(Utils.CheckReturnType(OutDoc)){
		       			 		apl_flag=EROut.CreateIDocOut(OutDoc,sapConfig,idocName,"XPOI",processName);
		      				}
		      				OutDoc=null;
		    				break;
		
					case 2: //Contract
		    				OutDoc=BapiCall.InvokeOutboundRFC(package_input[i],getContract,abap_server,processName);
		    				if(!Utils.CheckSAPConnect(OutDoc)) return false;//check the availability of the SAP Server
		      				if(Utils.CheckReturnType(OutDoc)){
		        		     apl_flag=EROut.CreateIDocOut(OutDoc,sapConfig,idocName,"XPOB",processName);
		      				}
		     				OutDoc=null;
		    				break;
		
					case 3: //Invoice
		    				OutDoc=BapiCall.InvokeOutboundRFC(package_input[i],getInvoice,abap_server,processName);
		    				if(!Utils.CheckSAPConnect(OutDoc)) return false;//check the availability of the SAP Server
		    				if(Utils.CheckReturnType(OutDoc)){
		          				apl_flag=EROut.CreateIDocOut(OutDoc,sapConfig,idocName,"XICMM",processName);
		          				// Unlike purchase orders and contracts, a failed invoice IDoc
		          				// returns at once instead of only marking status.
		          				if(!apl_flag) return false;
		          				//collect the distinct material/plant pairs of the invoice for GetMaterial
		          				outValues=null;
		          				outValues=GetMaterialMap(OutDoc,processName);
		          				if(outValues==null) return false;//GetMaterialMap failed
		          				int arraySize1=outValues.length;
		          				for(int j=0;j<arraySize1;j++){
		                  				// Each material/plant document gains IN_SPRAS and IN_LGORT
		                  				// before it is passed to the material RFC.
		                  				outValues[j]=FillMaterialMap(outValues[j],sapConfig,processName);
		                  				OutDoc=BapiCall.InvokeOutboundRFC(outValues[j],getMaterial,abap_server,processName);
		                  				if(!Utils.CheckSAPConnect(OutDoc)) return false;//check the availability of the SAP Server
		                  				if(Utils.CheckReturnType(OutDoc)){
		                      					// CreateIDocOut is evaluated before "&& apl_flag",
		                      					// so every material still gets its IDoc attempt
		                      					// while an earlier material failure stays recorded.
		                      					apl_flag=EROut.CreateIDocOut(OutDoc,sapConfig,idocName,"XSI",processName) && apl_flag;
		                  				}
		                  				OutDoc=null;
		          				}
		    				}
		    				OutDoc=null;
		    				break;
		
					default:
							String msg=processName+": Unknown Purchasing-Flag";
		    				Debug.log(4,msg);
		    				LogHandler.writeLog(idocName,msg,null,false,processName,false);
		    				// An unrecognised flag is only logged and counts as success for this
		    				// package.
		    				apl_flag=true;
		    				break;
				}
				// A failed package makes the whole IDOC fail; later packages are still sent.
				if(!apl_flag) status=false;
				cursor_x.destroy(); 
			}
			return status;
		}catch (Exception e) {
			String msg=processName+
			": Error Occured in method 'Purchasing.PurchasingProcedure' :"+e.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(idocName,msg,e,true,processName,false);
			return false;
		}
	}

	/**
	 * Compares val with the PurchaseOrder, Contract and Invoice values in that order, so the first
	 * match wins if two are configured alike. For example, with Contract set to "K", val "K" gives
	 * 2. A null val throws inside the try and yields 0.
	 */
	public static int GetPurchasingFlag(String val,CIni sapConfig,String processName){
		try {
			String val1=sapConfig.getSection("PurchasingFlags").getValue("PurchaseOrder");
			if(val.equals(val1)) return 1;
			val1=sapConfig.getSection("PurchasingFlags").getValue("Contract");
			if(val.equals(val1)) return 2;
			val1=sapConfig.getSection("PurchasingFlags").getValue("Invoice");
			if(val.equals(val1)) return 3;
		}catch (Exception e) {
			String msg=processName+
			": Error Occured in method 'Purchasing.GetPurchasingFlag' :"+ e.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(null,msg,e,true,processName,false);
		}

		return 0;
	}
	
	/**
	 * Returns the packages in IDoc order, or null when no PISTY segment is found or an exception
	 * occurs.
	 */
	public static IData[] GetPurchasingParams(IData idocDoc,CIni sapConfig,String processName){
		try {
			int log_ind=0;
			String val=sapConfig.getSection("ToProcess").getValue("Log");
			// Any Log value starting with Y or y turns on per-segment logging.
			if(val.startsWith("Y") || val.startsWith("y")) log_ind=1;
			IData result=null;
			IData doc_segment_input=null;
			int array_counter=0;
			IDataCursor TempCursor=null;
			IData[] return_array_doc=null;
			String previousEbeln="check";
			String ebeln=null;
			String zeitp=null;
	
			TempCursor=idocDoc.getCursor();
			// The configured Purchasing key names the top-level field of the IDoc document. Its
			// first child is taken as ROOT.
			TempCursor.first(sapConfig.getSection("IDOCs").getValue("Purchasing"));
			IData rootDoc=(IData)TempCursor.getValue();
			TempCursor.destroy();
	
			TempCursor=rootDoc.getCursor(); // only one IData in a root object. No sanity check
			TempCursor.first();
			rootDoc = (IData)TempCursor.getValue(); //rootDoc is the IData of ROOT
			TempCursor.destroy();
	
			IDataCursor segDocCursor= rootDoc.getCursor();
			while(segDocCursor.hasMoreData()){  //going through the child segments of ROOT
			
				segDocCursor.next();
				
		
		
				if (log_ind==1) LogHandler.writeLog(null,"\tSegment name: "+segDocCursor.getKey(),null,false,processName,false);
				// Segments are matched by key prefix, so any key that starts with the configured
				// PISTY name is processed.
				if(segDocCursor.getKey().startsWith(sapConfig.getSection("IDocSegmentNames").getValue("PISTY"))){
					IData fieldDoc=(IData)segDocCursor.getValue();
					IDataCursor fieldDocCursor=fieldDoc.getCursor();         
					fieldDocCursor.first("EBELN");
					ebeln=(String)fieldDocCursor.getValue();
					if (log_ind==1) LogHandler.writeLog(null,"\t\tField (name - value): IN_EBELN - "+ebeln,null,false,processName,false);
					// Only consecutive PISTY segments with the same EBELN collapse into one
					// package, since previousEbeln holds just the previous EBELN; EBELN A, A, B, A gives
					// three packages (bapiIn0 to bapiIn2).
					if(!previousEbeln.equals(ebeln)){
						previousEbeln=new String(ebeln);
						fieldDocCursor.first("ZEITP");
						// ZEITP is read only from the first segment of a run. Later segments with
						// the same EBELN add nothing.
						zeitp=(String)fieldDocCursor.getValue();		
						fieldDocCursor.destroy();
						if (log_ind==1) LogHandler.writeLog(null,"\t\tField (name - value): IN_ZEITP - "+zeitp,null,false,processName,false);
		
						doc_segment_input=null;
						doc_segment_input=IDataFactory.create();
						TempCursor=doc_segment_input.getCursor();
						TempCursor.first();
						TempCursor.insertAfter("IN_ZEITP",zeitp);
						TempCursor.insertAfter("IN_EBELN",ebeln);
						TempCursor.destroy();
						// Keys bapiIn0, bapiIn1 and so on stay distinct, and array_counter ends up
						// equal to the number of packages.
						String value_passed_by_array="bapiIn"+array_counter++;
						if(result==null) result=IDataFactory.create();
						TempCursor=result.getCursor();
						TempCursor.last();
						TempCursor.insertAfter(value_passed_by_array,doc_segment_input);
						TempCursor.destroy();
					}
				}
			}
	
			segDocCursor.destroy();
			// A null result means the loop found no PISTY segment at all.
			if(result==null) return null;
			return_array_doc=new IData[array_counter];
	
			TempCursor=result.getCursor();
			// The cursor walks result in insertion order, so return_array_doc[i] is the package
			// stored under bapiIn + i.
			for(int i=0;i<array_counter;i++){
	      			return_array_doc[i]=IDataFactory.create();
	      			TempCursor.next();
	      			return_array_doc[i]=(IData)TempCursor.getValue();
			}
			TempCursor.destroy(); 
		
			return return_array_doc;
		}catch (Exception e) {
			String msg=processName+
			": Error Occured in method 'Purchasing.GetPurchasingParams' :" +e.toString();
			Debug.log(4,msg);
			LogHandler.writeLog(null,msg,e,true,processName,false);
		   	return null;
		}

	}

/**
 * Returns one IData per distinct material/plant pair of OUT_TABLE, holding IN_MATNR and IN_WERKS,
 * an empty array when no row has a material number, or null on an error.
 */
public static synchronized IData[] GetMaterialMap(IData all,String processName){
	try  {

		IData result=null;
		int array_counter=0;
		IDataCursor cursor1=null;
		IDataCursor cursor2=null;
		IData[] return_array_doc=null;
		boolean alreadyListed=false;
		String materKey="";

		// sendMaterialCom acts as a seen-set: its values are matnr+werks strings for pairs already
		// emitted.
		IData sendMaterialCom=IDataFactory.create();
		cursor1=all.getCursor();
		cursor1.first("OUT_TABLE");
		Table tableIn=(Table) cursor1.getValue(); //tableIn is retrieved
		cursor1.destroy();
		for(int i=0;i<tableIn.getRowCount();i++){
			alreadyListed=false;
			Values rowIn=tableIn.getRow(i);
			String matnr=rowIn.getString("MATNR");
			String werks=rowIn.getString("WERKS");    
			// Rows without a material number are skipped, so their plant never produces a request.
			if(matnr==null || matnr.equals("")) continue;

			cursor2=sendMaterialCom.getCursor();
			while(cursor2.hasMoreData()){
				cursor2.next();
				// Pairs are compared as one concatenated string. Rows (100,A1), (100,A1), (100,B2)
				// give materialMap0 {100,A1} and materialMap1 {100,B2}.
				if((((String)cursor2.getValue())).equals(matnr+werks)){
					alreadyListed=true;
					break;
				}else alreadyListed=false;
			}

			if(!alreadyListed) {
				IData sendMaterial=IDataFactory.create();
				IDataCursor cursor_x=sendMaterial.getCursor();
				cursor_x.insertAfter("IN_MATNR",matnr);
				cursor_x.insertAfter("IN_WERKS",werks);
				cursor_x.destroy();

				materKey="materialMap"+array_counter++;
				if(result==null) result=IDataFactory.create();

				IDataCursor cursor_y=result.getCursor();
				cursor_y.last();
				cursor_y.insertAfter(materKey,sendMaterial);
				cursor_y.destroy();		

				// The seen-key uses array_counter after its increment, so the first pair is stored
				// as check1. The keys only need to be distinct, because only the values are
				// compared.
				cursor2.last();	
				cursor2.insertAfter("check"+array_counter,matnr+werks); 
			}
			cursor2.destroy();
		}

		// An empty array, unlike null, tells the caller there were no materials, and the caller's
		// loop then runs zero times.
		if(result==null) return new IData[0];
		return_array_doc=new IData[array_counter];
		IDataCursor tempcur=result.getCursor();
		for(int j=0;j<array_counter;j++){
			return_array_doc[j]=IDataFactory.create();
			tempcur.next();
			return_array_doc[j]=(IData)tempcur.getValue();
		}
		tempcur.destroy(); 
		return return_array_doc;
	}catch (Exception e) {
		String msg=processName+": Error Occured in method 'Purchasing.GetMaterialMap' :" +e.toString();
		Debug.log(4,msg);
		LogHandler.writeLog(null,msg,e,true,processName,false);
		return null;
	}
}

/**
 * Looks up the language for the plant in the SPRAS section, keyed by the IN_WERKS value. It adds
 * that language and a null IN_LGORT to inDoc in place and returns the same document, or null on an
 * exception.
 */
public static IData FillMaterialMap(IData inDoc,CIni sapConfig,String processName){
	IDataCursor cursor=inDoc.getCursor();
	try{
		cursor.first("IN_WERKS");
		String werks=(String)cursor.getValue();
		String language=sapConfig.getSection("SPRAS").getValue(werks);
		// The cursor is still on IN_WERKS, so IN_SPRAS goes right after it, and IN_LGORT then
		// follows IN_SPRAS.
		cursor.insertAfter("IN_SPRAS",language);
		cursor.insertAfter("IN_LGORT",null);
	}catch(Exception e){
		String msg=processName+
		": Error Occured in method 'Purchasing.FillMaterialMap' :" +e.toString();
		Debug.log(4,msg);
		LogHandler.writeLog(null,msg,e,true,processName,false);
		return null;
	}
	cursor.destroy();
	return inDoc;
	}//end of FillMaterialMap
	 
} // end of Purchasing
