/*
 * Schedules one repeating polling task per destination read from the config when the server
 * starts, and cancels those tasks when it shuts down. startUp loads the config and walks the
 * entries under "Destinations". For each one it asks pub.scheduler:addRepeatingTask to run
 * brineTro.polling:sendTransToDest with that destination as input, and stores the returned task ID
 * in the shared allTaskIds vector. shutDown reads that vector and calls pub.scheduler:cancelTask
 * for each ID, so only tasks recorded by the latest startUp run can be cancelled.
 */
package brineTro;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Debug;
import com.wm.util.Values;

import java.util.Vector;

import unnamed.ErrorHandler;
import unnamed.Utils;

public final class startUpShutDown
{
	
	
	static final startUpShutDown _instance=new startUpShutDown();
	
	static startUpShutDown _newInstance() { return new startUpShutDown(); }
	
	static startUpShutDown _cast(Object o) { return (startUpShutDown)o; }

	// ---( server methods )---




	public static final void shutDown (IData pipeline)
        throws ServiceException
	{
	  //Remove the all the scheduled service from the list of services
	// --- <<IS-START(shutDown)>> ---
	
	
	    Debug.log(4,"In ShutDown");
	    try{
	    // One input document is reused for every task. Utils.put removes the previous taskID
	    // before inserting the next, so each cancelTask call carries a single ID.
	    IData idataInParams = IDataFactory.create();
	    for(int loop=0;loop<allTaskIds.size();loop++){
	    	// A failed cancel is reported and the loop goes on to the next task.
	    	try{
	    	Utils.put(idataInParams,"taskID",allTaskIds.elementAt(loop));
	    	Service.doInvoke("pub.scheduler","cancelTask",idataInParams);
	    	// The scheduler writes taskCancelled into the same document. "false" is logged as an
	    	// error and any other value counts as removed. A missing value makes this line throw,
	    	// which the catch below reports.
	    	if(((String)Utils.get(idataInParams,"taskCancelled")).equals("false"))
	    		ErrorHandler.writeError(null,null,null,"Error while removing the Scheduling Service",null,null,null);
	    	else
	    		Debug.log(4,"XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
	    	}
	    	catch (Exception e) {
	    		ErrorHandler.writeError(null,null,null,"Error while removing the Scheduling Service",e,null,null);
	    	}
	    }
	    }
	    catch (Exception e) {
	       // Catches only failures outside the per-task block, such as creating the input
	       // document.
	       ErrorHandler.writeError(null,null,null,"Error while removing the Scheduling Service",e,null,null);
		
		}
		
		
		
	// --- <<IS-END>> ---

                
	}



	public static final void startUp (IData pipeline)
        throws ServiceException
	{
		// Read From Config File all the Destination, PollingTime,
		// And Start the ScheduleService
		// --- <<IS-START(startUp)>> ---
		  try{
				
				ErrorHandler.setPrevPath();
				Utils.setConfigFilePath();
				
				// Read From Config File all the Destination, PollingTime,
				// And Start the ScheduleService
				IData config = Utils.loadConfig();
				// The vector is reset before the null check, so a failed config read leaves
				// shutDown nothing to cancel, and IDs from any earlier run are dropped.
				allTaskIds = new Vector();
				if(config==null){
					ErrorHandler.writeError(null,null,null,"Can't read the config file, while trying to get DestinationList from config file",null,null,null);
					return;
				}
				
					// If "Destinations" is absent, destinations is null and getCursor throws to
					// the outer catch, so no task is scheduled.
					IData destinations = (IData)Utils.get(config,"Destinations");
		           IDataCursor destinationCursor = destinations.getCursor();
				
					    boolean hasDestination = destinationCursor.first();
			        // Visits every key under Destinations. Each value must be an IData holding
			        // DestinationName, PollingInterval, EmailId and SmtpHostName.
			        while(hasDestination)
			        {
			             IData destination = (IData)(destinationCursor.getValue());
			             String destName = (String)Utils.get(destination,"DestinationName");
			             String pollingInterval = (String)Utils.get(destination,"PollingInterval");
			             String emailId = (String)Utils.get(destination,"EmailId");
			             String smtpHost = (String)Utils.get(destination,"SmtpHostName");
			             // Each destination has its own try, so a failure is reported with that
			             // destination's SMTP host and email and the walk goes on.
			             try{
				             IData idataInParams = IDataFactory.create();
				             Utils.put(idataInParams,"Destination",destName);
				             
			            	 // Builds the scheduler request: run sendTransToDest every
			            	 // PollingInterval (passed as a string), with persistJob false,
			            	 // doNotOverlap true, as Administrator, and with an inputs document
			            	 // naming the destination.
			            	 Values pipelineValues = new Values();
			            	 Utils.put(pipelineValues,"service","brineTro.polling:sendTransToDest");
			            	 Utils.put(pipelineValues,"persistJob","false");
			            	 System.out.println("INTERVAL:"+pollingInterval);
			            	 Utils.put(pipelineValues,"interval",pollingInterval);
			            	 Utils.put(pipelineValues,"doNotOverlap","true");
			            	 Utils.put(pipelineValues,"inputs",idataInParams);
			            	 Utils.put(pipelineValues,"runAsUser","Administrator");
			            	 
			            	 Service.doInvoke("pub.scheduler", "addRepeatingTask", pipelineValues);
			            	  Debug.log(4,"TTTTTTTTTTTTT:"+pipelineValues);
			            	 // Only a "true" taskAdded keeps the taskID for shutDown. Anything
			            	 // else is reported to that destination's mail settings.
			            	 if(((String)Utils.get(pipelineValues,"taskAdded")).equals("true")){
			            		 String taskID = (String)Utils.get(pipelineValues,"taskID");
			            		 Debug.log(4,"TASKIDxxxx:"+taskID);
			            		 allTaskIds.addElement(taskID);
			            	 }
			            	 else
			            	 {
			            		 ErrorHandler.writeError(destName,null,null,"Unable start the Scheduling service for Destination:"+destName,null,smtpHost,emailId);
			            	 }
			             	}
			             catch (Exception e) {
			            	 ErrorHandler.writeError(destName,null,null,"Exception while starting Scheduling service for Destination:"+destName,e,smtpHost,emailId);
				            	}
			             // The cursor advances outside the inner try, so an exception for one
			             // destination never stops the loop.
			             hasDestination = destinationCursor.next();
		             }
				  }
			  
				catch (Exception e) {
					ErrorHandler.writeError(null,null,null,"Exception while starting Scheduling service ",e,null,null);
				  } 
				
				
				
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	static Vector allTaskIds = new Vector();
	// --- <<IS-END-SHARED>> ---
}
