package com.sap.util.monitor.jarm;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 *<p>Title: JARM (Java Application Response Measurement)
 *<p>Description:  Monitor-Framework for Java-Applications<BR>
 *     <ul>
 *     <LI><B>com/sap/util/monitor/jarm/RmiMonitor</B>
 *     <BR>Single access, global for all threads / components
 *     <BR>General Access via RMI
 *     <BR>
 *          <LI>getApplThreads()
 *          <LI>getSummaryOfRequests()
 *          <LI>getTopRequests(...)
 *          <LI>getTopComponents(..)
 *          <LI>setMonitorOn()
 *          <LI>setMonitorOff()
 *     <BR><BR>
 *     <LI><B>com/sap/util/monitor/jarm/IRmiMonitor</B>
 *     <BR>
 *     This is only Interface for Stub!!
 *     <BR>No URL-Binding inside of this Class
 *     </UL>
 *
 *     
 */

class RmiMonitor
		extends UnicastRemoteObject
		implements IRmiMonitor {

/** The constructor of UnicastRemoteObject may throw a RemoteException.
*/

public
RmiMonitor() throws RemoteException {
}


/**
 * Get actually working application-threads.
 * <BR>
 * A working application-thread is a thread that was started by
 * Enterprise-Beans-Container-Component.
 *
 * @return Overview of all working application-threads.
 * @see com.sap.util.monitor.jarm.ApplThreadOverview
 */
public ApplThreadOverview[]
getApplThreads() throws RemoteException
{
	ApplThreadOverview[]	applOverview;
	int						arrayCount;

	// Get list of ApplThreads
	applOverview = OverviewMonitor.getApplThreads();
	if (applOverview == null)
		{return null;}

	// Clear Thread references before returning the overview remotely
	arrayCount = applOverview.length;
	for (int i=0; i<arrayCount; i++) {
		applOverview[i].myThread = null;
	}

	return applOverview;
} // public ApplThreadOverview[] getApplThreads()


/**
 * Get list of Top-Requests which are saved.
 *
 * @param retOverview Number of overview, if == 0 returns null
 * @param criterion Select the Top-List
 * @param namePattern Select Requests with it's names with filter <I>namePattern</I>
 * @param maxResults Maximal number of overviews to be returned
 * @return Returns a Top-Request-Overview
 * @see com.sap.util.monitor.jarm.RequestOverview
 */
public RequestOverview[]
getTopRequests(int retOverview, int criterion, String namePattern, int maxResults)
		throws RemoteException
{
	return (OverviewMonitor.getTopRequests(retOverview, criterion, namePattern, maxResults));
}


/**
 * Get summary of request-overviews for all servers/threads
 *
 * @return Returns summary of all requests
 */
public RequestSummary
getSummaryOfRequests() throws RemoteException
{
	return OverviewMonitor.getSummaryOfRequests();
}


/**
 * Get Top-Components-Overviews
 *
 * @param criterion Select the Top-List
 * @param namePattern Name Pattern
 * @param maxResults Maximal number of results
 * @return Returns list of component-overviews
 */
public ComponentOverview[]
getTopComponents(int criterion, String namePattern, int maxResults)
		throws RemoteException
{
	return OverviewMonitor.getTopComponents(criterion, namePattern, maxResults);
}


/**
 * Get a list of components
 *
 * @param namePattern Name Pattern
 * @param maxResults Maximal number of results
 * @return Returns list of component-overviews
 */
public ComponentOverview[]
getComponents(String namePattern, int maxResults)
		throws RemoteException
{
	return OverviewMonitor.getComponents(namePattern, maxResults);
}


/**
 * Set Monitor On, switches JARM really on....
 */
public void
setMonitorOn() throws RemoteException
{
	ConfMonitor.setMonitorOn();
}


/**
 * Set Monitor Off, switches JARM really off....
 */
public void
setMonitorOff() throws RemoteException
{
	ConfMonitor.setMonitorOff();
}


/**
 * Get Monitor-Switch, show state of JARM............
 * @return Value of Switch (off: <I>false</I> on: <I>true</I>)
 */
public boolean
getMonitorSwitch() throws RemoteException
{
	return ConfMonitor.getMonitorSwitch();
}

/**
 * Get Properties
 *
 */
public java.util.Properties
getProperties() throws RemoteException
{
	return ConfMonitor.getProperties();
}


/**
 * Set Properties
 *
 */
public void
setProperties(java.util.Properties props)
			throws MonitorException, RemoteException
{
	ConfMonitor.setProperties(props);
}

} // class RmiMonitor
