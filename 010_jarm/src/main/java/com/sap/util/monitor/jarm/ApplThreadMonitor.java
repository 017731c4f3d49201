/*
 * Keeps the live state of one monitored application thread (user, request, task, component and
 * action, each with its start time) and a per-thread pool of CompSingleMonitor elements. The
 * update methods raise callActive while they write fields and bump callCount before lowering it,
 * so getApplThread can copy a consistent snapshot from another thread by retrying until neither
 * changed. getApplThreads walks the global list obtained from TaskMonitor, drops dead threads and
 * turns the live ones into an ApplThreadOverview array in list order. getCompElem and
 * putCompElemList hand out and take back component elements.
 */
package com.sap.util.monitor.jarm;

// internal class used for floating list of threads found as global monitored
class ApplThreadMonitor {
  protected Thread myThread;
  protected String threadName;
  protected TaskMonitor myMonitor;
  protected long firstTaskTS;
  protected long sumTaskTime;
  /**
   * Link to the next entry of the chain returned by TaskMonitor.getApplThreadList; getApplThreads
   * clears it on every entry it visits.
   */
  protected ApplThreadMonitor nextAppl;
  private boolean active;
  private boolean foreignCompActive;
  private String userName;
  private String reqName;
  private String taskName;
  private String compName;
  private String action;
  private long reqTS;
  private long taskTS;
  private long compTS;
  private long callCount;  // incremented after completion of each modification
  /**
   * True while an update method is writing fields; getApplThread does not copy during that window
   * and rejects a copy if it was set afterwards.
   */
  private boolean callActive;
  /**
   * Free pool of component elements linked through succ; sequence numbers ascend from head to
   * tail, and putCompElemList uses their difference as the pool size.
   */
  private CompSingleMonitor headCompSingleList;
  private CompSingleMonitor tailCompSingleList;

  // constructor used internally only
  protected ApplThreadMonitor() {
  }

  // scan all global monitored threads
  // - cleanup died threads and remove them from the list
  // - if clearOnly then nothing is return else list of all still running threads
  protected static ApplThreadOverview[] getApplThreads(boolean clearOnly) {
    ApplThreadMonitor hlpAppl;
    ApplThreadOverview[] resultOverviews;
    ApplThreadOverview headOverview, tailOverview, hlpOverview;
    int arrayCount;

    // Each visited entry is unlinked from its successor, so one scan takes the whole chain from
    // TaskMonitor apart.
    hlpAppl = TaskMonitor.getApplThreadList();
    headOverview = null;
    tailOverview = null;
    arrayCount = 0;
    if (hlpAppl == null) {
      return null;
    } else {
      do {
        // Only live threads produce an overview; dead ones are removed from TaskMonitor and lose
        // their thread reference.
        if (hlpAppl.myThread.isAlive()) {
          if (!clearOnly) {
            hlpOverview = hlpAppl.getApplThread();
            if (headOverview != null) {
              tailOverview.nextOverview = hlpOverview;
              tailOverview = hlpOverview;
            } else {
              tailOverview = hlpOverview;
              headOverview = hlpOverview;
            }
            arrayCount++;
          }
        } else {
          TaskMonitor.removeThread(hlpAppl.myThread);
          hlpAppl.myThread = null;
        }
        ApplThreadMonitor visitedAppl = hlpAppl;
        hlpAppl = hlpAppl.nextAppl;
        visitedAppl.nextAppl = null;
      } while (hlpAppl != null);
    }
    // null covers both a clearOnly call and a scan that found no live thread.
    if ((arrayCount == 0) || clearOnly) {
      return null;
    }

    // arrayCount was raised once per appended overview, so it matches the chain length and the
    // copy keeps list order.
    resultOverviews = new ApplThreadOverview[arrayCount];
    hlpOverview = headOverview;
    for (int i=0; i < arrayCount; i++) {
      resultOverviews[i] = hlpOverview;
      hlpOverview = hlpOverview.nextOverview;
    }
    return resultOverviews;
  }

  // update static attributes for a request
  protected void startRequest(TaskMonitor monitor, String userNameParam,
                              String reqNameParam, long currentTS) {
    // callActive brackets the writes and callCount rises before it drops, so a concurrent
    // getApplThread either waits or sees a changed count and retries.
    callActive = true;
    active = true;
    foreignCompActive = false;
    myMonitor = monitor;
    userName = userNameParam;
    reqName = reqNameParam;
    // The task name starts equal to the request name, and all three timestamps start at currentTS,
    // so task, request and component times begin at zero.
    taskName = reqNameParam;
    compName = "noComponentActive";
    action = " ";
    compTS = currentTS;
    taskTS = currentTS;
    reqTS = currentTS;
    callCount++;
    callActive = false;
  }

  // update static attributes for a request
  protected void endRequest(long currentTS) {
    callActive = true;
    active = false;
    foreignCompActive = false;
    myMonitor = null;
    userName = null;
    reqName = null;
    taskName = null;
    compName = null;
    action = null;
    // Adds the finished task's duration before taskTS is reset; e.g. taskTS 1000 and currentTS
    // 1350 add 350.
    sumTaskTime += currentTS - taskTS;
    compTS = 0;
    taskTS = 0;
    reqTS = 0;
    callCount++;
    callActive = false;
  }

  // update static attributes for a subcomponent
  protected void startComponent(String compNameParam, boolean foreign, long currentTS) {
    callActive = true;
    compTS = currentTS;
    foreignCompActive = foreign;
    compName = compNameParam;
    action = " ";
    callCount++;
    callActive = false;
  }

  // restore parent component attributes after closing subcomponent
  protected void endComponent(String parentCompName, boolean parentForeignComp, long parentCompTS) {
    callActive = true;
    // Restores the values the caller passes for the parent, so component time runs again from the
    // parent's own start.
    compTS = parentCompTS;
    compName = parentCompName;
    foreignCompActive = parentForeignComp;
    action = " ";
    callCount++;
    callActive = false;
  }

  // override detected activity
  protected void compAction(String paramCompName, String paramAction) {
    callActive = true;
    compName = paramCompName;
    action = paramAction;
    callCount++;
    callActive = false;
  }

  /**
   * Takes the head without locking when the pool holds at least two elements; otherwise, under the
   * lock, a single element is handed out and ConfMonitor.initFreeCompNum new elements numbered
   * from 0 become the new pool, whose head is returned if nothing was taken yet.
   */
  protected CompSingleMonitor getCompElem() {
    CompSingleMonitor retComp = null;

    if ((headCompSingleList == tailCompSingleList) ||
        (headCompSingleList == null) || (tailCompSingleList == null)) {
      synchronized(this) {
        // Rechecked under the lock because putCompElemList may have appended elements since the
        // unlocked test; if the pool grew, the else branch just takes its head.
        if (headCompSingleList == tailCompSingleList) {
          if (headCompSingleList != null) {
            retComp = headCompSingleList;
            tailCompSingleList = null;
            headCompSingleList = null;
          }
          CompSingleMonitor hlpComp;
          for (int i=0; i < ConfMonitor.initFreeCompNum; i++) {
            hlpComp = new CompSingleMonitor(i);
            if (i > 0) {
              tailCompSingleList.succ = hlpComp;
              tailCompSingleList = hlpComp;
            } else {
              tailCompSingleList = hlpComp;
              headCompSingleList = hlpComp;
            }
          }
          if (retComp == null) {
            retComp = headCompSingleList;
            headCompSingleList = headCompSingleList.succ;
          }
        } else {
          retComp = headCompSingleList;
          headCompSingleList = headCompSingleList.succ;
        }
      }
    } else {
      retComp = headCompSingleList;
      headCompSingleList = headCompSingleList.succ;
    }
    return retComp;
  }

  /**
   * Appends a used chain, linked by succ, to the free pool unless the pool already spans
   * ConfMonitor.initMaxFreeCompNum sequence numbers, in which case the chain is taken apart and
   * left to garbage collection.
   */
  protected synchronized void putCompElemList(CompSingleMonitor headOfList) {
    CompSingleMonitor tailOfList;
    long firstSeqNumber, lastSeqNumber;

    // check if list is empty
    if (headOfList == null) {
      return;
    }

    // check if list is full or above limit
    tailOfList = headOfList;
    if (headCompSingleList != null) {
      firstSeqNumber = headCompSingleList.sequenceNumber;
      lastSeqNumber = tailCompSingleList.sequenceNumber;
    } else {
      firstSeqNumber = 0;
      if (tailCompSingleList != null) {
        lastSeqNumber = tailCompSingleList.sequenceNumber;
      } else {
        lastSeqNumber = 0;
      }
    }
    // e.g. head 3 and tail 10 give a span of 7, so with a limit of 7 or less the returned chain is
    // dropped.
    if ((lastSeqNumber - firstSeqNumber) >= ConfMonitor.initMaxFreeCompNum) {
      // above limit, drop all elems by garbage collection
      do {
        // Each step nulls the predecessor's succ and this element's pred, parentComp and
        // nextMainComp, while its own succ still leads on, so the chain is cut link by link.
        if (tailOfList.pred != null) {
          tailOfList.pred.succ = null;
        }
        tailOfList.parentComp = null;
        tailOfList.pred = null;
        tailOfList.nextMainComp = null;
        tailOfList = tailOfList.succ;
      } while (tailOfList != null);
      return;
    }

    // put list on free pool
    // all old elems in pool have lower sequence number than current elems
    tailOfList.sequenceNumber = ++lastSeqNumber;
    while (tailOfList.succ != null) {
      tailOfList = tailOfList.succ;
      tailOfList.sequenceNumber = ++lastSeqNumber;
    }
    if (headCompSingleList == null) {
      headCompSingleList = headOfList;
    } else {
      tailCompSingleList.succ = headOfList;
    }
    tailCompSingleList = tailOfList;
  }

  // get values of semistatic and dynamic attributes
  protected ApplThreadOverview getApplThread() {
    ApplThreadOverview applOverview;
    long currentTS;
    long hlpCallCount;
    boolean ready;

    applOverview = new ApplThreadOverview();
    // For an inactive thread only the totals are copied, once and without retry; names are null
    // and times 0.
    if (!active) {
      applOverview.myThread = myThread;
      applOverview.threadName = threadName;
      applOverview.firstTaskTS = firstTaskTS;
      applOverview.sumTaskTime = sumTaskTime;
      applOverview.active = false;
      applOverview.action = null;
      applOverview.compName = null;
      applOverview.taskName = null;
      applOverview.reqName = null;
      applOverview.userName = null;
      applOverview.compTime = 0;
      applOverview.taskTime = 0;
      applOverview.reqTime = 0;
    } else {
      //   retry until values were read without concurrent modification
      ready = false;
      // callCount is sampled before the copy and compared after it; the copy counts only if no
      // update was running at either check and the count did not move, otherwise it sleeps 5 ms
      // and retries, ignoring interrupts.
      do {
        if (!callActive) {
          currentTS = System.currentTimeMillis();
          hlpCallCount = callCount;
          applOverview.myThread = myThread;
          applOverview.threadName = threadName;
          applOverview.active = active;
          applOverview.userName = userName;
          applOverview.reqName = reqName;
          applOverview.taskName = taskName;
          applOverview.compName = compName;
          applOverview.action = action;
          applOverview.firstTaskTS = firstTaskTS;
          applOverview.reqTime = currentTS - reqTS;
          applOverview.taskTime = currentTS - taskTS;
          applOverview.compTime = currentTS - compTS;
          // Includes the running request so the total covers work in progress; e.g. sumTaskTime
          // 2000 and reqTime 300 give 2300.
          applOverview.sumTaskTime = sumTaskTime + applOverview.reqTime;
          if (!callActive && (hlpCallCount == callCount)) {
            ready = true;    // response has to be valid
          }
        }
        if (!ready) {
          try {
            Thread.sleep(5);
          } catch (InterruptedException ise) {
          }
        }
      } while (!ready);
    }
    return applOverview;
  }
}
