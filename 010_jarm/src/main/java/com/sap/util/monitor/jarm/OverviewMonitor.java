package com.sap.util.monitor.jarm;

/**
 * 
 *<p>Title: JARM (Java Application Response Measurement)
 *<p>Description:  Monitor-Framework for Java-Applications<BR>
 *     <ul>
 *     <LI><B>com/sap/util/monitor/jarm/OverviewMonitor</B>
 *     <BR>Get a global overview of the current activities
 *     <BR>Pattern for all requests and threads:<BR>
 *         "*"					-> leading and trailing additional characters   
 *         <BR>
 *         "name*"				-> trailing additional characters
 *         <BR>
 *         "*name"				-> leading additional characters
 *         <BR>
 *         "*name*"				-> leading and trailing additional characters
 *          <BR><BR>
 *     <LI><B>com/sap/util/monitor/jarm/RequestOverview</B>		
 *     			<BR> Use Request-Patterns to get details about a request
 *           <LI><B>com/sap/util/monitor/jarm/TaskOverview</B>		
 *     			<BR> Use Task-Patterns to get details about a request
 *      <LI><B>com/sap/util/monitor/jarm/ComponentOverview</B>		
 *     			<BR> Use Component-Patterns to get details about a request
 *     </UL>
 *
 *     
 */
public class OverviewMonitor {

	/**
	 * Get actually working application-threads.
	 * <BR>
	 * A working application-thread is a thread that was started by
	 * Enterprise-Beans-Container-Component.
	 *
	 * @return Overview of all working application-threads.
	 * @see com.sap.util.monitor.jarm.ApplThreadOverview
	 */
	public static ApplThreadOverview[] getApplThreads()
	{
		return ApplThreadMonitor.getApplThreads(false);
	}


	/**
	 * Get list of Top-Requests which are saved.
	 * <BR>
	 * There are 2 different Tops:
	 * <UL>
	 *   <LI>Top-Net-Time-Tops: 	The Top-Net-Time Requests
	 *   <LI>Top-Out-Data-Tops: 	The Top-Out-Data Requests
	 * </UL>
	 * Inside this two Top-Request-Groups user can select different Name-Tags, to
	 * see only Requests of this Name-Tag.
	 *
	 * @param retOverview Number of overview, if == 0 returns null
	 * @param criterion Select the Top-List
	 * @param namePattern Select Requests with it's names with filter <I>namePattern</I>
	 * @param maxResults Maximal number of overviews to be returned
	 *
	 * @return Returns a Top-Request-Overview
	 * @see com.sap.util.monitor.jarm.RequestOverview
	 * @see #getSummaryOfRequests()
	 * @see #getTopComponents(int, String, int)
	 */
	public static RequestOverview[] getTopRequests(int retOverview, int criterion,
												   String namePattern, int maxResults)
	{
		return ReqMonitor.getTopRequests(retOverview, criterion, namePattern, maxResults);
	}



	/**
	 * Get summary about all requests done actually
	 *
	 * @return Overall-Overview for all requests
	 * @see com.sap.util.monitor.jarm.RequestSummary
	 * @see #getTopRequests(int, int, String, int)
	 * @see #getTopComponents(int, String, int)
	 */
	public static RequestSummary getSummaryOfRequests()
	{
		return ReqMonitor.getSummaryOfRequests();
	}


	/**
	 * Get list of Top-Components which are saved.
	 * <BR>
	 * There are 5 different Tops:
	 * <UL>
	 * <LI>Top-Net-Time (time):	The components with the highest net-time
	 * <LI>Top-Gross-Time (time):	The components with the highest net-time and their invoked sub-components
	 * <LI>Top-Number-Call (nr):	The Components with the largest amount of invocations
	 * <LI>Top-Out-Data (data):		The components (not Sub-components, so the out-data from external clients)
	 *                              with the largest out-data
	 * <LI>Top-In-Data (data): 		The components with the largest in-data of this component or the invoked sub-Components.
	 * </UL>
	 * Inside this five Top-Component-Groups user can select different Name-Tags, to
	 * see only Components of this Name-Tag.
	 *
	 * @param criterion Select the Top-List - see above
	 * @param namePattern Select Component with it's names with filter <I>namePattern</I>
	 * @param maxResults Maximal number of overviews to be returned
	 *
	 * @return Returns a Top-Component-Overview
	 * @see com.sap.util.monitor.jarm.ComponentOverview
	 * @see #getSummaryOfRequests()
	 * @see #getTopRequests(int, int, String, int)
	 */
	public static ComponentOverview[] getTopComponents(int criterion, String namePattern,
													   int maxResults)
	{
		return CompMonitor.getTopComponents(criterion, namePattern, maxResults);
	}

	/**
	 * Get a list of components
	 * <BR>Name Filter
	 *
	 * @param namePattern Select Component with it's names with filter <I>namePattern</I>
	 * @param maxResults Maximal number of overviews to be returned
	 * @return Returns a component-overview
	 * @see com.sap.util.monitor.jarm.ComponentOverview
	 */
	public static ComponentOverview[] getComponents(String namePattern,
													int maxResults)
	{
		return CompMonitor.getComponents(namePattern, maxResults);
	}


} // public class OverviewMonitor
