/*
 * Writes log entries for named processes to dated files under the package's logs folder and mails
 * error entries through an SMTP service configured in EMail.config. writeLog is the entry point:
 * it drops an error that repeats the last one of the same process within the suppression window,
 * builds the text with formMessage, appends it with writeToFile and, for errors, calls sendEMail.
 * All open-file state is held in static fields, so one log file is open at a time and it is
 * swapped whenever the date, process or log type changes. writeToFile and sendEMail call each
 * other on failure, and the writingMailFailure flag ends that cycle.
 */
package cynoVik;

import com.wm.app.b2b.server.Service;
import com.wm.util.Debug;
import com.wm.util.Values;

import ini.CIni;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class LogHandler {

	/**
	 * Root of all log folders, relative to the server's working directory; errors go under
	 * Error/<process> and other entries under Process/<process>.
	 */
	private static String prevPath		=	"packages".concat(File.separator).concat("mroMxSapR3LINK").concat(File.separator).concat("logs");
	/**
	 * These four fields identify the file held in currFile: its yyyyMMdd date, process name and
	 * log type ("error" or "process"); writeToFile compares them on each write to decide whether
	 * to reopen.
	 */
	public static String currFileDate	=	null;
	public static RandomAccessFile currFile	=	null;
	public static String currProcessName	=	null;
	public static String currLogType		=	null;
	
	/**
	 * Maps a process name to a two-element array of its last error message and its yyyyMMddHHmm
	 * time stamp as text; it is created on the first error.
	 */
	public static HashMap lastErrors		=	null;	
	
	/**
	 * Set while a mail failure is written to the file, so that a write and a mail that both fail
	 * do not call each other without end.
	 */
	private static boolean writingMailFailure	=	false;
		
	public static String getPrevPath() {
		return prevPath;
	}
	
	/**
	 * Writes a log entry; errors are also sent by e-mail.
	 * 
	 * @param key
	 * @param message
	 * @param exception
	 * @param isError
	 * @param processName
	 * @param writeHeader
	 */
	public static synchronized void writeLog(String key, String message, Exception exception,  
													boolean isError, String processName, boolean writeHeader) {
		
		// A null or empty process name is logged and de-duplicated under CommonError.
		if (processName == null || processName.equals("")) {
			processName	=	"CommonError";
		}
		
		if (isError) {
			Date 	dNow 	= new Date( );
			String  sNow 	= new SimpleDateFormat ("yyyyMMddHHmm").format(dNow);
			// The stamp is read as a number so that adding 100 moves it one hour on: a stored
			// stamp ending in 1430 blocks the same message while the current stamp is below one
			// ending in 1530.
			long 	lNow 	= Long.parseLong(sNow);
			
			if (lastErrors != null) {
				if (lastErrors.containsKey(processName)) {
					String[] prevError	=	(String[])lastErrors.get(processName);
					
					String prevMsg		=	prevError[0];
					long	prevTime	=	Long.parseLong(prevError[1]);
				  	
					if (prevMsg != null && prevMsg.equals(message) &&
						lNow < prevTime + 100) { //same message again within about one hour (yyyyMMddHHmm + 100)
						return;
					}
					lastErrors.remove(processName);
				}
			} else {
				lastErrors	=	new HashMap();
			}
			
			// Any error that is not suppressed replaces the stored entry, so only the latest
			// message per process is compared.
			String[] currError	=	new String[2];
			currError[0]	=	message;
			currError[1]	=	Long.toString(lNow);
			lastErrors.put(processName, currError);
		}
				
		if (isError) {
			writeHeader	=	false;
		}
		
		String msg	=	formMessage(key, message, exception, isError, writeHeader);	
		
		// The entry is written before it is mailed, so the file entry exists even when the mail
		// fails.
		writeToFile(msg, isError, processName);
    	if (isError) {
       		sendEMail(msg, processName);
    	} 	
	}
	
	/**
	 * Builds the entry text with CRLF line ends: a banner with the local time when isError or
	 * writeHeader is set, then the key, the message, and for an exception its message and full
	 * stack trace. With all inputs null and writeHeader true only the banner is returned, which
	 * BatchReceiveService.start uses as a section separator.
	 */
	static String formMessage(String key, String message, Exception exception, 
													boolean isError, boolean writeHeader) {
		
		StringBuffer buffer	=	new StringBuffer();
		
		if (isError || writeHeader) {
			Date dNow = new Date( );
			String date = (new SimpleDateFormat ("h:mm:ss a")).format(dNow);
			buffer.append("####################################################################\r\n");	
			buffer.append("#  ".concat(date.concat("\r\n")));
    		buffer.append("####################################################################\r\n");
		}
		
		if (key != null) {
			buffer.append("Key: ".concat(key.concat("\r\n")));
		}
		
		if (message != null) {
			buffer.append(message.concat("\r\n"));
		}
    	if (exception != null) {
    		String exceptionMessage = exception.getMessage();
    		if (exceptionMessage != null) {
    			buffer.append("Exception Message: ".concat(exceptionMessage).concat("\r\n"));
    		}
    		StringWriter sWriter = new StringWriter();
    		PrintWriter pWriter = new PrintWriter(sWriter);
    		exception.printStackTrace(pWriter);
    		
    		String trace = sWriter.toString();    		
    		buffer.append("Stack Trace: ".concat(trace));
    	}
		return buffer.toString();
	}
	
	/**
	 * Appends msg to logs/<Error|Process>/<process>/<yyyyMMdd>.log, reusing the open file while
	 * date, process and type stay the same. Any failure is mailed and printed to the console and
	 * the server log instead of being thrown.
	 */
	static void writeToFile(String msg, boolean isError, String processName) {
		Date dNow = new Date( );
		String date = (new SimpleDateFormat ("yyyyMMdd")).format(dNow);
		
		String path		=	null;
		String logType	=	null;
		RandomAccessFile fileNew = null;
		if (isError) {
			path	=	prevPath.concat(File.separator).concat("Error").concat(File.separator).concat(String.valueOf(processName));			
			logType	= 	"error";
		} else {			
			path	=	prevPath.concat(File.separator).concat("Process").concat(File.separator).concat(String.valueOf(processName));
			logType		=	"process";
		}
				
		try {
			File directory = new File(path);
			
			if (!directory.exists()) {
				// mkdir creates only the last directory, so the Error or Process folder above it
				// must already exist; after a failed mkdir the open below is still tried and then
				// lands in the catch.
				if (!directory.mkdir()) {
					
					String criticalMessage =	"Unable to create '".concat(path).concat("' directory");
					
					sendEMail(criticalMessage, processName);
					
					System.out.println("\r\n\r\n\r\n\r\n***************************************");
					System.out.println("CRITICAL ERROR");
					System.out.println(criticalMessage);
					System.out.println("***************************************\r\n\r\n\r\n\r\n");
				}
			}
			
			// With no file open yet, the path is opened without comparing keys.
			if (LogHandler.currFile == null) {
				fileNew	=	new RandomAccessFile(path.concat(File.separator).concat(date).concat(".log"), "rw");
				
			} else {
				if ( (!date.equals(LogHandler.currFileDate)) || (!processName.equals(LogHandler.currProcessName)) 
																	|| (!logType.equals(LogHandler.currLogType)) )  {
					fileNew		=	new RandomAccessFile(path.concat(File.separator).concat(date).concat(".log"), "rw");
					// The old file is closed only after the new one has opened, so if opening
					// fails the old file stays current and the keys are left unchanged.
					LogHandler.currFile.close();
				}				
			}
	        if (fileNew != null) {
	        	// Mode "rw" opens at position zero, so the pointer is moved to the end to append
	        	// rather than overwrite.
	        	fileNew.seek(fileNew.length());
	        	
		        LogHandler.currFile			=	fileNew;
		        LogHandler.currFileDate		=	date;
		        LogHandler.currProcessName	=	processName;
		        LogHandler.currLogType		=	logType;	        	
	        }
	        // writeBytes keeps only the low eight bits of each character.
	        LogHandler.currFile.writeBytes(msg);	        
		} catch (Exception ex) {
			
			String criticalMessage =	"Unable to write to the file:".concat(ex.toString());
			
			sendEMail(criticalMessage, processName);
			
			System.out.println("\r\n\r\n\r\n\r\n***************************************");  
			System.out.println("CRITICAL ERROR");  
			System.out.println(criticalMessage);  
			System.out.println("***************************************\r\n\r\n\r\n\r\n");
			
			Debug.log(4, "\r\n\r\n\r\n\r\n***************************************");  
			Debug.log(4, "CRITICAL ERROR");  
			Debug.log(4, criticalMessage);  
			Debug.log(4, "***************************************\r\n\r\n\r\n\r\n");
		}
	}

	/**
	 * Reads EMail.config on every call and sends message through the pub.client:smtp service; if
	 * SMTPServer, MailTo or MailFrom is missing or blank, it returns without sending. The subject
	 * names the process and the sender address.
	 */
	public static void sendEMail(String message, String processName) {
		try {
			
			String config	=	"packages".concat(File.separator).concat("mroMxSapR3LINK")
									.concat(File.separator).concat("config").concat(File.separator).concat("EMail.config");
			CIni ini		=	new CIni(config);			
			
			String 		MailServer 	= ini.getSection("EMail").getValue("SMTPServer");
			String      MailFrom 	= ini.getSection("EMail").getValue("MailFrom");
			String      MailTo 		= ini.getSection("EMail").getValue("MailTo");
			
			String mailHost = null;
			String email 	= null;
			String from 	= null;
			if (MailServer != null && !MailServer.trim().equals("")) {
				mailHost = MailServer.trim();
			} else {
				return;
			}
			if (MailTo != null && !MailTo.trim().equals("")) {
				email = MailTo.trim();
			} else {
				return;
			}
			if (MailFrom != null && !MailFrom.trim().equals("")) {
				from = MailFrom.trim();
			} else {
				return;
			}
			Values 	pipe	= new Values();
			pipe.put("to", email);
			pipe.put("from", from);
			pipe.put("subject", "R3LINK Error in ".concat(String.valueOf(processName)).concat(" - ").concat(from));
			pipe.put("mailhost", mailHost);
			pipe.put("body", message);
			Service.doInvoke("pub.client", "smtp", pipe);
		} catch (Exception ex) {
			String criticalMessage =	"Unable to send Email:".concat(ex.toString());
			// A mail failure is recorded in the error log of the same process, but not while such a
			// record is already being written: a failed write mails, and a failed mail writes.
			if (!writingMailFailure) {
				writingMailFailure	=	true;
				writeToFile(criticalMessage, true, processName);
				writingMailFailure	=	false;
			}
			
			System.out.println("\r\n\r\n\r\n\r\n***************************************");    
			System.out.println("CRITICAL ERROR");    
			System.out.println(criticalMessage);    
			System.out.println("***************************************\r\n\r\n\r\n\r\n");
			
			Debug.log(4, "\r\n\r\n\r\n\r\n***************************************");    
			Debug.log(4, "CRITICAL ERROR");    
			Debug.log(4, criticalMessage);    
			Debug.log(4, "***************************************\r\n\r\n\r\n\r\n");
		}
	}
}
