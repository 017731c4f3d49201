package cynoVik;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;

/**
 * Helpers that reshape the IData built from XML in place, walking it with cursors.
 */
public class XMLUtils {
	
	public static synchronized String check(Object o) {
		
		// Arguments that are not a String fail this cast with a ClassCastException.
		String text = (String)o;

		// Check whether the string to check contains any of the special characters
		// that requires to be coded (will crash otherwise)
		if (text.indexOf("<") != -1 || text.indexOf(">") != -1 || text.indexOf("&") != -1 || text.indexOf("\"") != -1) {			
			// Only text containing <, >, & or a double quote is passed to HTMLEncode; anything
			// else, including text whose only special character is an apostrophe, is returned
			// unchanged.
			IData 	pipeline 		= IDataFactory.create();
			IDataCursor pipelineCursor 	= pipeline.getCursor();					  	
			pipelineCursor.insertAfter("inString",text);
			// Destroying the cursor leaves the inserted value in the pipeline for the service
			// call.
			pipelineCursor.destroy();	
			
			try {
				// Coding the string for web browser use
				IData 	encodedData 		= Service.doInvoke("pub.string","HTMLEncode",pipeline);
				IDataCursor encodedCursor = encodedData.getCursor();
				encodedCursor.first("value");
				String encoded 				= (String)encodedCursor.getValue();
			    encodedCursor.destroy();
				return encoded;
				
			} catch(Exception e) {
				// On failure the error is logged and the original, unencoded text is returned.
				String content 			=  "Error Occured in method 'XMLUtils.checkValue' :" +e.toString();
				Debug.log(4,content);
				LogHandler.writeLog (null,content,e,true,"other",false);
			}		
		}
		
		return text;
	}
	
	public static void deleteXMLInfo(IDataCursor ic) {
		// Stepping back after the delete pairs with the caller's next(), so the loop resumes on
		// the entry that followed and adjacent "@" entries are not skipped.
		ic.delete();
		ic.previous();
	}

	public static void modifyArray(IDataCursor ic, boolean fromEnd) {
		String key = ic.getKey();

		// Each array element becomes its own entry under the same key; an empty array removes the
		// key entirely.
		IData[] entries = (IData[])ic.getValue();
		
		// deleting old entry
		ic.delete();
		
		// With fromEnd the new entries go after the last entry instead of where the array stood;
		// the entries passed on the way there are counted, so that the caller still reaches them.
		int passed = 0;
		while(fromEnd && ic.hasMoreData() && ic.next())
			passed++;
		if(fromEnd)
			ic.last();
		
		// generate new entry from array
		for(int i=0;i<entries.length;i++) {         
			ic.insertAfter(key,entries[i]);
		}

		// Steps back one more time than entries were inserted and entries passed, e.g. 4 times for
		// 3 elements, so the caller's next() reaches the entry that followed the array (or the new
		// entries) instead of passing them.
		for(int i=0;i<=entries.length+passed;i++) {
			ic.previous();
		}	
	}
	
	public static boolean isIData(IDataCursor ic) {
		try {
			// A null value casts without error, so it is ruled out here and in isIDataArray; only
			// isString still reports true for it.
			@SuppressWarnings( "unused" ) IData value = (IData)ic.getValue();
		} catch(ClassCastException e) {
			return false;
		}
		return ic.getValue() != null;
	}
	
	public static boolean isIDataArray(IDataCursor ic) {
		try {
			@SuppressWarnings( "unused" ) IData[] value = (IData[])ic.getValue();
		} catch(ClassCastException e) {
			return false;
		}
		return ic.getValue() != null;
	}
	
	public static boolean isString(IDataCursor ic) {
		try {
			@SuppressWarnings( "unused" ) String s = (String)ic.getValue();
		} catch(ClassCastException e) {
			return false;
		}
		return true;
	}

	/** 
	 * This method determines the content of the given parameter, removing the
	 * string entries whose keys start with "@" for each entry along the way. It also modifies any arrays so 
	 * that the lists are properly formatted for use with services requiring them. The given
	 * IData is modified in place.
	 * @param data IData containing the unformatted XML data
	 */
	public synchronized static void FormatXMLData(IData data,boolean fromEnd) {
		
		// Create cursor to do work
		IDataCursor ic 			= data.getCursor();
		
		// Loop through first level of content and do actions 
		while(ic.hasMoreData()) {
			
			// Advance to next item
			ic.next();
			
			// Handles the root and four nested IData levels; at the fifth level "@" strings are
			// removed and arrays are split, and anything deeper is left as it is.
			if(isString(ic) && ic.getKey().startsWith("@")) {
				deleteXMLInfo(ic);
			}
			else if(isIDataArray(ic)) {
				modifyArray(ic,fromEnd);
			} 
			// if the current entry is an IData
			else if(isIData(ic)) {
				IData sub = (IData)ic.getValue();
				
				// Create sub level cursor
				IDataCursor ic2 = sub.getCursor();
				
				// loop through that
				while(ic2.hasMoreData()) {
					ic2.next();

					// If the current entry is not an arrray or IData, check if it is to be deleted
					if(isString(ic2) && ic2.getKey().startsWith("@")) {
						deleteXMLInfo(ic2);
					}
					// If the entry is an specifically IData[] then we need to perform the array transformation
					else if(isIDataArray(ic2)) {
						modifyArray(ic2,fromEnd);
					}
					// If the current entry is an IData then we have an subnode to the child node to parse
					else if(isIData(ic2)) {
						IData sub2 = (IData)ic2.getValue();
						
						// Create sub-sub level cursor to work on same as we did before
						IDataCursor ic3 = sub2.getCursor();

						// Same again as before
						while(ic3.hasMoreData()) {
							ic3.next();

							// If the current entry is not an arrray or IData, check if it is to be deleted
							if(isString(ic3) && ic3.getKey().startsWith("@")) {
								deleteXMLInfo(ic3);
							}
							// If the entry is an specifically IData[] then we need to perform the array transformation
							else if(isIDataArray(ic3)) {
								modifyArray(ic3,fromEnd);
							}
							// If the current entry is an IData then we have an subnode to the child node to parse
							else if(isIData(ic3)) {
								IData sub3 = (IData)ic3.getValue();
								
								// Create sub-sub-sub level cursor to work on same as we did before
								IDataCursor ic4 = sub3.getCursor();
								
								// And the same again as before
								while(ic4.hasMoreData()) {
									ic4.next();

									// If the current entry is not an arrray or IData, check if it is to be deleted
									if(isString(ic4) && ic4.getKey().startsWith("@")) {
										deleteXMLInfo(ic4);
									}
									// If the entry is an specifically IData[] then we need to perform the array transformation
									else if(isIDataArray(ic4)) {
										modifyArray(ic4,fromEnd);
									}
									// If the current entry is an IData then we have an subnode to the child node to parse
									else if(isIData(ic4)) {
										IData sub4 = (IData)ic4.getValue();
										
										// Create sub-sub-sub-sub level cursor to work on same as we did before
										IDataCursor ic5 = sub4.getCursor();	
									
										// Wash, rinse and repeat... see above
										while(ic5.hasMoreData()) {
											ic5.next();

											// If the current entry is not an arrray or IData, check if it is to be deleted
											if(isString(ic5) && ic5.getKey().startsWith("@")) {
												deleteXMLInfo(ic5);
											}
											else if(isIDataArray(ic5)) {
												modifyArray(ic5,fromEnd);
											}
										}
										ic5.destroy();
									}
								}
								ic4.destroy();
							}
						}
						ic3.destroy();
					}
				}
				ic2.destroy();
			}
		}
		ic.destroy();
	}
}
