package cynoVik;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;

import ini.CIni;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers for the process; most of them catch exceptions, log them through LogHandler and
 * return a fallback value instead of throwing.
 */
public class Utils {
	
	/* ---------------------------------------------------------
	 * Helper class for XML files
	 * --------------------------------------------------------*/
	
	/** timestamp **/
    public static String lastTimeStamp	= null;

	/** 
     * <p>Returns a formatted String which represents the current TimeStamp.</p> 
     * <p>The format is yyyyMMddHHmmssSSS</p>
	 * <p>It's guaranteed that the results of two consecutive calls will be different. <br>
	 * Multiple calls of this Method are programmed to return unique Timestamps!</p>
	 * <pre>Usage:
      * <p>&nbsp;
      * <p>Utils.createTimeStamp();
	 * 
     * @return [timestamp]
     **/
	public static synchronized String createTimeStamp() {
		String ts 							= null;
		Date today 							= new Date();
		// The pattern yields 17 digits at millisecond resolution, so calls within the same
		// millisecond can only be made unique by waiting for the next one.
		DateFormat formatter 				= new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// create first timestamp
		if(lastTimeStamp == null) {
			ts 								= formatter.format(today);
			lastTimeStamp					= ts;
		} else {
			// Second and per call wait till timestamp is different than the last one
			ts 								= formatter.format(today);
			// Spins, creating a fresh Date each pass, until the clock reaches a millisecond not
			// yet returned; a second call in the same millisecond therefore waits up to about 1
			// ms.
			while (ts.equals(lastTimeStamp)) {
				today 						= new Date();
				ts 							= formatter.format(today);
			}
			lastTimeStamp					= ts;
		}
		return ts;
	}

	/** 
     * <p>Checks the Return Table of the SAP Process</p> 
     * <pre>Usage:
      * <p>&nbsp;
      * <p>Utils.CheckReturnType();
	 * 
     * @return boolean
     **/
	public static boolean CheckReturnType(IData input) {
		IDataCursor cursor	= input.getCursor();

		cursor.first("RETURN");
		Values returnval	= (Values)cursor.getValue();
		
		// The RETURN value has already been read, so the cursor can be released before TYPE is
		// examined.
		cursor.destroy();
		
		// Only a TYPE of exactly "S" counts as success; any other letter, including an empty type,
		// yields false.
		if (returnval.getString("TYPE").compareTo("S") == 0) {
			return true;			
		} else {
			return false;
		}		
	}
	
	/** 
     * <p>Checks the SAP Connection Status returned by the process</p>
     * <pre>Usage:
      * <p>&nbsp;
      * <p>Utils.CheckSAPConnect();
	 * 
     * @return boolean
     **/
	public static boolean CheckSAPConnect(IData input) {
		IDataCursor cursor	= input.getCursor();
		String status 		= "";

		cursor.first("serverConnect");
		status 				= (String)cursor.getValue();

		// Only the literal "false" means not connected; any other string, including "", is treated
		// as connected.
		if (status.equals("false")) {
			return false;			
		} else {
			return true;
		}		
	}

	/** 
     * <p>Checks the SAP IDoc Type</p>
     * <pre>Usage:
      * <p>&nbsp;
      * <p>Utils.GetIDocType();
	 * 
     * @return int (1 = Material, 2 = Purchasing, 3 = GoodsMovement, 0 = unknown)
     **/
	public static int GetIDocType(IData input, CIni config, boolean logflag,final String processName) {
		IDataCursor cursor	= input.getCursor();

		cursor.first();
		// The first key of the input is taken as the IDoc type name, so the IDoc must be the first
		// entry.
		String idoctype 	= cursor.getKey();
		cursor.destroy();
		
		try{
			// Compared against the IDOCs section in the order Material, Purchasing, GoodsMovement,
			// and the first match wins; a lookup exception is logged and the method falls through
			// to 0.
			if( idoctype.equals(config.getSection("IDOCs").getValue("Material")) ){
				if (logflag)
					LogHandler.writeLog (null,"#  Processing IDOC: Material",null,false,processName,false);			
				return 1;
			}
			else if( idoctype.equals(config.getSection("IDOCs").getValue("Purchasing")) ){
				if (logflag)
					LogHandler.writeLog (null,"#  Processing IDOC: Purchasing",null,false,processName,false);			
				return 2;
			}
			else if( idoctype.equals(config.getSection("IDOCs").getValue("GoodsMovement")) ){
				if (logflag)
					LogHandler.writeLog (null,"#  Processing IDOC: GoodsMovement",null,false,processName,false);			
				return 3;
			}
		}
		
		catch (Exception e){
			String content 		= processName +": Error Occured in method 'Utils.GetIDocType' :" +e.toString();
			Debug.log(4,content);
			LogHandler.writeLog (null,content,e,true,processName,false);
		}
			
		// If the IDocType is not known, write log and exit with 0
		if (logflag){
			LogHandler.writeLog (null,"#  Processing IDOC: " +idoctype,null,false,processName,false);			
			LogHandler.writeLog (null,"#  Document not processed: " +idoctype,null,false,processName,false);		
		}
		
		return 0;

	}
	
	/**
	 * This method takes the XML data provided as a String, parses out the data
	 * in it to an IData variable and returns the IData result.
	 * <br><br>
	 * If no data is present then a null is returned
	 * @param xmlData String containing full XML data file
	 * @return IData containing the XML data.
	 */
	public synchronized static IData XML2IData(final String xmlData,final String processName,final boolean fromEnd) {
		/* CREATE INPUT AND CURSOR */
		IData result = null;
	
		try {
			IData input 			= IDataFactory.create();
			IDataCursor cursor 		= input.getCursor();
			// Both services run in sequence on this same pipeline, and boundNode is read from it
			// afterwards, so the second call depends on the first.
			cursor.insertAfter("xmldata", xmlData);
			cursor.insertAfter("encoding", "UTF-8");
			cursor.insertAfter("isXML", "true");

			// Parsing the xml string into document
			Service.doInvoke("pub.web", "stringToDocument", input);

			/* DO THE ACTUAL TRANSFORMATION XML ==> IDATA */

			// Conversion from String to IData
			Service.doInvoke("pub.web", "documentToRecord", input);

			/* FINALLY, FORMAT AND RETURN RESULTING IDATA OBJECT */

			// This part gets the IData from the upper layer
			cursor.first("boundNode");
			// If anything fails, result stays null, the formatting step below is skipped and null
			// is returned.
			result 			= (IData)cursor.getValue();
			cursor.destroy();
		}
		catch (Exception e){
			String content 	=  processName +": Error Occured in method 'Utils.XML2IData' :" +e.toString(); 
			Debug.log(4,content);
			LogHandler.writeLog (null,content,e,true,processName,false);
		}	
		
		/* DO THE FINISHING :) */
		if (result != null)
			XMLUtils.FormatXMLData(result,fromEnd);
		return result;
	}

	/**
     * Checks the path for the files to process and returns them
     * if the match the given extension in the CIni Object Settings
     * @param filepath String containing the path for the files to check
     * @param Settings CIni Object containing Settings
     * @return String[]
     */
	public synchronized static String[] GetXMLFiles(String filepath,CIni Settings,final String processName)
	{
		String[] filelist;
		try{
			// Erzeuge ein Filter-Objekt
			CheckFileName filter = new CheckFileName(Settings.getSection("ToProcess").getValue("Extension"));
			// File.list returns null when the path is not a readable directory, so callers get
			// null both from here and on an exception.
			File sourceDir = new File(filepath);
			// und erhalte die Liste der gefilterten Files
			filelist = sourceDir.list(filter); 
			// Sleep for 200 milliseconds
			Thread.sleep(200);
		// Every successful call blocks for 200 ms after listing, even when nothing matched.
		return filelist;
		}
		catch (Exception e){
			String content =  processName +": Error Occured in method 'Utils.GetXMLFiles' :" +e.toString();
			Debug.log(4,content);
			LogHandler.writeLog (null,content,e,true,processName,false);
			return null;
		}
	}
	
	/**
	 * This method reads the XML data file with the given name from the source path
	 * and returns its content as a String.
	 * <br><br>
	 * If the file does not exist or cannot be read then a null is returned
	 * @param fileName String containing file name and extension
	 * @return String containing the XML data.
	 */
	public synchronized static String GetXMLString(String fileName,final String sourcePath,final String processName) {
	
		if(fileName==null)
			return null;
	
		XMLCoder loader = new XMLCoder(true);
		FileInputStream in = null;
		try{
			File imp = new File (sourcePath +File.separator +fileName);
	        // A missing file yields null without any log entry, whereas read errors are logged.
	        if(!imp.exists())
	        	return null;

	        in = new FileInputStream(imp);
	        byte[] content = Coder.readFully(in);
	        // The bytes are decoded with the platform default charset, not with the encoding
	        // declared in the file.
	        return new String(content);
		} 
		catch (Exception e){
			String content =  processName +": Error Occured in method 'Utils.GetXMLString' :" +e.toString();
			Debug.log(4,content);
			LogHandler.writeLog (null,content,e,true,processName,false);
			return null;
		}
		finally {
			// A close failure is only logged; the value already chosen in try or catch is still
			// returned.
			if(in!=null) {
				try {in.close();}
				catch (IOException e){
					String content =  processName +": Error Occured in method 'Utils.GetXMLString' :" +e.toString();
					Debug.log(4,content);
					LogHandler.writeLog (null,content,e,true,processName,false);
				}
			}
		}	
	}
	
	/**
     * Takes a given file by name (String) and deletes it
     * if the file is present in the path given as String
     * <pre>Usage
     * <p>String filename = "foo.xml";<br>
     * String archpath = "C:\\foo";<br>
     * Utils.DeleteXMLFile(filename,archpath,name); </pre>
     * @param filename String containing the name of the file with extension
     * @param sourcePath String containing the path of the file
     */
	public static void DeleteXMLFile(String filename, String sourcePath,final String processName){
			if(filename==null)
				return;
			try {
			// An empty path is turned into an exception so that it reaches the shared log; nothing
			// propagates to the caller.
			if (sourcePath == null || sourcePath.length() == 0) {
	            throw new RuntimeException("Don't know where to move the file! No path given!");
	        }

			File impfile	= new File(sourcePath, filename);
			// A file that is already gone is not an error here, unlike in ArchiveXMLFile.
			if (!impfile.exists()) {
	            return;
	        }
			// Deleting file
			impfile.delete();
		}
		catch (Exception e){
			String content =  processName +": Error Occured in method 'Utils.DeleteXMLFile' :" +e.toString();
			Debug.log(4,content);
			LogHandler.writeLog (null,content,e,true,processName,false);
		}
	}
	
	/**
     * Takes a given file by name (String) and moves it to an
     * archive with that name
     * <pre>Usage
     * <p>String filename = "foo.xml";<br>
     * String sourcepath = "C:\\foo";<br>
     * String archpath = "C:\\foo\\bar";<br>
     * Utils.ArchiveXMLFile(filename,sourcepath,archpath,name); </pre>
     * @param filename String containing the name of the file with extension
     * @param sourcePath String containing the current path of the file
     * @param archivePath String containing an archive path for the file
     */
	public static void ArchiveXMLFile(String filename ,final String sourcePath, String archivePath,final String processName){
			if(filename==null)
				return;
			try {
			if (archivePath == null || archivePath.length() == 0) {
	            throw new RuntimeException("Don't know where to move the file! No path given!");
	        }
			File impfile	= new File(sourcePath, filename);
			File archfile	= new File(archivePath, filename);
			// Unlike DeleteXMLFile, a missing source file is logged as an error.
			if (!impfile.exists()) {
	            throw new RuntimeException("Given file does not exist!");
	        }
			// Move file to new directory
	        if (!impfile.renameTo(archfile)) {
	            // renameTo reports failure by returning false rather than throwing, so it is
	            // converted into an exception to reach the log; whether a move across file systems
	            // or onto an existing target succeeds depends on the platform.
	            throw new RuntimeException("Failed to move the given file!");
	        }
		}
		catch (Exception e){
			String content =  processName +": Error Occured in method 'Utils.ArchiveXMLFile' :" +e.toString();
			Debug.log(4,content);
			LogHandler.writeLog (null,content,e,true,processName,false);
		}
	}
}
