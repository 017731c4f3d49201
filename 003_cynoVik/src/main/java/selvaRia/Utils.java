/*
 * Manages generated flow services that live as subdirectories of a fixed package namespace folder:
 * it lists them with their settings and creates, edits and removes them. Each service is a
 * directory holding a node.ndf and a flow.xml written from templates, and GetParams parses that
 * flow.xml back to recover the invoked function and the configFileName setter value. The pipeline
 * entry points read their inputs through an IData cursor. They report validation failures by
 * appending an "error" key and returning rather than by throwing. Services whose function is not
 * "SapInbound" are paired with a repeating scheduler task, found by matching its service name
 * "selvaRia:<name>".
 */
package selvaRia;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import cynoVik.LogHandler;

/**
 * Holds only static members; the serviceFilePath folder is the shared state that every listing,
 * path check and file helper builds on.
 */
public final class Utils {


	/** used for locating the Services */
	private static String serviceFilePath = "packages" + File.separator + "mroMxSapR3LINK" + File.separator +  
	                                        "ns" + File.separator + "mroMxSapR3LINKServices";

	
	/**
	 * Builds one record per service and appends all of them as serviceArray at the end of the
	 * pipeline. Records are keyed service0, service1, ... in directory listing order. With no
	 * services, serviceArray is inserted as null.
	 */
	public static final void GetServices(IData input) throws ServiceException{
		IData serviceArray  = null;
		IDataCursor cursor = input.getCursor();
		// find all configuration services
		String[] serviceNames = GetServices();
		int i = 0;
		// make array of record
		for (int j=0; j<serviceNames.length; j++){
			// make IData for service
			IData serviceRecord = GetParams(serviceNames[j]);
			IDataCursor crs = serviceRecord.getCursor();
			crs.first("function");
			String function = (String)crs.getValue();
			// Inbound services have no scheduler task, so their interval shows as "-"; for the
			// others, GetSchedulerInterval returns null when no task matches.
			String interval = "-";
			if ( !function.equals("SapInbound") ){
				interval = GetSchedulerInterval(serviceNames[j]);
			}
			// Moving to the first key makes the two inserts land ahead of the function and
			// configFileName entries that GetParams produced.
			crs.first();
			crs.insertBefore("interval"    , interval);
			crs.insertBefore("serviceName" , serviceNames[j]);
			
			crs.destroy();
			// make array
			if (serviceArray == null)
				serviceArray = IDataFactory.create();
			IDataCursor crs2 = serviceArray.getCursor();
			// The post-incremented counter gives each record a unique key, e.g. the third service
			// listed goes under service2.
			crs2.insertAfter("service"+i++, serviceRecord);
			crs2.destroy();
		}
		// Positioning on the last key makes insertAfter append serviceArray after all existing
		// pipeline keys.
		cursor.last();
		cursor.insertAfter("serviceArray", serviceArray);
		cursor.destroy();
	}

	/**
	 * Create New Service
	 * @param input pipeline with name, function and configuration file of the service
	 * @throws ServiceException
	 */
	public static final void CreateNewService(IData input) throws ServiceException {
		// Reads name, function and configFile from the pipeline. Each failed check appends an
		// error key and returns before anything is written to disk.
		IDataCursor cur = input.getCursor();
		cur.first("name");
		String name = (String) cur.getValue();
		cur.first("function");
		String function = (String) cur.getValue();
		cur.first("configFile");
		String configFile = (String) cur.getValue();
		
		// check service name filed
		if (name.trim() == null || name.equals("")) {
			cur.last();
			cur.insertAfter("error", "Service Name is NULL !");
			cur.destroy();
			return;
		}
		// check that the service directory stays inside the services folder
		if (!isInServiceFolder(name)) {
			cur.last();
			cur.insertAfter("error", "Service Name \"" + name + "\" is invalid!");
			cur.destroy();
			return;
		}
		// check configuration file field
		if (configFile.trim() == null || configFile.equals("")) {
			cur.last();
			cur.insertAfter("error", "Configuration File is NULL !");
			cur.destroy();
			return;
		}
		
		// check that there is no existing Service name and configuration file
		String[] serviceNames = GetServices();
		// Rejects a name that matches an existing service directory. Also rejects a configuration
		// file when any existing service's flow.xml already sets the same configFileName, so each
		// config file belongs to one service.
		for (int i=0; i<serviceNames.length; i++) {
			if (serviceNames[i].equals(name)) {
				cur.last();
				cur.insertAfter("error", "Service Name \"" + name + "\" is already exist!");
				cur.destroy();
				return;
			}
			// get params
			IData serviceRecord = GetParams(serviceNames[i]);
			IDataCursor crs = serviceRecord.getCursor();
			crs.first("configFileName");
			String existConfigFileName = (String) crs.getValue();
			crs.destroy();
			if (configFile.equals(existConfigFileName)){
				cur.last();
				cur.insertAfter("error", "Configuration File \"" + configFile + "\" is already used!");
				cur.destroy();
				return;
			}
		}

		// create directory
		File dir = new File(serviceFilePath + File.separator + name);
		// The node definition is written before the flow. A write failure in CreateNode is only
		// logged, while CreateFlow rethrows it as a ServiceException.
		dir.mkdir();
		
		// NODE definition
		CreateNode(serviceFilePath + File.separator + name);
		// FLOW with the given function, configuration file and process name
		CreateFlow(serviceFilePath + File.separator + name, function, configFile , name);
		
	}
	

	/**
	 * Edit Service
	 * @param input pipeline with name, function, configuration file and interval of the service
	 * @throws ServiceException
	 */
	public static final void EditService(IData input) throws ServiceException {
		// Rewrites an existing service's flow.xml with a new function and configuration file and,
		// for non-inbound services, sets its scheduler interval. Validation failures append an
		// error key and return.
		IDataCursor cur = input.getCursor();
		cur.first("name");
		String name = (String) cur.getValue();
		cur.first("function");
		String function = (String) cur.getValue();
		cur.first("configFile");
		String configFile = (String) cur.getValue();
		cur.first("interval");
		String interval = (String) cur.getValue();
		
		// check configuration file field
		if (configFile.trim() == null || configFile.equals("")) {
			cur.last();
			cur.insertAfter("error", "Configuration File is NULL !");
			cur.destroy();
			return;
		}
		// check Interval number - not in use for inbound services
		if ( !function.equals("SapInbound") ){
			// For non-inbound services the interval must parse as an int, e.g. "60" passes while
			// "1m" or "" is reported as not a number.
			try{
				Integer.parseInt(interval);
			}catch (NumberFormatException e) {
				cur.last();
				cur.insertAfter("error", "Scheduler Interval isn't a Number !");
				cur.destroy();
				return;
			}
			// check Interval field
			if (interval.trim() == null || interval.equals("")) {
				cur.last();
				cur.insertAfter("error", "Scheduler Interval is NULL !");
				cur.destroy();
				return;
			}
		}
		// check that there is no existing configuration file
		String[] serviceNames = GetServices();
		// No other service may use the same configuration file, but the service being edited may
		// keep its own.
		for (int i=0; i<serviceNames.length; i++) {
			// get params
			IData serviceRecord = GetParams(serviceNames[i]);
			IDataCursor crs = serviceRecord.getCursor();
			crs.first("configFileName");
			String existConfigFileName = (String) crs.getValue();
			crs.destroy();
			if (configFile.equals(existConfigFileName) && !name.equals(serviceNames[i]) ){
				cur.last();
				cur.insertAfter("error", "Configuration File \"" + configFile + "\" is already used!");
				cur.destroy();
				return;
			}
		}
		
		// check that the service directory stays inside the services folder
		if (!isInServiceFolder(name)) {
			cur.last();
			cur.insertAfter("error", "Service Name \"" + name + "\" is invalid!");
			cur.destroy();
			return;
		}
		// delete the flow file
		DeleteFlow(serviceFilePath + File.separator + name);
		// FLOW with the given function, configuration file and process name
		CreateFlow(serviceFilePath + File.separator + name, function, configFile , name);
		
		// Update Interval
		if ( !function.equals("SapInbound") ){
			// Updates the matching scheduler task or adds one if none exists, so a service without
			// a task gains one when edited.
			UpdateSchedulerInterval(name, interval);
		}
	
	}

	/**
	 * Remove Service
	 * @param input pipeline with name and function of the service
	 * @throws ServiceException
	 */
	public static final void RemoveService(IData input) throws ServiceException {
		// Needs name and function; function decides whether a scheduler task is also cancelled.
		IDataCursor cur = input.getCursor();
		cur.first("name");
		String name = (String) cur.getValue();
		cur.first("function");
		String function = (String) cur.getValue();
		
		// check that the service directory stays inside the services folder
		if (!isInServiceFolder(name)) {
			cur.last();
			cur.insertAfter("error", "Service Name \"" + name + "\" is invalid!");
			cur.destroy();
			return;
		}
		// delete NDF and Flow
		DeleteNode(serviceFilePath + File.separator + name);
		DeleteFlow(serviceFilePath + File.separator + name);
		DeleteDirectory(serviceFilePath + File.separator + name);
		// Delete from Scheduler
		if ( !function.equals("SapInbound") ){
			// Inbound services have no task; for the others, a missing task is skipped by
			// RemoveSchedulerTask without error.
			RemoveSchedulerTask(name);
		}
	}


	/**
	 * Check that the directory of the given service lies inside the services folder
	 */
	private static boolean isInServiceFolder(String name) {
		// A null name can never name a directory under the folder.
		if (name == null) {
			return false;
		}
		try {
			// Canonical paths resolve "." and ".." segments, so a name such as "../other" ends up
			// outside the base and fails the prefix test.
			String base = new File(serviceFilePath).getCanonicalPath();
			String target = new File(serviceFilePath + File.separator + name).getCanonicalPath();
			// The trailing separator stops a sibling folder whose name merely starts with the base
			// name from passing. It also rejects an empty name, whose path resolves to the base
			// itself.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}

	/**
	 *    find all services in the directory, the Utils service remain there
	 */
	public static final String[] GetServices() throws ServiceException{
		// read file names
		String[] serviceNames = new File( serviceFilePath ).list();
		//  count the service name witout the Utils
		int n=0;
		// Makes two passes over the listing. The first counts entries other than Utils and names
		// ending in .idf to size the array, and the second copies them in listing order. Every
		// other entry, file or directory, counts as a service, and File.list gives no sorted
		// order.
		for (int i=0; i<serviceNames.length; i++){
			if ( !serviceNames[i].equals("Utils") && !serviceNames[i].endsWith(".idf") ){
				n++;
			}
		}
		// copy the real services to the new string array
		String[] realServices = new String[n];
		int j=0;
		for (int i=0; i<serviceNames.length; i++){
			if ( !serviceNames[i].equals("Utils") && !serviceNames[i].endsWith(".idf") ){
				realServices[j] = serviceNames[i];
				j++;
			}
		}
		return realServices;
	} 


	/**
	 * Get parameters from the xml files
	 * @param serviceName name of service
	 * @throws ServiceException
	 */
	public static final IData GetParams(String serviceName) throws ServiceException {
		// Loads flow.xml through cynoVik.Utils.GetXMLString and parses it with pub.web
		// stringToDocument and documentToRecord. It then walks FLOW, INVOKE and its MAP elements
		// to recover the function and the configFileName setter value.
		IData config = null;
		String configFileName = null;
		String xmlstring = null;
		//load the xml from file as string
		xmlstring   = (String) cynoVik.Utils.GetXMLString("flow.xml",serviceFilePath + File.separator + serviceName, "other").get(0);
		try{
			// make document from string
			IData doc1      = IDataFactory.create();
			IDataCursor crs = doc1.getCursor();
			crs.insertAfter("xmldata", xmlstring);
			Service.doInvoke("pub.web","stringToDocument",doc1);
			Service.doInvoke("pub.web","documentToRecord",doc1);
			// The parsed root element is read from boundNode; below it, attributes are read as
			// keys prefixed with @ and element text as *body.
			crs.first("boundNode");
			config = (IData) crs.getValue();
			crs.destroy();
		}catch (Exception e) {
			String stg = "other: Error Occured in method 'Utils.GetConfigFile' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
		IDataCursor crs = config.getCursor();
		crs.first("FLOW");
		IDataCursor crs2 = ((IData)crs.getValue()).getCursor();
		crs2.first("INVOKE");
		IData invoke = (IData)crs2.getValue();
		crs2.destroy();
		crs2 = invoke.getCursor();
		crs2.first("@SERVICE");
		String service = (String)crs2.getValue();
		// The function is the part after the first colon, e.g. "cynoVik.Start:SapInbound" gives
		// "SapInbound"; with no colon, indexOf is -1 and the whole string is kept.
		String serviceFunction = service.substring(service.indexOf(":")+1);
		crs2.first("MAP");
		IData[] arr = (IData[])crs2.getValue();
		crs2.destroy();
		for ( int i=0; i<arr.length; i++){
			crs2 = arr[i].getCursor();
			crs2.first("@MODE");
			String mode = (String)crs2.getValue();
			// The walk stops at the first MAP whose mode is OUTPUT, so only setters in the maps
			// before it are read.
			if ( mode.equals("OUTPUT")){
				break;
			}
			crs2.first("MAPSET");
			IData[] arr2 = (IData[])crs2.getValue();
			for ( int j=0; j<arr2.length; j++){
				IDataCursor crs3 = arr2[j].getCursor();
				crs3.first("@FIELD");
				String field = (String)crs3.getValue();
				// CreateFlow writes this FIELD as "/configFileName;1;0", so a prefix match finds
				// it, and the value is the text of DATA/Values/value; if several setters match,
				// the last one wins.
				if ( field.startsWith("/configFileName")){
					crs3.first("DATA");
					IDataCursor crs4 = ((IData)crs3.getValue()).getCursor();
					crs4.first("Values");
					IData values = (IData)crs4.getValue();
					crs4.destroy();
					crs4 = values.getCursor();
					crs4.first("value");
					values = (IData)crs4.getValue();
					crs4.destroy();
					crs4 = values.getCursor();
					crs4.first("*body");
					configFileName = (String)crs4.getValue();
					crs4.destroy();
				}
				crs3.destroy();
			}
			crs2.destroy();
		}
		// Returns only function and configFileName; configFileName stays null when no matching
		// setter exists.
		IData configFile = IDataFactory.create();
		crs2 = configFile.getCursor();
		crs2.insertAfter("function"     , serviceFunction);
		crs2.insertAfter("configFileName"  , configFileName);
		crs2.destroy();
		return configFile;
	}
	
	
	/**
	 * Create a node.ndf file at the name of the service implementation
	 */
	public static final void CreateNode(String serviceFilePath) throws ServiceException{
		// Fixed service properties: a non-stateless flow service with caching and prefetch off,
		// brief auditing and no input or output validation; nothing here depends on the service
		// name.
		String returnNode = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n" +
			"<value name=\"svc_type\">flow</value>\n<value name=\"svc_subtype\">default</value>\n" +
			"<value name=\"svc_sigtype\">java 3.5</value>\n<value name=\"stateless\">no</value>\n" +
			"<value name=\"caching\">no</value>\n<value name=\"prefetch\">no</value>\n" + 
			"<value name=\"cache_ttl\">15</value>\n<value name=\"prefetch_level\">1</value>\n" +
			"<value name=\"audit_level\">brief</value>\n<value name=\"check_internal_acls\">no</value>\n" +
			"<value name=\"svc_in_validator_options\">none</value>\n<value name=\"svc_out_validator_options\">none</value>\n" +
			"</Values>";
		// createNewFile returns false for an existing file and FileWriter then truncates it, so an
		// existing node.ndf is overwritten.
		File node = new File(serviceFilePath + File.separator +"node.ndf");
		try{
			node.createNewFile();
			//use FileWriter to write file
			FileWriter fw = new FileWriter(node);
			fw.write(returnNode);
			fw.close();
		}catch (Exception e) {
			String stg = "other: Error Occured in method 'Utils.CreateNode' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
	}

	/**
	 * Create a Flow.xml file at the name of the service implementation
	 */
	public static final void CreateFlow(String serviceFilePath,String function, String configFile, String processName) throws ServiceException{
		// The template invokes cynoVik.Start:<function> and sets two string inputs, configFileName
		// and processName, as constants. GetParams later reads the configFileName setter back from
		// exactly this structure.
		String returnFlowXML = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<FLOW VERSION=\"3.0\" CLEANUP=\"true\">\n" +
			"<!-- nodes -->\n" +
			"<INVOKE TIMEOUT=\"\" SERVICE=\"cynoVik.Start:" + function + "\" VALIDATE-IN=\"$none\" VALIDATE-OUT=\"$none\">\n" +
			"<COMMENT></COMMENT>\n" +
			"<!-- nodes -->\n" +
			"<MAP MODE=\"INPUT\">\n" +
			"<MAPTARGET>\n" +
			"<Values version=\"2.0\">\n<record name=\"xml\" javaclass=\"com.wm.util.Values\">\n" +
			"<value name=\"node_type\">record</value>\n<value name=\"field_type\">record</value>\n" + 
			"<value name=\"field_dim\">0</value>\n<value name=\"field_opt\">false</value>\n" +
			"<array name=\"rec_fields\" type=\"record\" depth=\"1\">\n<record javaclass=\"com.wm.util.Values\">\n" +
			"<value name=\"node_type\">record</value>\n<value name=\"field_name\">configFileName</value>\n" +
			"<value name=\"field_type\">string</value>\n<value name=\"field_dim\">0</value>\n" +
			"<value name=\"field_opt\">false</value>\n</record>\n" +
			"<record javaclass=\"com.wm.util.Values\">\n<value name=\"node_type\">record</value>\n" +
			"<value name=\"field_name\">processName</value>\n<value name=\"field_type\">string</value>\n" +
			"<value name=\"field_dim\">0</value>\n<value name=\"field_opt\">false</value>\n" +
			"</record>\n" +
			"</array>\n<value name=\"rec_closed\">false</value>\n</record>\n</Values>\n" +
			"</MAPTARGET>\n<MAPSOURCE>\n<Values version=\"2.0\">\n<record name=\"xml\" javaclass=\"com.wm.util.Values\">\n" +
			"<value name=\"node_type\">record</value>\n<value name=\"field_type\">record</value>\n" +
			"<value name=\"field_dim\">0</value>\n<value name=\"field_opt\">false</value>\n" +
			"<list name=\"rec_fields\">\n</list>\n<value name=\"rec_closed\">false</value>\n</record>\n</Values>\n" +
			"</MAPSOURCE>\n<!-- nodes -->\n" +
			"<MAPSET NAME=\"Setter\" OVERWRITE=\"true\" VARIABLES=\"false\" FIELD=\"/configFileName;1;0\">\n" +
			"<DATA ENCODING=\"XMLValues\" I18N=\"true\">\n" +
			"<Values version=\"2.0\">\n<value name=\"xml\">" + escapeXml(configFile) + "</value>\n" +
			"<record name=\"type\" javaclass=\"com.wm.util.Values\">\n<value name=\"node_type\">record</value>\n"+
			"<value name=\"field_name\">configFileName</value>\n<value name=\"field_type\">string</value>\n" +
			"<value name=\"field_dim\">0</value>\n<value name=\"field_opt\">false</value>\n" +
			"</record>\n</Values>\n</DATA></MAPSET>" +
			"<MAPSET NAME=\"Setter\" OVERWRITE=\"true\" VARIABLES=\"false\" FIELD=\"/processName;1;0\">\n" +
			"<DATA ENCODING=\"XMLValues\" I18N=\"true\">\n" +
			"<Values version=\"2.0\">\n<value name=\"xml\">" + escapeXml(processName) + "</value>\n" +
			"<record name=\"type\" javaclass=\"com.wm.util.Values\">\n<value name=\"node_type\">record</value>\n"+
			"<value name=\"field_name\">processName</value>\n<value name=\"field_type\">string</value>\n" +
			"<value name=\"field_dim\">0</value>\n<value name=\"field_opt\">false</value>\n" +
			"</record>\n</Values>\n</DATA></MAPSET></MAP>\n" +
			"<MAP MODE=\"OUTPUT\">\n</MAP></INVOKE></FLOW>\n";
		// Writes the same way as CreateNode, overwriting any existing flow.xml. If writing fails,
		// the error is logged and then rethrown, so the calling service fails.
		File flow = new File(serviceFilePath + File.separator +"flow.xml");
		try{
			flow.createNewFile();
			//use FileWriter to write file
			FileWriter fw = new FileWriter(flow);
			fw.write(returnFlowXML);
			fw.close();
		}catch (Exception e) {
			String stg = "other: Error Occured in method 'Utils.CreateFlow' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
			throw new ServiceException(stg);
		}
	}

	/**
	 * Escape a value for use as XML text content
	 */
	private static String escapeXml(String value) {
		// A null value passes through unchanged, and string concatenation in CreateFlow then
		// writes it as the text "null".
		if (value == null) {
			return value;
		}
		// The ampersand is replaced first so the entities added for < and > are not escaped twice,
		// e.g. "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Delete a Flow.xml file
	 */
	public static final void DeleteFlow(String serviceFilePath) throws ServiceException{
		// File.delete reports failure by returning false rather than throwing, so a missing
		// flow.xml passes silently; the catch only sees runtime exceptions such as a security
		// refusal.
		File flow = new File(serviceFilePath + File.separator +"flow.xml");
		try{
			flow.delete();
		}catch (Exception e) {
			String stg = "other: Error Occured in method 'Utils.DeleteFlow' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
	}

	/**
	 * Delete a node.ndf file
	 */
	public static final void DeleteNode(String serviceFilePath) throws ServiceException{
		// A missing node.ndf leaves nothing to delete and no error is reported.
		File node = new File(serviceFilePath + File.separator +"node.ndf");
		try{
			node.delete();
		}catch (Exception e) {
			String stg = "other: Error Occured in method 'Utils.DeleteNode' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
	}

	/**
	 * Delete a service directory
	 */
	public static final void DeleteDirectory(String directoryname) throws ServiceException{
		// Only an empty directory is removed; if files remain, the directory stays and GetServices
		// still lists it.
		File dir = new File(directoryname);
		try{
			dir.delete();
		}catch (Exception e) {
			String stg = "other: Error Occured in method 'Utils.Directory' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
	}


	/**
	 * Get Scheduler Task ID according to Service name
	 */
	public static final synchronized String GetSchedulerTaskID(String serviceName) throws ServiceException {
		// Asks pub.scheduler for every task ID and calls getTaskInfo on each, matching the task's
		// service against "selvaRia:" plus the name. When several tasks match, the last one listed
		// is returned, and null means none matched or the query failed. The synchronized methods
		// all lock the Utils class, and the other scheduler helpers call this one while holding
		// that lock.
		String taskID = null;
		try{
			IData idata = null;
			IDataCursor crs = null;
			IDataCursor crs2 = null;
			// Query Scheduler Tasks
			idata = Service.doInvoke("pub.scheduler", "getTaskIDs", null);
			crs = idata.getCursor();
			crs.first("taskIDs");
			String[] taskIDs = (String[])crs.getValue();
			crs.destroy();
			//find task according to task ID
			for (int i = 0; i < taskIDs.length; i++) {
				idata = IDataFactory.create();
				crs2 = idata.getCursor();
				crs2.insertAfter("taskID", taskIDs[i]);
				// The task's service is read back from the same IData passed to the call, through
				// the cursor created before it.
				Service.doInvoke("pub.scheduler", "getTaskInfo", idata);
				crs2.first("service");
				String service = (String)crs2.getValue();
				if (service.equals("selvaRia:" + serviceName)){
					taskID=taskIDs[i];
				}
				crs2.destroy();
			}
		}catch (Exception e) {
			String stg = "Error Occured in method 'Utils.GetSchedulerTaskID' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
		return taskID;
	}

	/**
	 * Get Scheduler Task Interval according to Service name
	 */
	public static final synchronized String GetSchedulerInterval(String serviceName) throws ServiceException {
		// Returns the interval string from the repeatingTaskInfo of the matching task, or null
		// when no task exists or any lookup fails.
		String currInterval = null;
		try{
			IData idata; 
			IDataCursor crs;
			String taskID = GetSchedulerTaskID(serviceName);
			//check that the task is exist 
			if ( taskID == null ){
				return currInterval ;
			}
			//get task details
			idata = IDataFactory.create();
			crs   = idata.getCursor();
			crs.insertAfter("taskID", taskID);
			Service.doInvoke("pub.scheduler", "getTaskInfo", idata);
			crs.first("repeatingTaskInfo");
			IData taskInfo = (IData)crs.getValue();
			crs.destroy();
			IDataCursor childCrs = taskInfo.getCursor();
			childCrs.first("interval");
			currInterval = (String)childCrs.getValue();
			childCrs.destroy();
		}catch (Exception e) {
			String stg = "Error Occured in method 'Utils.GetSchedulerInterval' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
		return currInterval;
	}

	/**
	 * Update Scheduler Task Interval - set new interval
	 */
	public static final synchronized void UpdateSchedulerInterval(String serviceName, String interval) throws ServiceException {
		// Adds a repeating task when none matches, or else updates only the interval of the
		// existing one; errors are logged, not thrown.
		try{
			IData idata; 
			IDataCursor crs;
			String taskID = GetSchedulerTaskID(serviceName);
			// if task doesn't exist the create new task
			if ( taskID == null ){
				idata = IDataFactory.create();
				crs   = idata.getCursor();
				// Uses the same "selvaRia:" prefix that GetSchedulerTaskID matches, so later edits
				// and removals find this task; it runs as Administrator.
				crs.insertAfter("service", "selvaRia:" + serviceName);
				crs.insertAfter("runAsUser", "Administrator");
				crs.insertAfter("persistJob", "true");
				crs.insertAfter("interval", interval);
				crs.insertAfter("doNotOverlap", "true");
				crs.destroy();
				// add new task
				Service.doInvoke("pub.scheduler", "addRepeatingTask", idata);
			}else{
				// otherwise update the exist task
				idata = IDataFactory.create();
				crs   = idata.getCursor();
				crs.insertAfter("taskID", taskID);
				crs.insertAfter("interval", interval);
				crs.destroy();
				// update the task
				Service.doInvoke("pub.scheduler", "updateRepeatingTask", idata);
			}
		}catch (Exception e) {
			String stg = "Error Occured in method 'Utils.UpdateSchedulerInterval' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
	}

	/**
	 * Remove Scheduler Task
	 */
	public static final synchronized void RemoveSchedulerTask(String serviceName) throws ServiceException {
		// Cancels the matching task through pub.scheduler cancelTask; a service with no task is
		// left alone, and failures are only logged.
		try{
			IData idata; 
			IDataCursor crs;
			String taskID = GetSchedulerTaskID(serviceName);
			//check that the task is exist 
			if ( taskID == null ){
				return;
			}
			// otherwise remove the task
			idata = IDataFactory.create();
			crs   = idata.getCursor();
			crs.insertAfter("taskID", taskID);
			crs.destroy();
			// cancel the task
			Service.doInvoke("pub.scheduler", "cancelTask", idata);
		}catch (Exception e) {
			String stg = "Error Occured in method 'Utils.RemoveSchedulerTask' :" + e.toString();
			Debug.log(4,stg);
			LogHandler.writeLog(null, stg, e, true, "other", false);
		}
	}


}
