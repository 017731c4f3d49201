/*
 * Tracks one monitored request per thread and the nested components run inside it.
 * getRequestMonitor loads the configuration once, then looks up the calling thread's
 * ApplThreadMonitor in a shared table and either returns the monitor already attached to it or
 * builds a new one; when monitoring is not switched on it hands out one shared DummyMonitor
 * instead. Each TaskMonitor chains CompSingleMonitor elements obtained from its thread monitor in
 * start order, reports each component start and end to that thread monitor, and on endRequest
 * closes the chain and passes a derived status to its ReqMonitor. The status field gates the
 * public calls: component starts, ends, actions and endRequest act only while it is STATESTARTED.
 */
package com.sap.util.monitor.jarm;

import java.util.Enumeration;
import java.util.Hashtable;

public class TaskMonitor implements IMonitor
{

  /**
   * Read without a lock by callers, who then fall through to the synchronized
   * setStartupProperties, which tests it again before loading.
   */
  private static boolean firstCallDone = false;
  /**
   * Maps each Thread to its ApplThreadMonitor; entries are only dropped by removeThread, so a
   * thread keeps the same thread monitor across requests.
   */
  private static Hashtable threadInfo = new Hashtable(ConfMonitor.initThreadNum);
  /**
   * Handed to every caller while the switch is not on, so getRequestMonitor never returns null.
   */
  private static DummyMonitor dummyMonitor = new DummyMonitor();

  // 1: started, 2: stopped, 3: updated, 4: free
  protected int status;

  private ReqMonitor reqMonitor;
  private TaskMonitor parentTaskMonitor;
  private String reqNameLocal;
  private int taskEndStatus;

  /**
   * Length of the chain from firstCompElem; updComponents and getCompOverview walk exactly this
   * many succ links, and it is checked against the configured low and high limits.
   */
  private int compCount;
  /**
   * firstCompElem and lastCompElem bound the doubly linked chain, currCompElem is the element
   * currently open, and lastMainComp is the tail of a second chain through nextMainComp holding
   * only elements whose startComponent returned 0.
   */
  private CompSingleMonitor firstCompElem, lastCompElem, currCompElem, lastMainComp;

  private ApplThreadMonitor applThread;

  private TaskMonitor(String userName, String reqName, Thread myThreadParam, ApplThreadMonitor applThreadParam)
  {

    // A thread seen for the first time gets a new thread monitor, registered in threadInfo before
    // the request is started on it.
    if (applThreadParam == null)
    {
      applThread = new ApplThreadMonitor();
      threadInfo.put(myThreadParam, applThread);
      applThread.myThread = myThreadParam;
      applThread.threadName = myThreadParam.getName();
      applThread.firstTaskTS = System.currentTimeMillis();
    } else
    {
      applThread = applThreadParam;
      // If the thread still carries a started monitor, that one is retired first: its elements go
      // back to the thread, the thread-level request is closed, and STATEREMOVE makes it ignore
      // later calls.
      if (applThread.myMonitor != null)
      {
        switch (applThread.myMonitor.status)
        {
          case ConfMonitor.STATESTARTED:

            TaskMonitor hlpMon = applThread.myMonitor;

            hlpMon.applThread.putCompElemList(hlpMon.firstCompElem);

            hlpMon.applThread.endRequest(System.currentTimeMillis());

            hlpMon.status = ConfMonitor.STATEREMOVE;

            break;

          default:
            break;

        }
      }
    }
    privStartRequest(userName, reqName);
  }
  /**
   * This is the factory method to get a monitor for component overview monitoring
   *
   * @param  userName name of the user monitored
   * @param  reqName  name of the request monitored, e.g. CER_GENERIC_RFX
   *
   * @return          monitor object for current thread
   */
  public static IMonitor getRequestMonitor(String userName, String reqName)
  {

    // The synchronized setStartupProperties repeats this check, so the properties are loaded only
    // once even if threads race here.
    if (!firstCallDone)
    setStartupProperties();
    if (ConfMonitor.initMonitorSwitch == ConfMonitor.SWITCHON)
    {

      Thread myThread = Thread.currentThread();

      ApplThreadMonitor applThreadObj = (ApplThreadMonitor) threadInfo.get(myThread);

      // A new monitor is built when the thread is unknown or has no monitor attached; otherwise a
      // second call on the same thread gets the monitor of the running request.
      if (applThreadObj == null || applThreadObj.myMonitor == null)
      {
        if (userName == null) userName = "nameNotDefined";
        if (reqName == null) reqName = "nameNotDefined";
        return new TaskMonitor(userName, reqName, myThread, applThreadObj);
      } else
      {
        return applThreadObj.myMonitor;
      }
    } else
    {
      return dummyMonitor;
    }
  }
  /**
   * Links every registered thread monitor through nextAppl and returns the head, or null when
   * monitoring is off or no thread is registered.
   */
  protected static ApplThreadMonitor getApplThreadList()
  {
    ApplThreadMonitor headAppl = null, newAppl = null, hlpAppl = null;

    if (!firstCallDone)
    setStartupProperties();
    if (ConfMonitor.initMonitorSwitch == ConfMonitor.SWITCHOFF)
    return null;
    if (threadInfo == null)
    return null;

    // Locking the Hashtable itself keeps puts and removes from other threads out while the
    // enumeration runs, since Hashtable's own methods synchronize on that object.
    synchronized (threadInfo)
    {
      Enumeration enumeration = threadInfo.elements();
      while (enumeration.hasMoreElements())
      {
        newAppl = (ApplThreadMonitor) enumeration.nextElement();
        if (headAppl == null)
        {
          headAppl = newAppl;
          hlpAppl = newAppl;
        } else
        {
          hlpAppl.nextAppl = newAppl;
          hlpAppl = newAppl;
        }
      }
      // After the loop newAppl is the last element; clearing its link drops any nextAppl left over
      // from an earlier call.
      if (headAppl != null)
      newAppl.nextAppl = null;
    }
    return headAppl;
  }

  protected static void removeThread(Thread oldThread)
  {

    ApplThreadMonitor applThreadObj = (ApplThreadMonitor) threadInfo.get(oldThread);
    if (applThreadObj != null && applThreadObj.myMonitor != null)
    {

      // Locks on the Thread object while the active request is released: through its ReqMonitor if
      // it has one, otherwise by freeTask, which returns the elements to the thread.
      synchronized (oldThread)
      {
        TaskMonitor activeTask = applThreadObj.myMonitor;
        if (activeTask != null)
        {
          if (activeTask.reqMonitor != null)
          activeTask.reqMonitor.freeRequest(1);
          else
          activeTask.freeTask();

          applThreadObj.myMonitor = null; // free myMonitor pointer (->not chained reference)
        }
      }
    }
    // Removed even when no monitor was attached, so the table does not keep finished threads.
    threadInfo.remove(oldThread);
    return;
  }

  /**
   * Synchronized on the class, so the second test and the flag update happen under one lock.
   */
  private static synchronized void setStartupProperties()
  {
    if (!firstCallDone)
    {
      ConfMonitor.setPropertiesInternal();
      firstCallDone = true;
    }
    return;
  }

  /**
   * The shorter overloads default to no overview and ConfMonitor.UNDEFDATA for the data length.
   */
  public void endRequest(String reqName)
  {
    endRequest(ConfMonitor.REQOVERVIEWNONE, reqName, ConfMonitor.UNDEFDATA);
  }

  public void endRequest(String reqName, int dataLength)
  {
    endRequest(ConfMonitor.REQOVERVIEWNONE, reqName, dataLength);
  }

  public RequestOverview endRequest(int retOverview, String reqName)
  {
    return endRequest(retOverview, reqName, ConfMonitor.UNDEFDATA);
  }

  /**
   * This is the method to end a request monitoring and return readable results
   *
   * @param  retOverview return information:<BR>
   *                       0: no overview<BR>
   *                       1: overview for the current component monitor<BR>
   *                       2: overview including all subcomponent monitors
   * @param  reqName name of the request or an alias
   * @param  dataLength number of bytes transfered with this request
   *
   * @return          results of the request monitor (null if the request was not ended here)
   */
  public RequestOverview endRequest(int retOverview, String reqName, int dataLength)
  {
    switch (status)
    {
      case ConfMonitor.STATESTARTED:

        // A call naming a different request is ignored with null, unless compCount has reached the
        // low limit, in which case any name ends this request.
        if (reqNameLocal.compareTo(reqName) == 0 || compCount >= ConfMonitor.initMaxReqCompLow) 
        {
          boolean reqComplete;

          long currentTS = System.currentTimeMillis();

          // Ending from the first element closes the whole chain; its result feeds the
          // REQCOMPNOTCLOSED case below.
          if (firstCompElem != null)
          reqComplete = firstCompElem.endRequest(dataLength, currentTS); // end all
          else
          reqComplete = true; // no components were monitored, this request is complete

          status = ConfMonitor.STATEENDED; // stop properly
          
          applThread.endRequest(currentTS);

          // 3: component count full, 2: component count half, 1: incomplete, 0: complete
          if (compCount >= ConfMonitor.initMaxReqCompHigh)
          taskEndStatus = ConfMonitor.REQCOMPTOOMANYHIGH;
          else if (compCount >= ConfMonitor.initMaxReqCompLow)
          taskEndStatus = ConfMonitor.REQCOMPTOOMANYLOW;
          else if (!reqComplete)
          taskEndStatus = ConfMonitor.REQCOMPNOTCLOSED;
          else
          taskEndStatus = ConfMonitor.REQOK;

          // Example: with limits low 50 and high 100, a request that ran 60 components ends as
          // REQCOMPTOOMANYLOW even if every component was closed, because the limit tests come
          // before the completeness test.
          return reqMonitor.endRequest(retOverview, taskEndStatus, dataLength, compCount, currentTS);
        } else
        return null;
      default:
        return null;
    }

  }
  /**
   * This is the method to start a component monitoring
   *
   * @param  compName name (or an alias) of the monitored component
   */
  public void startComponent(String compName)
  {
    if (compName == null) compName = "nameNotDefined";
    privStartComponent(compName, false);
    return;
  }

  public void endComponent(String compName)
  {
    if (compName == null) compName = "nameNotDefined";
    privEndComponent(compName, false, ConfMonitor.UNDEFDATA);
    return;
  }

  public void endComponent(String compName, int dataLength)
  {
    if (compName == null) compName = "nameNotDefined";
    privEndComponent(compName, false, dataLength);
    return;
  }

  /**
   * Forwarded only while started; null names become the same placeholder the other entry points
   * use.
   */
  public void compAction(String compName, String action)
  {
    switch (status)
    {
      case ConfMonitor.STATESTARTED:

        if (compName == null) compName = "nameNotDefined";
        if (action == null) action = "nameNotDefined";
        
        applThread.compAction(compName, action);

        return;
      default:
        return;
    }
  }

  protected int updComponents()
  {
    CompSingleMonitor compSingle = firstCompElem;
    // Relies on compCount matching the chain length; afterwards the monitor is STATECONDENSED, so
    // component calls and endRequest no longer act.
    for (int i=0; i < compCount; i++)
    {
      CompMonitor.updComponent(compSingle);
      compSingle = compSingle.succ;
    }

    status = ConfMonitor.STATECONDENSED;

    return compCount;
  }

  protected void freeTask()
  {
    // Hands the element chain back to the thread monitor and drops references; STATEREMOVE turns
    // later start, end, action and endRequest calls into no-ops.
    reqMonitor = null;
    parentTaskMonitor = null;
    if (applThread != null)
    {
      applThread.putCompElemList(firstCompElem);
      applThread = null;
    }
    status = ConfMonitor.STATEREMOVE;
  }

  protected CompSingleOverview[] getCompOverview()
  {

    CompSingleOverview[] compOver = null;

    if (compCount > 0)
    {
      compOver = new CompSingleOverview[compCount];
      // The currCompElem field doubles as the cursor, so after the loop it holds the succ of the
      // last element, which is null as set when that element was appended.
      currCompElem = firstCompElem;
      for (int i=0; i < compCount; i++)
      {
        compOver[i] = currCompElem.getCompOverview();
        currCompElem = currCompElem.succ;
      }
      return compOver;
    } else
    {
      return null;
    }
  }

  private void privStartRequest(String userName, String reqName)
  {
    long currentTS = System.currentTimeMillis();
    reqNameLocal = reqName;
    status = ConfMonitor.STATESTARTED;
    parentTaskMonitor = null;
    // ReqMonitor gets a back reference to this task and the same start timestamp the thread
    // monitor receives.
    reqMonitor = new ReqMonitor(this, userName, reqName, currentTS);
    applThread.startRequest(this, userName, reqName, currentTS);
  }

  private void privStartComponent(String compName, boolean foreign)
  {

    switch (status)
    {
      case ConfMonitor.STATESTARTED:

        // At the high limit the component is not recorded; the request is ended instead, using its
        // own name so the name test in endRequest passes.
        if (compCount >= ConfMonitor.initMaxReqCompHigh)
        {
          endRequest(ConfMonitor.REQOVERVIEWNONE, reqNameLocal, ConfMonitor.UNDEFDATA);
          return;
        }

        long currentTS = System.currentTimeMillis();
        compCount++;

        // The element comes from the thread monitor, so pred and succ are overwritten before it is
        // appended at the tail.
        currCompElem = applThread.getCompElem();

        currCompElem.pred = lastCompElem;

        currCompElem.succ = null;

        if (firstCompElem == null)
        firstCompElem = lastCompElem = currCompElem;
        else
        {
          lastCompElem.succ = currCompElem;
          lastCompElem = currCompElem;
        }
        // Only a return of 0 links the element into the nextMainComp chain.
        if (lastCompElem.startComponent(compName, foreign, currentTS) == 0)
        {
          if (lastMainComp != null) lastMainComp.nextMainComp = lastCompElem;
          lastCompElem.nextMainComp = null; // a pooled element may still link into its old request
          lastMainComp = lastCompElem;
        }
        applThread.startComponent(compName, foreign, currentTS);
        return;
      default:
        return;

    }
  }
  private void privEndComponent(String compName, boolean foreign, int dataLength)
  {

    switch (status)
    {
      case ConfMonitor.STATESTARTED:

        long currentTS = System.currentTimeMillis();

        // The open element's endComponent returns the element that becomes current; if it has a
        // parentComp, that parent's name, foreign flag and start time go to the thread monitor, a
        // null result falls back to lastCompElem, and a result without a parent reports that no
        // component is active.
        currCompElem = currCompElem.endComponent(compName, dataLength, currentTS);

        if (currCompElem != null && currCompElem.parentComp != null)
        {
          applThread.endComponent(currCompElem.parentComp.compName,
          currCompElem.parentComp.foreignComp,
          currCompElem.parentComp.startTS);
        } else if (currCompElem == null)
        currCompElem = lastCompElem;
        else
        applThread.endComponent("noComponentActive", false, currentTS);

        return;
      default:
        return;
    }
  }
}
