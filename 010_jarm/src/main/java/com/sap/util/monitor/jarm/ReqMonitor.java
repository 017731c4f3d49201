package com.sap.util.monitor.jarm;

/**
 * Class ReqMonitor offers Request-Information out of context of a Monitor.
 * <BR>
 * With this interface you could get JARM informations of requests you currently run.
 * <BR>
 * There are two basic Objects:
 * <BR>
 * 1. RequestOverview<BR>
 * 2. TaskOverview<BR>
 * The Request-Object returns Task-Objects, if this Method was called in an Component which was nested by an other
 * Component.
 *
 *
 */

class ReqMonitor {
	/* Top Request-Values/Lists */
	/**
	 * Top Gross-Time-Values
	 */
	private static TopList	topReqTime;
	/**
	 * Top Out-Data-Values
	 */
	private static TopList	topReqOutData;
	/* Variables for Summary */
	/**
	 * Time Stamp of First Request
	 */
	private static long		reqFirstTS;
	/**
	 * Number of Accumulated Requests
	 */
	private static long		reqAccNr;
	/**
	 * Number of Accumulated Requests with Status OK
	 */
	private static long		reqAccStatusOk;
	/**
	 * Number of Accumulated Requests with Status Component not closed
	 */
	private static long		reqAccStatusCompNotClosed;
	/**
	 * Number of Accumulated Requests with Status Forced Close
	 */
	private static long		reqAccStatusEndForced;
	/**
	 * Accumulated Components
	 */
	private static long		reqAccComp;
	/**
	 * Accumulated Gross-Time
	 */
	private static long		reqAccTime;
	/**
	 * Number of Accumulated Requests with filled In-Data Value
	 */
	private static long		reqAccInDataFilled;
	/**
	 * Number of Accumulated Requests with filled Out-Data Value
	 */
	private static long		reqAccOutDataFilled;
	/**
	 * Accumulated In-Data Value - if reqAccInDataFilled > 0
	 */
	private static long		reqAccInData;
	/**
	 * Accumulated Out-Data Value - if reqAccOutDataFilled > 0
	 */
	private static long		reqAccOutData;
	/**
	 * Protocol-Pointer for consistent access on List of Ready-Requests
	 * <BR>
	 * If only 1 Thread sets/get Requests of the List, access is consistent,
	 * but if more than 1 synchronized is necessary (is implemented only)
	 */
	private static ReqMonitor	headReadyRequestList;
	/**
	 * Protocol-Pointer to the last Entry in this List of Ready-Requests
	 * <BR>
	 * It is really an Tail (unlike 'headReadyRequestList' is an Head)
	 */
	private static ReqMonitor	tailReadyRequestList;
	/**
	 * Time Stamp of the last Condense Thread Call
	 */
	private static long		lastCondenseThreadCallTS;

	/**
	 * Pointer to the next Request in the List of Ready-Requests
	 */
	protected ReqMonitor nextReqMonitor;  // Intern-Pointer (to next Request in list)
	private boolean			    active;
	private TaskMonitor		    mainTask;			// First Task in this Request (holds TaskOut- and InData)
	private String				userName;			// Name of User who is using the Request
	private String				reqName;			// Name of Service of the Request==Name of first Component
	// Data of ended Request
	private int					reqStatus; 			// Overall-Status of Request
	private int			        reqComp;			// Accumulated Components of Request
	private long			    reqTS;
	private long			    reqTime;
	private int					reqOutData;
	private int					topListNr;


	/**
	 * Request-Monitor
	 *
	 * @param taskParam First Task of Request Task
	 * @param userParam Name of User
	 * @param reqParam Name of Request
	 * @param currentTS Current Time-Stamp
	 */
	protected ReqMonitor(TaskMonitor taskParam, String userParam, String reqParam, long currentTS)
	{
		userName = userParam;
		reqName = reqParam;
		mainTask = taskParam;
		reqTS = currentTS;
		active = true;
	} // protected ReqMonitor(TaskMonitor taskParam, String userParam, String reqParam, long currentTS)


	/**
	 * Return summary about all requests done actually
	 *
	 * @return Overall-Overview for all requests
	 * @see com.sap.util.monitor.jarm.RequestSummary
	 */
	protected static RequestSummary getSummaryOfRequests()
	{
		RequestSummary	reqSum = new RequestSummary();
		long				currentTS;

		// Fill values of Overview
		currentTS = System.currentTimeMillis();

		// Get Number of Accumulated Requests
		reqSum.reqAccStatusCompNotClosed = reqAccStatusCompNotClosed;
		reqSum.reqAccStatusEndForced = reqAccStatusEndForced;
		reqSum.reqAccNr = reqAccNr;
		reqSum.reqFirstTS = reqFirstTS;

		// OutDataFilled
		reqSum.reqAccOutDataFilled = reqAccOutDataFilled;
		reqSum.reqAccTime = reqAccTime;
		reqSum.reqAccOutData = reqAccOutData;

		// Calculate Requests with Status Ok
	   	reqSum.reqAccStatusOk = reqSum.reqAccNr-reqSum.reqAccStatusCompNotClosed-
									reqSum.reqAccStatusEndForced;

		// Calculate Average-Values
		if (reqSum.reqAccNr > 0)
		{
			reqSum.reqAccComp = reqAccComp;

			// Calculate Average-Values
			reqSum.reqAvgTime = reqSum.reqAccTime/reqSum.reqAccNr;
			reqSum.reqAvgComp = reqSum.reqAccComp/reqSum.reqAccNr;
		}
		else {
			reqSum.reqAvgTime = 0;
			reqSum.reqAvgComp = 0;
		}

		// Calculate Average Number of Requests per second since the first Request
		long nrOfSeconds = (currentTS-reqFirstTS)/1000;

		if (nrOfSeconds > 0) {
			reqSum.reqPerSec = reqSum.reqAccNr/nrOfSeconds;
		}
		else {
			reqSum.reqPerSec = 0;
		}
		if (reqSum.reqAccOutDataFilled > 0) {
			reqSum.reqAvgOutData = reqSum.reqAccOutData / reqSum.reqAccOutDataFilled;
		}
		else {
			reqSum.reqAvgOutData = 0;
		}

		return reqSum;
	} // protected static RequestSummary getSummaryOfRequests()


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
	 */
	protected static RequestOverview[] getTopRequests(int retOverview, int criterion,
													  String namePattern, int maxResults)
	{
		Object[] 	objs;

		// Return Object
		if (retOverview == 0  ||  maxResults < 1) {
			return null;
		}

		if (criterion == ConfMonitor.TOPGROSSTIME) {
			if (topReqTime == null) {
				return null;
			}
			synchronized(topReqTime) {
				objs = topReqTime.searchElems(namePattern, maxResults);
				return buildRequestOverview(objs);
			}
		}
		else if (criterion == ConfMonitor.TOPOUTDATA)
		{
			if (topReqOutData == null) {
				return null;
			}
			synchronized(topReqOutData) {
				objs = topReqOutData.searchElems(namePattern, maxResults);
				return buildRequestOverview(objs);
			}
		}

		return null;
	} // protected static RequestOverview[] getTopRequests(int retOverview, int criterion,
	  //                                                   String namePattern, int maxResults)


	/**
	 * Conditional Call for Condense Thread if the time since the last call
	 * is larger than initCondenseStart
	 *
	 * @param currentTS Current Time Stamp
	 */
	protected static void startCondenseThread(long currentTS)
	{
		if ((currentTS-lastCondenseThreadCallTS) <= ConfMonitor.initCondenseStart) {
			return;
		}
		lastCondenseThreadCallTS = currentTS;
		if (!CondenseThread.condenseThreadActive())
		{
			CondenseThread	condThreadRunner = new CondenseThread();
			Thread			condThread = new Thread(condThreadRunner, ConfMonitor.threadPrefix+
														           ConfMonitor.threadCondenseSuffix);
			condThread.start();
		}
	}


	/**
	 * Append an ended Request to the <B>tail of this</B> List
	 * <BR>Beware: This List is only for Transport of Completed (Ready) Requests to the
	 * Condense-Thread and has nothing to do with Top-Lists, which containing in any case
	 * this completed Requests at the end of Request-Processing<BR>
	 * If the Condense-Thread is running slowly, this list will be filled up with a large
	 * amount of Requests
	 *
	 * @param reqMonitor Monitor to be putted into the List (to be inserted in tail of list)
	 * @see #getReadyList()
	 */
	protected static synchronized void putReadyList(ReqMonitor reqMonitor)
	{
		// Startpoint
		if (tailReadyRequestList != null) {
			tailReadyRequestList.nextReqMonitor = reqMonitor;
		}
		else {
			headReadyRequestList = reqMonitor;
		}
		tailReadyRequestList = reqMonitor;
	} // protected static synchronized void putReadyList(ReqMonitor reqMonitor)


	/**
	 * See <B>putReadyList</B> for description
	 * <BR>
	 * If headReadyRequestList == tailReadyRequestList OR tailReadyRequestList == NULL
	 * then take the List-Head synchronized <BR>
	 * else take Only List-Head unsynchronized (return exactly headReadyRequestList)<BR>
	 *
	 * @return Next Request to be processed by the Condense-Thread, or null
	 * @see #putReadyList(ReqMonitor)
	 */
	protected static ReqMonitor getReadyList()
	{
		ReqMonitor hlpMonitor;

		// Startpoint
		if (headReadyRequestList == null) {
			return null;
		}
		if ((headReadyRequestList == tailReadyRequestList) ||
			(tailReadyRequestList == null)) {  // headRequestList+... may not be null here
			return getReadyListSync();
		}
		hlpMonitor = headReadyRequestList;
		headReadyRequestList = hlpMonitor.nextReqMonitor;
		hlpMonitor.nextReqMonitor = null;		 // Split this Monitor of List

		return hlpMonitor;
	} // protected static ReqMonitor getReadyList()


	/**
	 * See <B>getReadyList</B> for description
	 * <BR>
	 * Takes the List-Head synchronized,<BR>
	 * returns null, if nothing was really saved!
	 *
	 * @return Next Request of the List
	 * @see #getReadyList()
	 */
	private static synchronized ReqMonitor getReadyListSync()
	{
		ReqMonitor hlpMonitor;

		// Startpoint
		if (headReadyRequestList == null) {
			return null;
		}

		hlpMonitor = headReadyRequestList;
		headReadyRequestList = hlpMonitor.nextReqMonitor;
		if (headReadyRequestList == null) {
			tailReadyRequestList = null;
		}
		else {
			hlpMonitor.nextReqMonitor = null;		// Split this Monitor of List
		}

		return hlpMonitor;
	} // private static synchronized ReqMonitor getReadyListSync()


	/**
	 * Build a RequestOverview (for external presentation out of the
	 * Requests in the array
	 *
	 * @param reqArr Array of Requests which should be made external
	 */
	private static RequestOverview[] buildRequestOverview(Object[] reqArr)
	{
		int 					nrOfRequests;
		RequestOverview[] 		resultReqs;

		if (reqArr == null) {
			return null;
		}
		nrOfRequests = reqArr.length;

		resultReqs = new RequestOverview[nrOfRequests];
		for (int i=0; i<nrOfRequests; i++)
		{
			resultReqs[i] = ((ReqMonitor)(reqArr[i])).getRequestOverview();
		}

		return resultReqs;
	} // private static RequestOverview[] buildRequestOverview(Object[] reqArr)


	/**
	 * End the Request
	 * <BR>The ended Request is put into the List of Ready-Requests
	 * for processing by the Condense-Thread
	 *
	 *
	 * @param retOverview != 0 -> return Overview, 0 -> no return
	 * @param reqStatusParam Status of Request
	 * @param dataLength Length of Data-Response
	 * @param reqCompParam Number of Components
	 * @param currentTS Current Time-Stamp
	 * @return Returns a Request-Overview, if retOverview is not 0
	 * @see com.sap.util.monitor.jarm.RequestOverview
	 */
	protected RequestOverview endRequest(int retOverview,
										 int reqStatusParam,
										 int dataLength,
										 int reqCompParam,
										 long currentTS)
	{
		RequestOverview reqOverview = null;

		// Fill monitor values
		active = false;
		reqTime = currentTS - reqTS;
		reqOutData = dataLength;  // Local request
		reqComp = reqCompParam;

		reqStatus = reqStatusParam;  // 0 or >0 for forced Close

		// Evtl. return Overview
		if (retOverview != 0) {
			reqOverview = getRequestOverview();
		}

		// Put Request to REQUEST-LIST for further processing
		// by the CONDENSE-THREAD
		putReadyList(this);
		startCondenseThread(currentTS);

		return reqOverview;
	} // protected RequestOverview endRequest(int retOverview, int reqStatusParam, int dataLength, int reqCompParam, long currentTS)


	/**
	 * Update components and it's summary information (by the CONDENSE-THREAD)
	 *
	 */
	protected void updComponents()
	{
		// Accumulate Components
		reqAccComp += mainTask.updComponents();

		if (reqFirstTS == 0) {
			reqFirstTS = reqTS;
		}

		reqAccNr++;
		reqAccTime += reqTime;
		if (reqOutData > 0) {
			reqAccOutDataFilled++;
			reqAccOutData += reqOutData;
		}

		// Accumulate Status
		switch (reqStatus)
		{
		case ConfMonitor.REQOK:
			reqAccStatusOk++;
			break;

		case ConfMonitor.REQCOMPNOTCLOSED:
			reqAccStatusCompNotClosed++;
			break;

		case ConfMonitor.REQCOMPTOOMANYLOW:
			reqAccStatusEndForced++;
			break;

		case ConfMonitor.REQCOMPTOOMANYHIGH:
			reqAccStatusEndForced++;
			break;

		default:
			break;
		}
	} // protected void updComponents()


	/**
	 * Update the Top-Requests (by the CONDENSE-THREAD)
	 *
	 * @return true, if the Request was inserted in a Top-List
	 */
	protected boolean updTopRequests()
	{
		// New Top-Element for Top-Elements
		TopStruct 	newElem = new TopStruct();
		boolean		inserted = false;

		// Allocate the Top-Lists on first use
		if (topReqTime == null) {
			// Starting value for current Top
			topReqTime = new TopList(ConfMonitor.initNrTops, 0);
			topReqOutData = new TopList(ConfMonitor.initNrTops, -1);
		}

		// -------------- Time

		// Fill elem
		synchronized(topReqTime) {
			newElem.value = reqTime;
			newElem.objName = reqName;
			newElem.obj = this;

			// Figure out, if elem is better than one Top-Elem in the list
			// If an element is taken out, return elem
			TopStruct replacedElem = topReqTime.insertElem(newElem);
			if (replacedElem != null) {
				inserted = true;
				topListNr++;
				if (replacedElem.obj != null) {
					((ReqMonitor)(replacedElem.obj)).freeRequest(1);
				}
			}
		} // var topReqTime

		// -------------- OutData

		// Fill elem
		synchronized(topReqOutData) {
			newElem.value = reqOutData;

			// Figure out, if elem is better than one Top-Elem in the list
			// If an element is taken out, return elem
			TopStruct replacedElem = topReqOutData.insertElem(newElem);
			if (replacedElem != null) {
				inserted = true;
				topListNr++;
				if (replacedElem.obj != null) {
					((ReqMonitor)(replacedElem.obj)).freeRequest(1);
				}
			}
		} // var topReqOutData

		return inserted;
	} // protected boolean updTopRequests()


	/**
	 * Free Requests (by the CONDENSE-THREAD)
	 *
	 */
	protected void freeRequest(int topListSubtract)
	{
		topListNr -= topListSubtract;
		if (topListNr <= 0) {
			mainTask.freeTask();
		}
	}


	/**
	 * Get Overview about the Request
	 *
	 * @return Returns Request-Overview
	 */
	private RequestOverview getRequestOverview()
	{
		RequestOverview		reqOver = new RequestOverview();

		reqOver.userName = userName;
		reqOver.reqName = reqName;
		reqOver.reqStatus = reqStatus;		// Status of Request
		reqOver.reqTS = reqTS;
		reqOver.reqTime = reqTime;			// Gross-Time of Request
		reqOver.reqOutData = reqOutData;

		// Fill Task with Request OverView
		reqOver.taskOverview = new TaskOverview[1];
		reqOver.taskOverview[0] = new TaskOverview();
		reqOver.taskOverview[0].taskName = reqName;
		reqOver.taskOverview[0].taskStatus = reqStatus;
		reqOver.taskOverview[0].taskTS = reqTS;
		reqOver.taskOverview[0].taskTime = reqTime;
		reqOver.taskOverview[0].taskOutData = reqOutData;

		CompSingleOverview[]	compOverview = mainTask.getCompOverview();
		reqOver.taskOverview[0].compOverview = compOverview;

		reqOver.reqComp = reqComp; 			// Accumulated Components of Request
		if (compOverview != null) {
			// Put default values for Match-Operands
			reqOver.compOutData =  -1;
			reqOver.compNetTime = compOverview[0].compNetTime;
			reqOver.compNetTimeName = compOverview[0].compName;

			for (int i = 0; i < reqComp; i++) {
				if (compOverview[i].compNetTime > reqOver.compNetTime) {
					reqOver.compNetTime = compOverview[i].compNetTime;
					reqOver.compNetTimeName = compOverview[i].compName;
				}
				if ((compOverview[i].compOutData > reqOver.compOutData) && (compOverview[i].level > 0)) // no Root (req-level)
				{
					reqOver.compOutData = compOverview[i].compOutData;
					reqOver.compOutDataName = compOverview[i].compName;
				}
			}
			if (reqOver.compOutData == -1) {
				reqOver.compOutDataName = " ";
			}
		}
		else {
			// Put default values for Match-Operands
			reqOver.compNetTime = 0;
			reqOver.compNetTimeName = " ";
			reqOver.compOutData = 0;
			reqOver.compOutDataName = " ";
		}

		return reqOver;
	} // private RequestOverview getRequestOverview()


} // class ReqMonitor
