/*
 * Manages a set of flow services kept as subfolders of one fixed namespace folder, together with
 * their repeating scheduler tasks. The pipeline entry points read their inputs from the IData they
 * are given and report results by appending to it. They report rejected input as an "error" entry
 * rather than throwing. GetServices lists the folders, and GetParams parses each folder's flow.xml
 * back into the invoked function and its configFileName. Create, edit and remove write or delete
 * node.ndf, flow.xml and the folder in a fixed order. The synchronized scheduler helpers find a
 * task by matching its service string to the folder name. Services whose function is "sapinbound",
 * compared case-insensitively, never get a scheduler task.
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
 * <desc>#################################################################<br>
 * # INTEGRATION: selvaRia<br>
 * # MODULE : selvaRia<br>
 * # Type : Service<br>
 * # Desc : Services that handle operations on services<br>
 * #################################################################
 * </desc>
 */
public final class Utils
{
    //############################################################################
    // Static Fields
    //############################################################################
    private static String serviceFilePath = "packages" + File.separator + "mroMxSapR3LINK" + File.separator + "ns" + File.separator + "mroMxSapR3LINKServices";
    
    /**
     * GetServices<br>
     *
     * @param input IData defining the input data
     * @throws ServiceException ...
     */
    public static final void GetServices(IData input) throws ServiceException	
    {
        // Stays null when GetServices returns no names, and in that case serviceArray is added
        // with a null value.
        IData services = null;
        IDataCursor cursorIn = input.getCursor();

             // For each folder, its flow.xml is parsed, the scheduler is queried, and the result
             // becomes one entry of the output document.
             String[] list = GetServices();
             int counter = 0;
             for (int i=0; i<(list).length; i++) {
                  IData service = GetParams(list[i]);
                  IDataCursor cursor = service.getCursor();
                  // GetParams puts "function" and "configFileName" in the record it returns, so
                  // this reads the function recovered from the INVOKE element's service attribute.
                  cursor.first("function");
                  String function = ((String) cursor.getValue());
                  // "-" marks an inbound service with no scheduler task. For other services
                  // GetSchedulerInterval returns null when no task matches the folder name.
                  String interval = "-";
                  if (!function.toLowerCase().equals("sapinbound")) 
                      interval = GetSchedulerInterval(list[i]);
                  // Both new keys go ahead of the parsed function and configFileName entries, so
                  // each service record carries its name and interval along with the flow data.
                  cursor.first();
                  cursor.insertBefore("interval", interval);
                  cursor.insertBefore("serviceName", list[i]);
                  cursor.destroy();
                  if (services == null) services = IDataFactory.create();
                  IDataCursor cursorArray= services.getCursor();
                  // Output is a document keyed service0, service1, and so on, not an array. For
                  // example, three folders give keys service0 to service2 in the order File.list
                  // returned them, which is not guaranteed to be sorted.
                  cursorArray.insertAfter("service" + counter++, service);
                  cursorArray.destroy();
             }

        // The result is appended after the caller's existing pipeline entries.
        cursorIn.last();
        cursorIn.insertAfter("serviceArray", services);
        cursorIn.destroy();
    }
	

    /**
     * CreateNewService<br>
     *
     * @param input IData defining the input data
     * @throws ServiceException ...
     */
    public static final void CreateNewService(IData input) throws ServiceException 
    {
        IDataCursor cursorIn = input.getCursor();
        
        // All three inputs are read by key from the caller's pipeline before any check runs.
        cursorIn.first("name");
        String name = ((String)cursorIn.getValue());
        
        cursorIn.first("function");
        String function = ((String)cursorIn.getValue());

        cursorIn.first("configFile");
        String configFile = ((String)cursorIn.getValue());

        // An empty name stops here with an error entry, and nothing is written to disk. A name
        // made only of spaces is not caught by this check.
        if (name.trim() == null || name.equals("")){
            cursorIn.last();
            cursorIn.insertAfter("error", "Service Name is NULL !");
            cursorIn.destroy();
            return;
        }

        if (configFile.trim() == null || configFile.equals("")){
            cursorIn.last();
            cursorIn.insertAfter("error", "Configuration File is NULL !");
            cursorIn.destroy();
            return;
        }

        // This rejects names that resolve anywhere other than directly under the services folder.
        // For example, "../x" resolves beside the folder, and "a/b" resolves to a parent of
        // base/a, so both fail the check.
        if (!isServiceFolder(name)){
            cursorIn.last();
            cursorIn.insertAfter("error", "Service Name \"" + name + "\" is invalid!");
            cursorIn.destroy();
            return;
        }

        // One pass enforces two uniqueness rules: no folder may already have this exact,
        // case-sensitive name, and no existing flow.xml may already use this configuration file.
        String list[] = GetServices();
        for (int i=0; i<(list).length; i++){
            if (list[i].equals(name)){
                cursorIn.last();
                cursorIn.insertAfter("error", "Service Name \"" + name + "\" is already exist!");
                cursorIn.destroy();
                return;
            }
            // Each existing folder's flow.xml is parsed here, so creating a service costs one XML
            // parse per existing service.
            IData service = GetParams(list[i]);
            IDataCursor cs = service.getCursor();
            cs.first("configFileName");
            String existConfigFileName = ((String)cs.getValue());
            cs.destroy();
            if (configFile.equals(existConfigFileName)){
                cursorIn.last();
                cursorIn.insertAfter("error", "Configuration File \"" + configFile + "\" is already used!");
                cursorIn.destroy();
                return;
            }
        }
        // The folder must exist before CreateNode and CreateFlow can create files in it. If
        // CreateNode fails it only logs, but if CreateFlow fails it throws a ServiceException.
        File f = new File(serviceFilePath + File.separator + name);
	f.mkdir();
        CreateNode(serviceFilePath + File.separator + name);
        CreateFlow(serviceFilePath + File.separator + name, function, configFile, name);

    }

    /**
     * EditService<br>
     *
     * @param input IData defining the input data
     * @throws ServiceException ...
     */
    public static final void EditService(IData input) throws ServiceException 
    {
        IDataCursor cursorIn = input.getCursor();
        
        cursorIn.first("name");
        String name = ((String)cursorIn.getValue());
        
        cursorIn.first("function");
        String function = ((String)cursorIn.getValue());

        cursorIn.first("configFile");
        String configFile = ((String)cursorIn.getValue());

        cursorIn.first("interval");
        String interval = ((String)cursorIn.getValue());

        // Unlike CreateNewService, the name is not checked for emptiness here. An empty name still
        // fails isServiceFolder, because it resolves to the base folder itself.
        if (configFile.trim() == null || configFile.equals("")){
            cursorIn.last();
            cursorIn.insertAfter("error", "Configuration File is NULL !");
            cursorIn.destroy();
            return;
        }
        // isServiceFolder checks only where the name resolves, not that the folder exists. For a
        // missing folder, CreateFlow's file creation fails and a ServiceException is thrown.
        if (!isServiceFolder(name)){
            cursorIn.last();
            cursorIn.insertAfter("error", "Service Name \"" + name + "\" is invalid!");
            cursorIn.destroy();
            return;
        }
        // The interval is validated only for services that get a scheduler task. An empty string
        // already fails parseInt, so it receives the not-a-number error. Values like " 30" or
        // "3000000000" are rejected, while "-5" is accepted.
        if (!function.toLowerCase().equals("sapinbound")) {
            try {
                      Integer.parseInt(interval);
            }catch(NumberFormatException nfe) {
                cursorIn.last();
                cursorIn.insertAfter("error", "Scheduler Interval isn't a Number !");
                cursorIn.destroy();
                return;
            }

            if (interval.trim() == null || interval.equals("")){
                cursorIn.last();
                cursorIn.insertAfter("error", "Scheduler Interval is NULL !");
                cursorIn.destroy();
                return;
            }
        }

        
        // A configuration file may be reused only by the service being edited. Editing "A" while
        // keeping A's own file passes, but taking a file used by "B" is rejected.
        String list[] = GetServices();
        for (int i=0; i<(list).length; i++){
            IData service = GetParams(list[i]);
            IDataCursor cs = service.getCursor();
            cs.first("configFileName");
            String existConfigFileName = ((String)cs.getValue());
            cs.destroy();
            if (configFile.equals(existConfigFileName) && !name.equals(list[i])){
                cursorIn.last();
                cursorIn.insertAfter("error", "Configuration File \"" + configFile + "\" is already used!");
                cursorIn.destroy();
                return;
            }
        }
        // Only flow.xml is replaced, and node.ndf is left as it is. If CreateFlow throws, the old
        // flow.xml has already been deleted.
        DeleteFlow(serviceFilePath + File.separator + name);
        CreateFlow(serviceFilePath + File.separator + name, function, configFile, name);
        // UpdateSchedulerInterval adds a new task when none matches the name, so editing a service
        // also creates a task it never had.
        if (!function.toLowerCase().equals("sapinbound")) 
            UpdateSchedulerInterval(name, interval );

    }

    /**
     * RemoveService<br>
     *
     * @param input IData defining the input data
     * @throws ServiceException ...
     */
    public static final void RemoveService(IData input) throws ServiceException 
    {
        IDataCursor cursorIn = input.getCursor();
        
        cursorIn.first("name");
        String name = ((String)cursorIn.getValue());
        cursorIn.first("function");
        String function = ((String)cursorIn.getValue());
        // The same path guard used on create and edit keeps the deletions below inside the
        // services folder.
        if (!isServiceFolder(name)){
            cursorIn.last();
            cursorIn.insertAfter("error", "Service Name \"" + name + "\" is invalid!");
            cursorIn.destroy();
            return;
        }
        // Files are deleted before the folder because File.delete removes only empty directories.
        // Any other file left in the folder keeps the directory in place, and that is not
        // reported.
        DeleteNode(serviceFilePath + File.separator + name);
        DeleteFlow(serviceFilePath + File.separator + name);
        DeleteDirectory(serviceFilePath + File.separator + name);
        // The scheduler task is cancelled after the files are gone. A failure there is only
        // logged.
        if (!function.toLowerCase().equals("sapinbound")) 
            RemoveSchedulerTask(name);
    }






    //############################################################################
    // Helper Methods
    //############################################################################
    // Checks that the name denotes a folder directly inside the services folder
    private static boolean isServiceFolder(String name)
    {
        try {
            // Canonical paths resolve ".", ".." and symbolic links, so the parent comparison sees
            // the real location. If resolution fails, the name is treated as invalid.
            File base = new File(serviceFilePath).getCanonicalFile();
            File dir = new File(serviceFilePath + File.separator + name).getCanonicalFile();
            return base.equals(dir.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }
    public static final String[] GetServices()  throws ServiceException 
    {
        // Two passes first count the entries to keep and then fill an array of exactly that size.
        // For example, {"A","Utils","x.idf","B"} gives nSize 2 and returns {"A","B"}. Entries are
        // not checked to be directories.
        String list[] = new File(serviceFilePath).list();
        int nSize = 0;
        for (int i=0; i<(list).length; i++) {
            if (!list[i].equals("Utils") && !list[i].endsWith(".idf"))
                nSize++;
        }

        String services[] = new String[nSize];
        int nCount = 0;
        for (int i=0; i<(list).length; i++) {
            if (!list[i].equals("Utils") && !list[i].endsWith(".idf")){
                services[nCount] = list[i];
                nCount++;
            }
        }
        return services;
    }

    public static final IData GetParams(String serviceName) throws ServiceException 
    {
        IData node = null;
        String configFileName = null;
        // The flow.xml text goes through pub.web stringToDocument and then documentToRecord, and
        // the nested record is read back from boundNode in the same pipeline.
        String xml = cynoVik.Utils.GetXMLString("flow.xml", serviceFilePath + File.separator + serviceName, "other");
        try{
            IData   pipe = IDataFactory.create();
            IDataCursor pipeCursor = pipe.getCursor();
            pipeCursor.insertAfter("xmldata", xml);
            Service.doInvoke("pub.web", "stringToDocument", pipe);
            Service.doInvoke("pub.web", "documentToRecord", pipe);
            pipeCursor.first("boundNode");
            node = (IData)pipeCursor.getValue();
            pipeCursor.destroy();
        }catch(Exception ex){
            // Parse failures are logged, not thrown, so node keeps its initial null value past
            // this block.
            String err = "other: Error Occured in method 'Utils.GetConfigFile' :" + ex.toString();
            Debug.log(4, err);
            LogHandler.writeLog(null, err, ex, true, "other", false);
	}
        IDataCursor c = node.getCursor();
        // The path FLOW, then INVOKE, then @SERVICE follows the structure CreateFlow writes. XML
        // attributes appear as keys prefixed with "@".
        c.first("FLOW");
        IDataCursor c2 = ((IData) c.getValue()).getCursor();
        c2.first("INVOKE");
        IData subnode = (IData) c2.getValue();
        c2.destroy();
        IDataCursor c3 = subnode.getCursor();
        c3.first("@SERVICE");
        String service = (String) c3.getValue();
        // Takes the text after the first colon. "cynoVik.Start:sapInbound" gives "sapInbound", and
        // a value with no colon is returned whole because indexOf gives -1.
        String function = service.substring(service.indexOf(":")+1);
	c3.first("MAP");
        // The cast expects MAP to come back as an array, which matches the INPUT and OUTPUT MAP
        // elements CreateFlow writes.
        IData[] nodes = (IData []) c3.getValue();
        c3.destroy();
        for (int i=0; i<nodes.length; i++) {
            IDataCursor ix = nodes[i].getCursor();
            ix.first("@MODE");
            // the input mapping precedes the output mapping
            if (((String) ix.getValue()).equals("OUTPUT")) break;

            ix.first("MAPSET");
            // CreateFlow writes two setters, one for configFileName and one for processName, so
            // MAPSET is read as an array too.
            IData[] mapset = (IData []) ix.getValue();
            for (int j=0; j<mapset.length; j++) {
                IDataCursor fx = mapset[j].getCursor();
                fx.first("@FIELD");
                // FIELD values look like "/configFileName;1;0", so a prefix test matches. The text
                // is then read through DATA, Values, value and "*body", where "*body" holds the
                // element's text.
                if (((String) fx.getValue()).startsWith("/configFileName")) {
                    fx.first("DATA");
                    IDataCursor dc = ((IData) fx.getValue()).getCursor();
                    dc.first("Values");
                    IData data = (IData) dc.getValue();
                    dc.destroy();
                    dc = data.getCursor();
                    dc.first("value");
                    data = (IData) dc.getValue();
                    dc.destroy();
                    dc = data.getCursor();
                    dc.first("*body");
                    // If several setters match, the last one wins. If none matches, configFileName
                    // stays null in the returned record.
                    configFileName = (String) dc.getValue();
                    dc.destroy();
                }
                fx.destroy();
            }
            ix.destroy();
        }
        // A new record holds only the two recovered values, and callers then add their own keys to
        // it.
        IData fxnData = IDataFactory.create();
        c3 = fxnData.getCursor();
        c3.insertAfter("function", function);
        c3.insertAfter("configFileName", configFileName);

        c3.destroy();
        return fxnData;
    }


    /**
     * The parameter shadows the static field and is the service's own folder path, not the
     * services root.
     */
    public static final void CreateNode(String serviceFilePath) throws ServiceException 
    {
        // A fixed descriptor is written with the same settings for every service created this way.
        String xml = "";
        xml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        xml += "<Values version=\"2.0\">\n";
        xml += "<value name=\"svc_type\">flow</value>\n";
        xml += "<value name=\"svc_subtype\">default</value>\n";
        xml += "<value name=\"svc_sigtype\">java 3.5</value>\n";
        xml += "<value name=\"stateless\">no</value>\n";
        xml += "<value name=\"caching\">no</value>\n";
        xml += "<value name=\"prefetch\">no</value>\n";
        xml += "<value name=\"cache_ttl\">15</value>\n";
        xml += "<value name=\"prefetch_level\">1</value>\n";
        xml += "<value name=\"audit_level\">brief</value>\n";
        xml += "<value name=\"check_internal_acls\">no</value>\n";
        xml += "<value name=\"svc_in_validator_options\">none</value>\n";
        xml += "<value name=\"svc_out_validator_options\">none</value>\n";
        xml += "</Values>";

        File file = new File(serviceFilePath + File.separator  + "node.ndf");
        try{
            // createNewFile does nothing if the file exists, and FileWriter then truncates it, so
            // an existing node.ndf is overwritten.
            file.createNewFile();
            FileWriter fw = new FileWriter(file);
            fw.write(xml);
            fw.close();
        } catch (Exception ex) {
            // Failures are only logged here, so CreateNewService goes on to write flow.xml even
            // when node.ndf is missing.
            String str = "other: Error Occured in method 'Utils.CreateNode' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
        }

    }


    /**
     * Writes a flow with one INVOKE of "cynoVik.Start:" plus the function. Its input map sets
     * configFileName and processName, the latter from the service name passed as process. The
     * FIELD "/configFileName;1;0" and the "*body" text are what GetParams reads back.
     */
    public static final void CreateFlow(String serviceFilePath, String function, String configFile, String process) throws ServiceException 
    {
        String xml = "";
        xml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        xml += "<FLOW VERSION=\"3.0\" CLEANUP=\"true\">\n";
        xml += "<!-- nodes -->\n";
        xml += "<INVOKE TIMEOUT=\"\" SERVICE=\"cynoVik.Start:" + function + "\" VALIDATE-IN=\"$none\" VALIDATE-OUT=\"$none\">\n";
        xml += "<COMMENT></COMMENT>\n";
        xml += "<!-- nodes -->\n";
        xml += "<MAP MODE=\"INPUT\">\n";
        xml += "<MAPTARGET>\n";
        xml += "<Values version=\"2.0\">\n";
        xml += "<record name=\"xml\" javaclass=\"com.wm.util.Values\">\n";
        xml += "<value name=\"node_type\">record</value>\n";
        xml += "<value name=\"field_type\">record</value>\n";
        xml += "<value name=\"field_dim\">0</value>\n";
        xml += "<value name=\"field_opt\">false</value>\n";
        xml += "<array name=\"rec_fields\" type=\"record\" depth=\"1\">\n";
        xml += "<record javaclass=\"com.wm.util.Values\">\n";
        xml += "<value name=\"node_type\">record</value>\n";
        xml += "<value name=\"field_name\">configFileName</value>\n";
        xml += "<value name=\"field_type\">string</value>\n";
        xml += "<value name=\"field_dim\">0</value>\n";
        xml += "<value name=\"field_opt\">false</value>\n";
        xml += "</record>\n";
        xml += "<record javaclass=\"com.wm.util.Values\">\n";
        xml += "<value name=\"node_type\">record</value>\n";
        xml += "<value name=\"field_name\">processName</value>\n";
        xml += "<value name=\"field_type\">string</value>\n";
        xml += "<value name=\"field_dim\">0</value>\n";
        xml += "<value name=\"field_opt\">false</value>\n";
        xml += "</record>\n";
        xml += "</array>\n";
        xml += "<value name=\"rec_closed\">false</value>\n";
        xml += "</record>\n";
        xml += "</Values>\n";
        xml += "</MAPTARGET>\n";
        xml += "<MAPSOURCE>\n";
        xml += "<Values version=\"2.0\">\n";
        xml += "<record name=\"xml\" javaclass=\"com.wm.util.Values\">\n";
        xml += "<value name=\"node_type\">record</value>\n";
        xml += "<value name=\"field_type\">record</value>\n";
        xml += "<value name=\"field_dim\">0</value>\n";
        xml += "<value name=\"field_opt\">false</value>\n";
        xml += "<list name=\"rec_fields\">\n";
        xml += "</list>\n";
        xml += "<value name=\"rec_closed\">false</value>\n";
        xml += "</record>\n";
        xml += "</Values>\n";
        xml += "</MAPSOURCE>\n";
        xml += "<!-- nodes -->\n";
        xml += "<MAPSET NAME=\"Setter\" OVERWRITE=\"true\" VARIABLES=\"false\" FIELD=\"/configFileName;1;0\">\n";
        xml += "<DATA ENCODING=\"XMLValues\" I18N=\"true\">\n";
        xml += "<Values version=\"2.0\">\n";
        // Values are escaped because they are placed as element text inside the generated XML.
        xml += "<value name=\"xml\">" + escapeXml(configFile) + "</value>\n";
        xml += "<record name=\"type\" javaclass=\"com.wm.util.Values\">\n";
        xml += "<value name=\"node_type\">record</value>\n";
        xml += "<value name=\"field_name\">configFileName</value>\n";
        xml += "<value name=\"field_type\">string</value>\n";
        xml += "<value name=\"field_dim\">0</value>\n";
        xml += "<value name=\"field_opt\">false</value>\n";
        xml += "</record>\n";
        xml += "</Values>\n";
        xml += "</DATA></MAPSET>";
        xml += "<MAPSET NAME=\"Setter\" OVERWRITE=\"true\" VARIABLES=\"false\" FIELD=\"/processName;1;0\">\n";
        xml += "<DATA ENCODING=\"XMLValues\" I18N=\"true\">\n";
        xml += "<Values version=\"2.0\">\n";
        xml += "<value name=\"xml\">" + escapeXml(process) + "</value>\n";
        xml += "<record name=\"type\" javaclass=\"com.wm.util.Values\">\n";
        xml += "<value name=\"node_type\">record</value>\n";
        xml += "<value name=\"field_name\">processName</value>\n";
        xml += "<value name=\"field_type\">string</value>\n";
        xml += "<value name=\"field_dim\">0</value>\n";
        xml += "<value name=\"field_opt\">false</value>\n";
        xml += "</record>\n";
        xml += "</Values>\n";
        xml += "</DATA></MAPSET></MAP>\n";
        xml += "<MAP MODE=\"OUTPUT\">\n";
        xml += "</MAP></INVOKE></FLOW>\n";

        // An existing flow.xml is overwritten, since FileWriter truncates the file.
        File   file = new File(serviceFilePath + File.separator + "flow.xml");
        try{
            file.createNewFile();
            FileWriter fw = new FileWriter(file);
            fw.write(xml);
            fw.close();
        } catch (Exception ex) {
            String str = "other: Error Occured in method 'Utils.CreateFlow' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
            // Unlike the other file helpers, this one rethrows after logging, so CreateNewService
            // and EditService end with a ServiceException.
            throw new ServiceException(str);
        }
    }

    // Escapes a value for use as XML text content
    private static String escapeXml(String value)
    {
        // Null passes through unchanged. Ampersands are replaced first so the entities added by
        // the later replacements are not escaped again, so "a<b&c" becomes "a&lt;b&amp;c".
        if (value == null) return value;
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static final void DeleteFlow(String serviceFilePath) throws ServiceException 
    {
        File file = new File(serviceFilePath + File.separator + "flow.xml");
        try{
            // File.delete reports failure by returning false rather than throwing. That result is
            // ignored, so a missing or locked file is silent, and the catch only sees exceptions
            // such as SecurityException.
            file.delete();
        } catch (Exception ex) {
            String str = "other: Error Occured in method 'Utils.DeleteFlow' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
        }
    }

    public static final void DeleteNode(String serviceFilePath) throws ServiceException 
    {
        File file = new File(serviceFilePath + File.separator + "node.ndf");
        try{
            file.delete();
        } catch (Exception ex) {
            String str = "other: Error Occured in method 'Utils.DeleteNode' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
        }
    }

    public static final void DeleteDirectory(String serviceFilePath) throws ServiceException 
    {
        File file = new File(serviceFilePath);
        try{
            // A non-empty directory is not removed, and the false result is not checked.
            file.delete();
        } catch (Exception ex) {
            String str = "other: Error Occured in method 'Utils.Directory' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
        }
    }

    /**
     * All scheduler helpers are static synchronized, so they share the class lock. Nested calls
     * from GetSchedulerInterval and the others re-enter it without blocking.
     */
    public static final synchronized String GetSchedulerTaskID(String name) throws ServiceException 
    {
        String taskID = null;
        try{

          IData in = null;
          // getTaskIDs is called with a null input and returns every task ID on the server.
          IData out = Service.doInvoke("pub.scheduler", "getTaskIDs", in);
          IDataCursor c = out.getCursor();
          c.first("taskIDs");
          String[] taskList = (String[]) c.getValue();
          c.destroy();

          taskID = null;
          // Every task is queried, and its service string is compared to "mroMxSapR3LINKServices:"
          // plus the name. If several match, the last one wins, and with no match the result is
          // null.
          for (int i=0; i<taskList.length; i++) {
              in = IDataFactory.create();
              c = in.getCursor();
              c.insertAfter("taskID", taskList[i]);
              // getTaskInfo's output is read from the same document passed in as input, through
              // the cursor already open on it.
              Service.doInvoke("pub.scheduler", "getTaskInfo", in);
              c.first("service");
              if (((String)c.getValue()).equals("mroMxSapR3LINKServices:" + name)) taskID =  taskList[i];
              c.destroy();
          }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so the method returns whatever match was found
            // before the failure, possibly null.
            String str = "Error Occured in method 'Utils.GetSchedulerTaskID' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
        }
        return taskID;
    }

    public static final synchronized String GetSchedulerInterval(String name) throws ServiceException 
    {
        String interval = null;
        try{
            String taskID = GetSchedulerTaskID(name);
            // Null means the service has no task, and callers show that value as the interval.
            if (taskID == null) return null;
            
            IData in = IDataFactory.create();
            IDataCursor c = in.getCursor();
            c.insertAfter("taskID", taskID);

            Service.doInvoke("pub.scheduler", "getTaskInfo", in);
            // The interval is read from the repeatingTaskInfo sub-document as a string.
            c.first("repeatingTaskInfo");
            IData taskInfo = (IData) c.getValue();
            c.destroy();
            c = taskInfo.getCursor();
            c.first("interval");
            interval = (String) c.getValue();
            c.destroy();
            
        } catch (Exception ex) {
            String str = "Error Occured in method 'Utils.GetSchedulerInterval' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
        }
        return interval;

    }

    public static final synchronized void UpdateSchedulerInterval(String name, String interval) throws ServiceException 
    {
        try{
          String taskID = GetSchedulerTaskID(name);
          // With no task for the name, a repeating, persisted and non-overlapping task is created
          // to run as Administrator. Otherwise only the interval of the existing task is changed.
          if (taskID == null) {
              IData in = IDataFactory.create();
              IDataCursor c = in.getCursor();
              c.insertAfter("service", "mroMxSapR3LINKServices:" + name);
              c.insertAfter("runAsUser",       "Administrator");
              c.insertAfter("persistJob",      "true");
              c.insertAfter("interval",        interval);
              c.insertAfter("doNotOverlap",    "true");
              c.destroy();
              Service.doInvoke("pub.scheduler", "addRepeatingTask", in);
          } else {
              IData in = IDataFactory.create();
              IDataCursor c = in.getCursor();
              c.insertAfter("taskID",     taskID);
              c.insertAfter("interval",   interval);
              c.destroy();
              Service.doInvoke("pub.scheduler", "updateRepeatingTask", in);
          }
        } catch (Exception ex) {
            // Scheduler failures are logged only, so EditService returns without an error entry
            // even if the interval was not applied.
            String str = "Error Occured in method 'Utils.UpdateSchedulerInterval' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
        }
    }

    public static final synchronized void RemoveSchedulerTask(String name) throws ServiceException 
    {
        try{
            String taskID = GetSchedulerTaskID(name);
            // A service without a matching task needs nothing cancelled, so this returns quietly.
            if (taskID == null) return;
            
            IData in = IDataFactory.create();
            IDataCursor c = in.getCursor();
            c.insertAfter("taskID", taskID);
            c.destroy();

            // cancelTask removes the task found by name.
            Service.doInvoke("pub.scheduler", "cancelTask", in);
            
        } catch (Exception ex) {
            String str = "Error Occured in method 'Utils.RemoveSchedulerTask' :" + ex.toString();
            Debug.log(4, str);
            LogHandler.writeLog(null, str, ex, true, "other", false);
        }

    }
}
