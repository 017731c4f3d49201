/*
 * Keeps a bounded ranking of objects by value, rank 1 holding the largest. insertElem admits a
 * value only above a moving threshold, moves smaller entries down one rank and, once every slot is
 * used, overwrites the entry pushed past the last rank and hands its object back. searchElems
 * filters entries by exact name, by prefix before a trailing asterisk, or not at all, and returns
 * matches in rank order.
 */
package com.sap.util.monitor.jarm;

class TopList
{

  protected TopStruct [] topList;
  private Object[] resultList;
  private long minValue;
  private int size;
  /**
   * Count of slots created so far; slots from this index on are null.
   */
  private int nextEntry;

  protected TopList(int nrOfElem, long minValueParam)
  {

    topList = new TopStruct[nrOfElem];
    size = nrOfElem;
    nextEntry = 0;
    // Stored one below the given minimum so the strict test in insertElem admits a value equal to
    // minValueParam; once the list fills it tracks the value at the last rank.
    minValue = minValueParam - 1;
    // Indexed by rank, which runs from 1 to size, so slot 0 stays unused.
    resultList = new Object[nrOfElem + 1];
  }

  protected TopStruct insertElem(TopStruct topStruct)
  {

    long value = topStruct.value;

    TopStruct returnElem = null;

    int insertIndex = nextEntry;

    if (value > minValue)
    {

      // A new value starts below every existing entry and rises to the best rank among the entries
      // it beats, each of which drops one rank.
      int rank = nextEntry + 1;

      for (int i = 0; i < nextEntry; i++)
      {
        if (topList[i].rank != 0)
        {
          if (value > topList[i].value)
          {

            if (rank > topList[i].rank)
            rank = topList[i].rank;

            // Example: size 3 holding 10, 5 and 2 at ranks 1 to 3; inserting 7 beats 5 (rank 2, so
            // it moves to the last rank and the threshold becomes 5) and 2 (rank 3, whose slot is
            // reused), so 7 takes rank 2 and the object of 2 is returned.
            if (topList[i].rank == size - 1)
            minValue = topList[i].value;

            if (topList[i].rank == size)
            insertIndex = i;

            topList[i].rank++;
          }
        } else if (insertIndex == nextEntry) // find free entry
        {
          // An entry with rank 0 counts as free; the first one found is the target unless an entry
          // at the last rank later redirects it.
          insertIndex = i;
        }
      }
      returnElem = new TopStruct();

      // A non-null result with null obj means the value was accepted without displacing anything;
      // a null result means it was rejected.
      if (nextEntry == size && topList[insertIndex].obj != null)
      {
        returnElem.obj = topList[insertIndex].obj;
      } else
      {

        returnElem.obj = null;

        if (insertIndex == nextEntry)
        {
          topList[insertIndex] = new TopStruct();
          nextEntry++;
        }
      }
      topList[insertIndex].rank = rank;
      topList[insertIndex].value = value;
      topList[insertIndex].objName = topStruct.objName;
      topList[insertIndex].obj = topStruct.obj;

      if (rank == size)
      minValue = value;

      return returnElem;

    } else
    return returnElem;
  }
  protected Object[] searchElems(String namePattern, int maxResults)
  {
    String namePrefix = null;
    int foundResults = 0;

    // A null or "*" pattern matches every entry; any other pattern ending in "*" matches by the
    // prefix before it; anything else must equal the whole name.
    boolean noRestrict = (namePattern == null || namePattern.compareTo("*") == 0);

    boolean wildcard = (namePattern != null && namePattern.endsWith("*"));

    if (wildcard && !noRestrict) // difference is used very often, thatswhy perform it here
    namePrefix = namePattern.substring(0, (namePattern.length() - 1));

    for (int i = 0; i < nextEntry; i++)
    {
      if (topList[i].obj != null)
      {
        if (noRestrict)
        {
          foundResults++;
          // Matches are placed by rank, so reading resultList upward yields them best first.
          resultList[topList[i].rank] = topList[i].obj;
        } else if (wildcard)
        {
          if (topList[i].objName.startsWith(namePrefix))
          {
            foundResults++;
            resultList[topList[i].rank] = topList[i].obj;
          }
        } else
        {
          if (topList[i].objName.compareTo(namePattern) == 0)
          {
            foundResults++;
            resultList[topList[i].rank] = topList[i].obj;
          }
        }
      }
    }
    // The cut keeps the best-ranked matches, since the copy below fills from rank 1 upward and
    // stops at maxResults.
    if (foundResults > maxResults)
      foundResults = maxResults;

    if ( foundResults > 0 )
    {
      int j = 0;
      Object[] returnObjs = new Object[foundResults];
      // clear every used slot so no stale entries remain for the next search
      for (int i=1; i <= nextEntry; i++)
      {
        if (resultList[i] != null)
        {
          if (j < foundResults)
          returnObjs[j++] = resultList[i];
          resultList[i] = null;
        }
      }
      return returnObjs;
    } else
      return null;
  }
}
