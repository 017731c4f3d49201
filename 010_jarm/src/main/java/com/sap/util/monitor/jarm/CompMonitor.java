/*
 * Aggregates finished component measurements by component name in a static TreeMap and answers
 * queries on them. updComponent folds one CompSingleMonitor into the entry for its name, creating
 * it on first sight and adding to call count, gross and net time and output data. getComponents
 * and getTopComponents select entries by exact name, by all names (null or "*"), or by a prefix
 * ending in "*" through a key range from getCompCollection and upperValue, and copy each into a
 * ComponentOverview with computed averages. The static methods that touch the map are synchronized
 * on the class, and the private helper is reached only from them, so queries and updates do not
 * interleave.
 */
package com.sap.util.monitor.jarm;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

// internal class aggregating attributes for each component
class CompMonitor {
  /**
   * Component name to its CompMonitor; null until the first updComponent, so every query returns
   * null before then.
   */
  private static TreeMap compByName;  // define structure for global lookup by name
  private String compName;
  private boolean foreignComp;
  private long compAccNr;
  private long compAccGrossTime;
  private long compAccNetTime;
  /**
   * The Filled counters count only measurements that carried a value and serve as divisors for the
   * averages, while compAccNr counts every update.
   */
  private long compAccGrossTimeFilled;
  private long compAccNetTimeFilled;
  private long compAccInDataFilled;
  private long compAccOutDataFilled;
  private long compAccInData;
  private long compAccOutData;

  // constructor used internally only
  protected CompMonitor() {
  }

  // constructor used internally only
  protected CompMonitor(CompSingleMonitor compSingle) {
    this();
    compName = compSingle.compName;
    updateInstance(compSingle);
  }

  // get array of top components depending in several ranks criterion
  protected static synchronized ComponentOverview[] getTopComponents(int criterion,
    String namePattern, int maxResults) {
    Collection hlpColl = null;
    Iterator hlpIter = null;
    CompMonitor compMon = null;
    ComponentOverview compOverview = new ComponentOverview();
    ComponentOverview[] retComp;
    TopStruct topStruct = null;
    TopStruct retTopStruct = null;
    TopList topCompGrossTime = null;
    TopList topCompNetTime = null;
    TopList topCompOutData = null;
    TopList topCompCallNum = null;
    Object[] objs = null;
    int nrOfResults;
    boolean noRestrict, wildcard;

    if ((compByName == null) || (maxResults < 1)) {
      return null;
    }

    // null or "*" selects every component, any other pattern ending in "*" selects a name prefix,
    // and anything else is an exact-name lookup.
    noRestrict = ((namePattern == null) || (namePattern.compareTo("*") == 0));
    wildcard = ((namePattern != null) && (namePattern.endsWith("*")));
    if (noRestrict || wildcard) {
      hlpColl = getCompCollection(namePattern, noRestrict, wildcard);
      if (hlpColl != null) {
        hlpIter = hlpColl.iterator();
      }
    } else {
      // An exact name yields at most one overview; an unknown name falls through to the null
      // return below.
      compMon = (CompMonitor)(compByName.get(namePattern));
      if (compMon != null) {
        retComp = new ComponentOverview[1];
        compMon.getCompOverview(compOverview);
        retComp[0] = compOverview;
        return retComp;
      }
    }
    if (!(noRestrict || wildcard) || (hlpIter == null)) {
      return null;
    }

    topStruct = new TopStruct();
    nrOfResults = hlpColl.size();
    if (nrOfResults > maxResults) nrOfResults = maxResults;
    // The result size is the smallest of match count, maxResults and ConfMonitor.initMaxCompRet;
    // e.g. 50 matches, maxResults 10 and a limit of 20 give 10.
    if (nrOfResults > ConfMonitor.initMaxCompRet) nrOfResults = ConfMonitor.initMaxCompRet;
    // Only the list for the chosen criterion is built; an unknown criterion returns null before
    // any entry is read.
    switch (criterion) {
      case ConfMonitor.TOPGROSSTIME:
        topCompGrossTime = new TopList(nrOfResults, 0);
        break;
      case ConfMonitor.TOPNETTIME:
        topCompNetTime = new TopList(nrOfResults, 0);
        break;
      case ConfMonitor.TOPOUTDATA:
        topCompOutData = new TopList(nrOfResults, 0);
        break;
      case ConfMonitor.TOPCALLNUM:
        topCompCallNum = new TopList(nrOfResults, 1);
        break;
      default:
        return null;
    }
    while (true) {
      if (!hlpIter.hasNext()) {
        break;
      }
      compMon = (CompMonitor)hlpIter.next();
      // topStruct and compOverview are reused across iterations; only when insertElem returns a
      // struct does the next entry go into that struct's object, or into a fresh overview if it
      // carries none.
      compMon.getCompOverview(compOverview);
      topStruct.obj = compOverview;
      topStruct.objName = compOverview.compName;
      switch (criterion) {
        case ConfMonitor.TOPGROSSTIME:
          // Gross time, net time and output data rank by per-call average, call number by the raw
          // total.
          topStruct.value = compOverview.compAvgGrossTime;
          retTopStruct = topCompGrossTime.insertElem(topStruct);
          break;
        case ConfMonitor.TOPNETTIME:
          topStruct.value = compOverview.compAvgNetTime;
          retTopStruct = topCompNetTime.insertElem(topStruct);
          break;
        case ConfMonitor.TOPOUTDATA:
          topStruct.value = compOverview.compAvgOutData;
          retTopStruct = topCompOutData.insertElem(topStruct);
          break;
        case ConfMonitor.TOPCALLNUM:
          topStruct.value = compOverview.compAccNr;
          retTopStruct = topCompCallNum.insertElem(topStruct);
          break;
      }
      if (retTopStruct != null) {
        if (retTopStruct.obj == null) {
          compOverview = new ComponentOverview();
        } else {
          compOverview = (ComponentOverview)(retTopStruct.obj);
        }
      }
    }
    switch (criterion) {
      case ConfMonitor.TOPGROSSTIME:
        objs = topCompGrossTime.searchElems(null, nrOfResults);
        break;
      case ConfMonitor.TOPNETTIME:
        objs = topCompNetTime.searchElems(null, nrOfResults);
        break;
      case ConfMonitor.TOPOUTDATA:
        objs = topCompOutData.searchElems(null, nrOfResults);
        break;
      case ConfMonitor.TOPCALLNUM:
        objs = topCompCallNum.searchElems(null, nrOfResults);
        break;
    }
    // searchElems output is copied into a typed array; no ranked entries means null.
    return buildComponentOverview(objs);
  }

  // get array of components matching specified criterion
  protected static synchronized ComponentOverview[] getComponents(String namePattern, int maxResults) {
    Collection hlpColl = null;
    Iterator hlpIter = null;
    CompMonitor compMon = null;
    ComponentOverview compOverview;
    ComponentOverview[] retComp = null;
    int nrOfResults;
    boolean noRestrict, wildcard;

    if ((compByName == null) || (maxResults < 1)) {
      return null;
    }

    noRestrict = ((namePattern == null) || (namePattern.compareTo("*") == 0));
    wildcard = ((namePattern != null) && (namePattern.endsWith("*")));
    if (noRestrict || wildcard) {
      hlpColl = getCompCollection(namePattern, noRestrict, wildcard);
      if (hlpColl != null) {
        hlpIter = hlpColl.iterator();
      }
      if (hlpIter != null) {
        nrOfResults = hlpColl.size();
        if (nrOfResults > maxResults) nrOfResults = maxResults;
        if (nrOfResults > ConfMonitor.initMaxCompRet) nrOfResults = ConfMonitor.initMaxCompRet;
        // Reached only when the prefix matches nothing, as maxResults was already checked to be at
        // least 1.
        if (nrOfResults <= 0) {
          return null;
        }
        retComp = new ComponentOverview[nrOfResults];
        int i = 0;
        // TreeMap views iterate in ascending key order, so this returns the alphabetically first
        // matches, with no ranking.
        while ((i < nrOfResults) && hlpIter.hasNext()) {
          compOverview = new ComponentOverview();
          compMon = (CompMonitor)hlpIter.next();
          compMon.getCompOverview(compOverview);
          retComp[i] = compOverview;
          i++;
        }
        return retComp;
      }
    } else {
      compMon = (CompMonitor)(compByName.get(namePattern));
      if (compMon != null) {
        compOverview = new ComponentOverview();
        retComp = new ComponentOverview[1];
        compMon.getCompOverview(compOverview);
        retComp[0] = compOverview;
      }
    }
    return retComp;
  }

  // update static attributes for component stored in single request
  protected static synchronized void updComponent(CompSingleMonitor compSingle) {
    CompMonitor compAcc;

    // Created lazily on the first update, which is why every query checks it for null.
    if (compByName == null) {
      compByName = new TreeMap();
    }
    compAcc = (CompMonitor)(compByName.get(compSingle.compName));
    if (compAcc != null) {
      compAcc.updateInstance(compSingle);
    } else {
      // The constructor already folds compSingle in, so a new entry starts with a count of 1.
      compAcc = new CompMonitor(compSingle);
      compByName.put(compSingle.compName, compAcc);
    }
  }

  // get collection depending on pattern criterion
  private static Collection getCompCollection(String namePattern, boolean noRestrict,
    boolean wildcard) {
    SortedMap hlpMap = null;
    Collection hlpColl = null;
    String namePrefix = null;
    String nameUpperValue = null;

    if (noRestrict) {
      hlpColl = compByName.values();
    } else if (wildcard) {
      // Drops the trailing "*" and takes keys from the prefix inclusive up to upperValue
      // exclusive; e.g. "ab*" gives the range "ab" to "ac", which holds exactly the names starting
      // with "ab".
      namePrefix = namePattern.substring(0, namePattern.length()-1);
      nameUpperValue = upperValue(namePrefix);
      if (nameUpperValue != null) {
        hlpMap = compByName.subMap(namePrefix, nameUpperValue);
      } else {
        // No upper bound exists when the prefix consists only of char 65535, so every key from the
        // prefix upward is taken.
        hlpMap = compByName.tailMap(namePrefix);
      }
      if (hlpMap != null) {
        hlpColl = hlpMap.values();
      }
    }
    return hlpColl;
  }

  // build array of ComponentOverview structures
  private static ComponentOverview[] buildComponentOverview(Object[] compArr) {
    ComponentOverview[] resultComps;
    int nrOfComps;

    if (compArr == null || compArr.length == 0) {
      return null;
    } else {
      nrOfComps = compArr.length;
    }
    resultComps = new ComponentOverview[nrOfComps];
    for (int i=0; i < nrOfComps; i++) {
      resultComps[i] = (ComponentOverview)compArr[i];
    }
    return resultComps;
  }

  // return upper value for a character run
  private static String upperValue(String lowerValue) {
    // Builds a string that every name beginning with the prefix sorts below: the last char is
    // incremented, a char of 65535 becomes 0 and the carry moves left, and only chars up to the
    // incremented one are kept; e.g. "ab" gives "ac". If every char is 65535, null is returned.
    int len = lowerValue.length();
    char[] chrArray = new char[len];
    lowerValue.getChars(0, len, chrArray, 0);
    int ind = len - 1;
    do {
      if (chrArray[ind] < 65535) {
        chrArray[ind] = (char)(chrArray[ind] + 1);
        break;
      } else {
        chrArray[ind] = 0;
      }
    } while (--ind >= 0);
    if (ind >= 0) {
      String hlpStr = "";
      for (int i=0; i<=ind; i++) {
        hlpStr = hlpStr + chrArray[i];
      }
      return hlpStr;
    } else {
      return null;
    }  
  }

  // update aggregated values for one component
  private void updateInstance(CompSingleMonitor compSingle) {
    // Every measurement is counted, but times are added only when grossTime is not -1, that is
    // when the component was closed with an end time.
    compAccNr++;
    if (compSingle.grossTime != -1) {
      compAccGrossTimeFilled++;
      compAccGrossTime += compSingle.grossTime;
      // Net time is added only when all children reported times; e.g. gross 120 and subTime 45 add
      // 75, and with no timed children (subTime -1) the whole gross counts as net.
      if (compSingle.childComplete) {
        compAccNetTimeFilled++;
        if (compSingle.subTime != -1) {
          compAccNetTime += compSingle.grossTime - compSingle.subTime;
        } else {
          compAccNetTime += compSingle.grossTime;
        }
      }
    }
    // Negative output data means none was given; if the long sum overflows to a negative value it
    // is clamped to Long.MAX_VALUE.
    if (compSingle.compOutData >= 0) {
      compAccOutDataFilled++;
      compAccOutData += compSingle.compOutData;
      // check overrun of data
      if (compAccOutData < 0) {
        compAccOutData = Long.MAX_VALUE;
      }
    }
    // Once any measurement is foreign, the flag stays set for this name.
    if (compSingle.foreignComp) foreignComp = true;
  }

  // get values of aggregated static attributes
  private void getCompOverview(ComponentOverview compOverview) {
    compOverview.compName = compName;
    compOverview.compAccNr = compAccNr;
    compOverview.compAccGrossTimeFilled = compAccGrossTimeFilled;
    compOverview.compAccNetTimeFilled = compAccNetTimeFilled;
    compOverview.compAccGrossTime = compAccGrossTime;
    compOverview.compAccNetTime = compAccNetTime;

    // Averages use integer division over the filled counts and are 0 when nothing was measured;
    // e.g. 250 over 3 timed calls gives 83.
    if (compOverview.compAccGrossTimeFilled > 0) {
      compOverview.compAvgGrossTime =
        compOverview.compAccGrossTime / compOverview.compAccGrossTimeFilled;
    } else {
      compOverview.compAvgGrossTime = 0;
    }
    if (compOverview.compAccNetTimeFilled > 0) {
      compOverview.compAvgNetTime =
        compOverview.compAccNetTime / compOverview.compAccNetTimeFilled;
    } else {
      compOverview.compAvgNetTime = 0;
    }

    compOverview.compAccOutDataFilled = compAccOutDataFilled;
    compOverview.compAccOutData = compAccOutData;
    if (compOverview.compAccOutDataFilled > 0) {
      compOverview.compAvgOutData =
        compOverview.compAccOutData / compOverview.compAccOutDataFilled;
    } else {
      compOverview.compAvgOutData = 0;
    }
  }
}
