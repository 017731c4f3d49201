package unnamed;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

public class Utils {

	/**
	 * Relative path, resolved against the server's working directory; the package name is taken
	 * once, when the class loads.
	 */
	private static String CONFIG_FILE_PATH = "packages" + File.separator + Service.getPackageName(null) + File.separator + "config" + File.separator + "brineTro.cfg";
	/**
	 * Leaves the config flat file path unchanged.
	 *
	 */
	public static void setConfigFilePath() {
	}

	/**
	 * Get the config flat file full path and name.
	 * @return
	 */
	public static String getConfigFilePath() {
		return CONFIG_FILE_PATH;
	}

	/**
	 * Load the config from the config flat file.
	 * @return IData
	 */
	public static IData loadConfig() {
		// Never returns null: a missing file or a read error gives an empty IData, so callers find
		// no keys rather than null.
		String configFile = getConfigFilePath();
		IDataCoder coder = new IDataXMLCoder();
		IData cfgIData = IDataFactory.create();
		try {
			if(new File(configFile).exists()) {
				cfgIData = coder.readFromFile(new File(configFile));
			}
		} 
		catch (Exception e) {
			ErrorHandler.writeError(null,null,null,"Error while loading config ",e,null,null);
		}
		
		return cfgIData;
	}

	/**
	 * Save the IData to config flat file.
	 * @param cfgIData
	 */
	public synchronized static void saveConfig(IData cfgIData) {
		// The lock orders saves among themselves only; loadConfig takes no lock.
		String configFile = getConfigFilePath();
		IDataCoder coder = new IDataXMLCoder();
		try {
			coder.writeToFile(new File(configFile), cfgIData);
		} 
		catch (IOException e) {
			ErrorHandler.writeError(null,null,null,"Error while saving config ",e,null,null);
		}
	}

	/**
	 * Gives the first match only, and null both when the key is absent and when its value is null.
	 */
	public static Object get(IData idata, String key){
		IDataCursor idc = idata.getCursor();
		Object val = null;
		if(idc.first(key)){
			val = idc.getValue();
		}
		idc.destroy();
		return val;
	}
	
	/**
	 * Every entry with this key is deleted first, so exactly one remains, unlike replaceValue,
	 * which changes only the first and keeps duplicates.
	 */
	public static void put(IData idata, String key, Object value){
		IDataCursor idc = idata.getCursor();
		// Remove all cases of key
		while(idc.first(key)){
			idc.delete();
		}
		idc.insertBefore(key, value);
		idc.destroy();
	}

	public static void replaceValue(IData idata, String key, Object value){
		IDataCursor idc = idata.getCursor();
		if(idc.first(key)) {
			idc.setValue(value);
		}
		else {
			idc.insertBefore(key, value);
		}
		idc.destroy();

	}
	
	/**
	 * Delete all the keys/values of the IData
	 * @param idata
	 */
	public static void deleteAll(IData idata) {
		IDataCursor idc = idata.getCursor();
		while(idc.first()) {
			idc.delete();
		}
		idc.destroy();
	}
	
	public static void deleteKey(IData idata, String key) {
		IDataCursor idc = idata.getCursor();
		while(idc.first(key)) {
			idc.delete();
		}
		idc.destroy();
	}
	
	/**
	 * Method for converting String Data to IData Object 
	 * @param input
	 * @return
	 */
	public static IData StringToIData(String input) throws Exception {
		IData idataInput = IDataFactory.create();
		Utils.put(idataInput,"xmldata",input);
		// The XML string is parsed to a node, then turned into a record under boundNode; null
		// comes back if no boundNode is produced.
		Service.doInvoke("pub.web", "stringToDocument", idataInput);
		Service.doInvoke("pub.web", "documentToRecord", idataInput);
		return (IData) Utils.get(idataInput,"boundNode");
	}

	/** 
	 * Method for converting IDataObject to String 
	 * @param inDoc
	 * @return
	 */
	public static String IDataToString(IData inDoc) throws Exception {
		IData idataInput = IDataFactory.create();
		Utils.put(idataInput,"boundNode",inDoc);
		Utils.put(idataInput,"encode","true");
		Service.doInvoke("pub.web", "recordToDocument", idataInput);
		return (String) Utils.get(idataInput,"xmldata");
	}	
}
