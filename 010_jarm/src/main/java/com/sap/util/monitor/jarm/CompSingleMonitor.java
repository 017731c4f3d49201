package com.sap.util.monitor.jarm;

// internal class for access to structure to build up a tree structure
class CompSingleMonitor {
  /**
   * Elements are chained by pred/succ in start order, and a component's subcomponents follow it
   * with a higher level.
   */
  protected CompSingleMonitor pred;
  protected CompSingleMonitor succ;
  protected long sequenceNumber;
  protected CompSingleMonitor parentComp;
  protected CompSingleMonitor nextMainComp;
  protected String compName;
  protected boolean childComplete;  // false if any subcomponents elapsedTime is unknown
  protected boolean foreignComp;
  protected long startTS;
  protected long subTime;
  protected long grossTime;
  protected int compOutData;
  private int level;  // top level has value 0
  private boolean closed;
  private boolean complete;
  private long endTS;

  // constructor used internally only
  protected CompSingleMonitor(long seqNumber) {
    sequenceNumber = seqNumber;
  }

  // internal actualisation calls used during normal request/component processing
  // return true if request contains only complete subcomponents
  //   - no real request return attributes computed
  //   - run through all main components and close the ones still open
  //     (including their subcomponents)
  protected boolean endRequest(int dataLength, long currentTS) {
    CompSingleMonitor hlpComp = this;
    // This local complete shadows the field.
    boolean complete = true;

    // Walks the main components through nextMainComp. Any still open is force-closed and marked
    // incomplete, so true only if each was closed normally with complete children.
    do {
      if (!hlpComp.closed) {
        // close in case subcomponents were not properly closed
        hlpComp.checkSubComponents();
        hlpComp.closed = true;
        hlpComp.complete = false;
      }
      // compute completeness of request
      if (complete && !hlpComp.complete) {
        complete = false;
      }
      hlpComp = hlpComp.nextMainComp;
    } while (hlpComp != null);
    return complete;
  }

  // return level of component (top level defined as 0)
  protected int startComponent(String compNameParam, boolean foreign, long currentTS) {
    // The parent is the nearest earlier element still open; with none, the level is 0.
    CompSingleMonitor hlpComp = pred;

    // search for parent component
    while ((hlpComp != null) && hlpComp.closed) {
      hlpComp = hlpComp.pred;
    }
    if (hlpComp != null) {
      level = hlpComp.level + 1;
      parentComp = hlpComp;
    } else {
      parentComp = null;
      level = 0;
    }

    complete = false;
    closed = false;
    childComplete = true;
    foreignComp = foreign;
    compName = compNameParam;
    startTS = currentTS;
    // -1 marks values unknown until the component is closed.
    grossTime = -1;
    subTime = -1;
    endTS = -1;
    compOutData = -1;
    return level;
  }

  protected CompSingleMonitor endComponent(String compNameParam, int dataLength, long currentTS) {
    CompSingleMonitor hlpComp = this;
    boolean compFound = false;

    // search for own component
    do {
      // Searches back for an open component with this name, skipping closed matches. Only from
      // this element itself does it jump to the parent; elsewhere it steps back via pred. Null
      // when nothing matches.
      if (hlpComp == null || hlpComp.compName.compareTo(compNameParam) == 0) {
        if (hlpComp != null) {
          if (!hlpComp.closed) {
            compFound = true;
          } else {
            hlpComp = hlpComp.pred;
          }
        }
      } else if ((hlpComp.parentComp != null) && (hlpComp == this)) {
        hlpComp = hlpComp.parentComp;
      } else {
        hlpComp = hlpComp.pred;
      }
    } while (!compFound && (hlpComp != null));
    if (compFound) {
      hlpComp.updateComponent(dataLength, currentTS);
      if (hlpComp.parentComp != null) {
        hlpComp.parentComp.updateParentComponent(hlpComp.grossTime);
      }
    }
    return hlpComp;
  }

  // final actualisation at closing component
  protected void updateComponent(int dataLength, long currentTS) {
    // Open children are force-closed before the end time is taken; complete only if all direct
    // children were complete.
    complete = checkSubComponents();
    closed = true;
    endTS = currentTS;
    // E.g. start 1000 and end 1300 give a gross time of 300.
    grossTime = endTS - startTS;
    compOutData = dataLength;
  }

  // preliminary actualisation a subcomponent has been closed
  //   - subtract subcomponent gross time from own caller time for net time
  //   - be careful if childcomponent was closed without end!
  protected void updateParentComponent(long childGrossTime) {
    // Child gross times add up in subTime, e.g. 120 and 80 give 200. One unknown child (-1) sets
    // subTime to -1 and childComplete to false, which stays until startComponent.
    if (childComplete) {
      if (childGrossTime != -1) {
        if (subTime == -1) {
          subTime = childGrossTime;
        } else {
          subTime += childGrossTime;
        }
      } else {
        childComplete = false;
        subTime = -1;
      }
    }
  }

  // check all subcomponents during close call
  //  - return true if all subcomponents complete
  protected boolean checkSubComponents() {
    CompSingleMonitor hlpComp;
    boolean ok = true;

    hlpComp = succ;
    // The subtree is the run of following elements deeper than this one. Only direct children
    // (level + 1) are checked here; deeper ones are handled by recursion.
    while ((hlpComp != null) && (hlpComp.level > level)) {
      if (level == (hlpComp.level - 1)) {
        if (!hlpComp.closed) {
          ok = false;
          //   since we do not know when subcomponents have been forgotten,
          //   they are closed and no values are computed
          updateParentComponent(-1);
          hlpComp.checkSubComponents();
          hlpComp.closed = true;
          hlpComp.complete = false;
        } else if (!hlpComp.complete) {
          ok = false;
        }
      }
      hlpComp = hlpComp.succ;
    }
    return ok;
  }

  // get values of published attributes
  protected CompSingleOverview getCompOverview() {
    CompSingleOverview compOver = new CompSingleOverview();
    compOver.compName = compName;
    compOver.level = level;
    compOver.compStartTS = startTS;
    compOver.compGrossTime = grossTime;
    // Net time is -1 while the component is open or any child time is unknown.
    if ((grossTime != -1) && childComplete) {
      if (subTime != -1) {
        compOver.compNetTime = grossTime - subTime;
      } else {
        compOver.compNetTime = grossTime;
      }
    } else {
      compOver.compNetTime = -1;
    }
    compOver.compOutData = compOutData;
    return compOver;
  }
}
