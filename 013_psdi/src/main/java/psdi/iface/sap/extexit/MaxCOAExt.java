package psdi.iface.sap.extexit;

import com.wm.app.b2b.client.ServiceException;
import com.wm.util.Values;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.iface.mic.MicConstants;
import psdi.iface.mic.StructureData;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.GLFormat;
import psdi.mbo.MboAccessInterface;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Inbound exit for SAP chart of accounts data. UTRANSTYPE selects the action. Value list changes,
 * deletes and labor rate updates are applied directly and then end with SKIP_TRANSACTION; other
 * types continue with the adjusted data.
 */
public class MaxCOAExt extends SapInExt {
  String glFiller;
  public MaxCOAExt()
  {
  }

  public void setExtValueIn(String externalsystemid, String apptouse, Values returnValues, MXTransaction mxTransNew)
      throws MXException, RemoteException
  {
    super.setExtValueIn(externalsystemid,apptouse, returnValues, mxTransNew);
  }

  public void setDataIn(StructureData filterData, StructureData data)
      throws MXException, RemoteException
  {
    IfaceLog.enterProc(this,"setDataIn");
    /*
 * Pick up the GLFiller from control
 */
    glFiller = micutil.getControl(getExtSystem(),"GLFILLER");
    if (!data.isCurrentDataNull("UTRANSTYPE")) {
        if (data.getCurrentData("UTRANSTYPE").equals("XCOAD") ||
            data.getCurrentData("UTRANSTYPE").equals("XGLD1") ||
            data.getCurrentData("UTRANSTYPE").equals("XGLD2"))/*
 * Delete transactions are applied directly here, and the transaction
 * itself is then skipped.
 */
        {
          processForDelete(data);
          throw new IfaceException("iface",
                                   "SKIP_TRANSACTION");
        } else if (data.getCurrentData("UTRANSTYPE").equals("XCOA3"))/*
 * Since GL structures are interpreted differently in MAximo and SAP,
 * we process the GL components.
 */
        {
          // This sets UTRANSTYPE to XGCI, so none of the checks below match and the record falls
          // through to the end with its padded segments.
          processGLComponents(data);
        }
        // This is a separate if rather than an else-if, so every type not skipped above is tested
        // again here.
        if (data.getCurrentData("UTRANSTYPE").equals("XLRU") &&
            ! data.isCurrentDataNull("COMPTEXT04"))/*
 * Labor rate update: the GL segments identify the labor and
 * COMPTEXT04 carries the rate.
 */
        {
          processLaborRates(data);
          throw new IfaceException("iface",
                                   "SKIP_TRANSACTION");
        } else if (data.getCurrentData("UTRANSTYPE").equals("XVGLD") ||
                   data.getCurrentData("UTRANSTYPE").equals("XVPGD") ||
                   data.getCurrentData("UTRANSTYPE").equals("XVMGD"))/*
 * Delete every value of the value list.
 */
        {
          MboSetRemote vl = MXServer.getMXServer().getMboSet("VALUELIST",
              getUserInfo());
          vl.setMXTransaction(mxTrans);
          SqlFormat sqf = new SqlFormat(getUserInfo(), "listname = :1");
          if (data.getCurrentData("UTRANSTYPE").equals("XVGLD"))
          {
            sqf.setObject(1, "VALUELIST", "LISTNAME", "SAPGL");
            vl.setWhere(sqf.format());
          } else if (data.getCurrentData("UTRANSTYPE").equals("XVPGD"))
          {
            sqf.setObject(1, "VALUELIST", "LISTNAME", "SAPPURGRP");
            vl.setWhere(sqf.format());
          } else
          {
            sqf.setObject(1, "VALUELIST", "LISTNAME", "SAPMATGRP");
            vl.setWhere(sqf.format());
          }
          // Reset is needed so the set is loaded with the new where clause before everything in
          // that list is deleted.
          vl.reset();
          vl.deleteAll();
          throw new IfaceException("iface",
                                   "SKIP_TRANSACTION");
        } else if (data.getCurrentData("UTRANSTYPE").
                   equals("XVGLI") ||
                   data.getCurrentData("UTRANSTYPE").
                   equals("XVPGI") ||
                   data.getCurrentData("UTRANSTYPE").equals("XVMGI"))/*
 * Value list inserts are added directly to the value list.
 */
        {
          MboSetRemote vl = MXServer.getMXServer().getMboSet("VALUELIST",
              getUserInfo());
          vl.setMXTransaction(mxTrans);
          // The new row becomes current, and the setValue calls on the set below fill that row.
          vl.add();
          if (data.getCurrentData("UTRANSTYPE").equals("XVGLI"))
          {
            ( (MboAccessInterface) vl).setValue("LISTNAME", "SAPGL");
          } else if (data.getCurrentData("UTRANSTYPE").equals("XVPGI"))
          {
            ( (MboAccessInterface) vl).setValue("LISTNAME", "SAPPURGRP");
          } else
          {
            ( (MboAccessInterface) vl).setValue("LISTNAME", "SAPMATGRP");
          }
          ( (MboAccessInterface) vl).setValue("VALUE",
                                              data.getCurrentData(
              "GLCOMP04"));
          if (! data.isCurrentDataNull("COMPTEXT04"))
          {
            // VALDESC keeps at most 30 characters. A 45 character text keeps only its first 30.
            if (data.getCurrentData("COMPTEXT04").length() > 30)
            {
              ( (MboAccessInterface) vl).setValue("VALDESC",
                                                  data.getCurrentData(
                  "COMPTEXT04").substring(0, 30));
            } else
            {
              ( (MboAccessInterface) vl).setValue("VALDESC",
                                                  data.getCurrentData(
                  "COMPTEXT04"));
            }
          }
          ( (MboAccessInterface) vl).setValue("DEFAULTS", MicConstants.sNo);
          ( (MboAccessInterface) vl).setValue("TYPE", "2");
          throw new IfaceException("iface",
                                   "SKIP_TRANSACTION");
        }
    }
    if ("XCOAI".equals(data.getCurrentData("UTRANSTYPE")))/*
 * For inserts the GL account is built from its segments in a single string,
 * and the account name is filled from the segment texts.
 */
    {
      // Only XCOAI builds GLACCOUNT. It also fills ACCOUNTNAME and pads the segment values in
      // place.
      data.setCurrentData("GLACCOUNT", formatSAPGLAccount(data));
    }

    // Only records that were not skipped get here, and they continue with UTRANSTYPE blanked.
    data.setCurrentData("UTRANSTYPE", "");
    IfaceLog.returnProc(this,"setDataIn");
  }

  /**
   *
   * @param data
   * @throws MXException
   * @throws RemoteException
   * To delete and GL components entries, we have to reconstruct the GL anyway. This means
   * a concatenation exercise on the fields.
   * The best way of doing this is to look in the segment values we need to delete, and then
   * dynamically generate a qualifier string.
   */
  public void processForDelete(StructureData data) throws MXException,
      RemoteException
  {
    IfaceLog.enterProc(this,"processForDelete");

    if (data.getCurrentData("UTRANSTYPE").equals("XCOAD"))
    {
      String costtype = micutil.getControl(getExtSystem(), "SAPGLCOSTTYPE");
      // The field name is built from the control value. A control of 3 gives GLCOMP03. Only a
      // single-digit position gives an existing field name.
      String costtypefield = "GLCOMP0" + costtype;
      SqlFormat sql = new SqlFormat(getUserInfo(),
                                    costtypefield + " = :1 and " +
                                    "ownersysid = :2");
      sql.setObject(1, "CHARTOFACCOUNTS", costtypefield,
                    data.getCurrentData(costtypefield));
      sql.setObject(2, "CHARTOFACCOUNTS", "OWNERSYSID",
                    data.getCurrentData("OWNERSYSID"));
      MboSetRemote coa = MXServer.getMXServer().getMboSet(
          "CHARTOFACCOUNTS", getUserInfo());
      MboRemote cmpr;
      coa.setMXTransaction(mxTrans);
      coa.setWhere(sql.format());
      coa.reset();
      for (int i = 0, limit = coa.count(); i < limit; i++)
      {
        cmpr = coa.moveTo(i);
        // Each row gets the current time in milliseconds before the delete. Rows stamped within
        // the same millisecond share a value.
        cmpr.setValue("APISEQ", new Long(new Date().getTime()).toString());
      }
      // Deletes every chart of accounts row for this cost type value and owner system.
      coa.deleteAll();
      coa.close();
    } else if (data.getCurrentData("UTRANSTYPE").equals("XGLD1"))
    {
      String costtype = micutil.getControl(getExtSystem(), "SAPGLCOSTTYPE");
      String costobject = micutil.getControl(getExtSystem(), "SAPGLCOSTOBJ");
      // The controls count segments from 1, but GLORDER counts from 0. A control of 3 matches
      // glorder 2.
      int costtypeOrder = Integer.parseInt(costtype) - 1;
      int costobjectOrder = Integer.parseInt(costobject) - 1;
      String costtypefield = "GLCOMP0" + costtype;
      // Cost object values are matched by prefix on the cost type value. That value is written
      // into the clause as a literal, so its quotes are doubled.
      SqlFormat sql = new SqlFormat(getUserInfo(),
                                    "((glorder = :1 and compvalue = :2) or (glorder = :3 and compvalue like '" +
                                    String.valueOf(data.getCurrentData(costtypefield)).replace("'", "''") +
                                    "%')) and " +
                                    "ownersysid = :4");
      sql.setObject(1, "GLCOMPONENTS", "GLORDER", Integer.toString(costtypeOrder));
      sql.setObject(2, "GLCOMPONENTS", "COMPVALUE",
                    data.getCurrentData(costtypefield));
      sql.setObject(3, "GLCOMPONENTS", "GLORDER", Integer.toString(costobjectOrder));
      sql.setObject(4, "GLCOMPONENTS", "OWNERSYSID",
                    data.getCurrentData("OWNERSYSID"));
      MboSetRemote glc = MXServer.getMXServer().getMboSet("GLCOMPONENTS",
          getUserInfo());
      glc.setMXTransaction(mxTrans);
      MboRemote cmpg;
      glc.setWhere(sql.format());
      glc.reset();
      for (int i = 0, limit = glc.count(); i < limit; i++)
      {
        cmpg = glc.moveTo(i);
        cmpg.setValue("APISEQ", new Long(new Date().getTime()).toString());
      }
      glc.deleteAll();
      glc.close();
    } else if (data.getCurrentData("UTRANSTYPE").equals("XGLD2"))
    {
      String glType = micutil.getControl(getExtSystem(), "SAPGLTYPE");
      String glOrder = micutil.getControl(getExtSystem(), "SAPGLORDERTYPE");
      // Removes every component at the GL type and order type positions for this owner system,
      // whatever its value.
      int gt = Integer.parseInt(glType) - 1;
      int go = Integer.parseInt(glOrder) - 1;
      SqlFormat sql = new SqlFormat(getUserInfo(),
                                    "(glorder = :1 or glorder = :2) and ownersysid = :3");
      sql.setObject(1, "GLCOMPONENTS", "GLORDER", Integer.toString(gt));
      sql.setObject(2, "GLCOMPONENTS", "GLORDER", Integer.toString(go));
      sql.setObject(3, "GLCOMPONENTS", "OWNERSYSID",
                    data.getCurrentData("OWNERSYSID"));
      MboSetRemote glc = MXServer.getMXServer().getMboSet("GLCOMPONENTS",
          getUserInfo());
      glc.setMXTransaction(mxTrans);
      MboRemote cmpg;
      glc.setWhere(sql.format());
      glc.reset();
      for (int i = 0, limit = glc.count(); i < limit; i++)
      {
        cmpg = glc.moveTo(i);
        cmpg.setValue("APISEQ", new Long(new Date().getTime()).toString());
      }
      glc.deleteAll();
      glc.close();

    }
    IfaceLog.returnProc(this,"processForDelete");
  }

  /**
   *
   * @param data
   * @throws MXException
   * @throws RemoteException
   * This routine makes sure every used GL segment is the length
   * needed by using the GL filler from the GLFILLER control.
   * It also fills in a segment text where none was sent.
   */
  public void processGLComponents(StructureData data) throws MXException,
      RemoteException
  {
    IfaceLog.enterProc(this,"processGLComponents");
    /*
     * Keep a utrans value of XGCI to say this is a componentised GL.
     */
    data.setCurrentData("UTRANSTYPE", "XGCI");
    // Used only to look up the configured length of each segment.
    GLFormat glf = new GLFormat("", false);
    /*
     * Walk the ten GL segments. Each present value is padded to its segment
     * length with the GL filler, and a segment text is supplied where none was sent.
     */
    for (int i = 1; i <= 10; i++)
    {
      String compvalue = "", comptext = "";
      // Field names for segments 1 to 9 are zero-padded, from GLCOMP01 to GLCOMP09, and the tenth
      // is GLCOMP10.
      if (i < 10)
      {
        compvalue = "GLCOMP0" + Integer.toString(i);
        comptext = "COMPTEXT0" + Integer.toString(i);
      } else
      {
        compvalue = "GLCOMP" + Integer.toString(i);
        comptext = "COMPTEXT" + Integer.toString(i);
      }
      if (! data.isCurrentDataNull(compvalue) &&
          ! data.getCurrentData(compvalue).equals(""))
      {
        if (data.isCurrentDataNull(comptext))
        {
          data.setCurrentData(comptext,
                              "Segment text: " +
                              data.getCurrentData(compvalue));
        }
        // One filler is appended per pass until the length reaches the segment length. "AB" in a
        // 5-character segment gets 3 fillers. Longer values are left as they are and are not cut.
        // This assumes a one-character filler.
        int l = data.getCurrentData(compvalue).length() + 1;
        while (l <= glf.getSegmentLength(i - 1))
        {
          data.setCurrentData(compvalue,
                              data.getCurrentData(compvalue).concat(glFiller));
          l++;
        }
      }
    }
    IfaceLog.returnProc(this,"processGLComponents");
  }

  /**
   *
   * @param data
   * @throws MXException
   * @throws RemoteException
   * The GL order type and cost object segments, whose positions come from the
   * SAPGLORDERTYPE and SAPGLCOSTOBJ controls, select the labor records
   * whose pay rate is set to the rate in COMPTEXT04.
   */

  public void processLaborRates(StructureData data)
                                throws MXException, RemoteException
  {
    IfaceLog.enterProc(this,"processLaborRates");
    MboSetRemote lm;
    Object posGroup = null;
    Object costType = null;
    // Both controls are 1-based segment positions.
    int orderTypePos = Integer.parseInt(micutil.getControl(getExtSystem(), "SAPGLORDERTYPE"));
    int costobj = Integer.parseInt(micutil.getControl(getExtSystem(), "SAPGLCOSTOBJ"));
    GLFormat gf = new GLFormat("", false);
    int orderTypeLen = gf.getSegmentLength(orderTypePos - 1);
    int cosl = gf.getSegmentLength(costobj - 1);
    /*
     * Pad the order type and cost object values with the GL filler so they
     * can be compared with the stored GL strings. Quotes are doubled for
     * the literals in the where clauses.
     */
    int l = 0;
    String orderTypeValue = "";
    if (! data.isCurrentDataNull("GLCOMP0" + Integer.toString(orderTypePos)))
    {
      l = orderTypeLen - data.getCurrentData("GLCOMP0" + Integer.toString(orderTypePos)).
          length();
    }
    // When the value is shorter than the segment by l, orderTypeValue ends up with l fillers. With a
    // segment length of 6 and the value "AB", l is 4 and the result is AB followed by 4 fillers.
    if (l > 0)
    {
      for (int i = 1; i <= l; i++)
      {
        orderTypeValue += glFiller;
      }
    }
    // The values go into the where clauses as literals, not bound parameters, so quotes are
    // doubled here.
    orderTypeValue = (data.getCurrentData("GLCOMP0" + Integer.toString(orderTypePos)) + orderTypeValue).replace("'", "''");
    l = 0;
    String cvco = "";
    if (! data.isCurrentDataNull("GLCOMP0" + Integer.toString(costobj)))
    {
      l = cosl - data.getCurrentData("GLCOMP0" + Integer.toString(costobj)).
          length();
    }
    if (l > 0)
    {
      for (int i = 1; i <= l; i++)
      {
        cvco += glFiller;
      }
    }
    cvco = (data.getCurrentData("GLCOMP0" + Integer.toString(costobj)) + cvco).replace("'", "''");
    int offset1 = 0, offset2 = 0, offset3 = 0;
    // A stored delimiter adds one character before each later segment.
    if (gf.storeDelimiters())
    {
      offset1 = 1;
    }
    // SQL substring positions start at 1, hence the +1. Only zero-based positions 1 to 3 get an
    // offset; any other position leaves it at 0. With segment lengths 4 and 6 and stored
    // delimiters, position 2 (case 2) starts at 4+6+1+2 = 13.
    switch (orderTypePos - 1)
    {
      case 1:
        offset2 = gf.getSegmentLength(0) + 1 + offset1;
        break;
      case 2:
        offset2 = gf.getSegmentLength(0) + gf.getSegmentLength(1) + 1 +
            (offset1 * 2);
        break;
      case 3:
        offset2 = gf.getSegmentLength(0) + gf.getSegmentLength(1) +
            gf.getSegmentLength(2) + 1 +
            (offset1 * 3);
        break;
    }
    switch (costobj - 1)
    {
      case 1:
        offset3 = gf.getSegmentLength(0) + 1 + offset1;
        break;
      case 2:
        offset3 = gf.getSegmentLength(0) + gf.getSegmentLength(1) + 1 +
            (offset1 * 2);
        break;
      case 3:
        offset3 = gf.getSegmentLength(0) + gf.getSegmentLength(1) +
            gf.getSegmentLength(2) + 1 +
            (offset1 * 3);
        break;
    }
    lm = MXServer.getMXServer().getMboSet("LABOR", getUserInfo());
    lm.setMXTransaction(mxTrans);
    // Oracle uses substr and other databases use substring, both called with start and length.
    if (dbName.toUpperCase().equals("ORACLE"))
    {
      // First pass: labor with no control account whose work location is a group value with a
      // matching GL default.
      lm.setWhere("WORKLOCATION IN (Select groupvalue from accountdefaults where " +
                  "substr(gldefault," + offset2 + "," +
                  orderTypeLen + ") = " +
                  "'" + orderTypeValue + "' and " +
                  "substr(gldefault," + offset3 +
                  "," + cosl + ") = " + "'" +
                  cvco +
                  "') and controlacc is null");
    } else
    {
      lm.setWhere("WORKLOCATION IN (Select groupvalue from accountdefaults where " +
                  "substring(gldefault," + offset2 + "," +
                  orderTypeLen + ") = " +
                  "'" + orderTypeValue + "' and " +
                  "substring(gldefault," + offset3 +
                  "," + cosl + ") = " + "'" +
                  cvco +
                  "') and controlacc is null");
    }
    MboRemote lmr;
    for (int i = 0, maxrecs = lm.count(); i < maxrecs; i++)
    {
      lmr = lm.moveTo(i);
      // Every matched labor row gets the rate from COMPTEXT04 as a double.
      lmr.setValue("PAYRATE",
                   data.getCurrentDataAsDouble("COMPTEXT04"));
    }
    MboSetRemote clr;
    clr = MXServer.getMXServer().getMboSet("LABOR", getUserInfo());
    clr.setMXTransaction(mxTrans);
    if (dbName.toUpperCase().equals("ORACLE"))
    {
      // Second pass: labor whose own control account matches.
      clr.setWhere("substr(controlacc," + offset2 + "," +
                   orderTypeLen + ") = " + "'" +
                   orderTypeValue + "' and " +
                   "substr(controlacc," +
                   offset3 + "," + cosl +
                   ") = " + "'" + cvco + "'");
    } else
    {
      clr.setWhere("substring(controlacc," + offset2 + "," +
                   orderTypeLen + ") = " + "'" +
                   orderTypeValue + "' and " +
                   "substring(controlacc," +
                   offset3 + "," + cosl +
                   ") = " + "'" + cvco + "'");
    }
    clr.reset();
    for (int i = 0, maxrecs = clr.count(); i < maxrecs; i++)
    {
      lmr = clr.moveTo(i);
      lmr.setValue("PAYRATE",
                   data.getCurrentDataAsDouble("COMPTEXT04"));
    }
    IfaceLog.returnProc(this,"processLaborRates");
  }

  /**
   * @param d StructureData
   * @throws RemoteException
   * @throws MXException
   * @return String
   * Routine to format the SAP GL account and account name in a single string.
   */
  public String formatSAPGLAccount(StructureData d)
      throws MXException, RemoteException
  {
    IfaceLog.enterProc(this,"formatSAPGLAccount");
    String glstring = "";
    String glnames = "";
    GLFormat glf = new GLFormat("", false);

    // The account is built from the leading run of segments only. The first empty segment ends the
    // loop, so if segment 3 is empty, segment 4 is ignored.
    for (int i = 1; i <= 10; i++)
    {
      String compvalue = "", comptext = "";
      if (i < 10)
      {
        compvalue = "GLCOMP0" + Integer.toString(i);
        comptext = "COMPTEXT0" + Integer.toString(i);
      } else
      {
        compvalue = "GLCOMP" + Integer.toString(i);
        comptext = "COMPTEXT" + Integer.toString(i);
      }
      if (! d.isCurrentDataNull(compvalue) &&
          ! d.getCurrentData(compvalue).equals(""))
      {
        if (d.isCurrentDataNull(comptext))
        {
          d.setCurrentData(comptext,
                           "Segment text: " + d.getCurrentData(compvalue));
        }
        /*
         * Pad every value to its maximum segment length with the GL filler.
         */
        int l = d.getCurrentData(compvalue).length() + 1;
        while (l <= glf.getSegmentLength(i - 1))
        {
          d.setCurrentData(compvalue, d.getCurrentData(compvalue).concat(
              glFiller));
          l++;
        }
        // Delimiters are added only between segments, and only when they are stored.
        // getScreenDelimiter(i - 2) is the one between segment i-1 and segment i. The names are
        // joined with the filler.
        if (i >= 2)
        {
          if (glf.storeDelimiters())
          {
            glstring += glf.getScreenDelimiter(i - 2);
            glnames += glFiller;
          }
        }
        glstring += d.getCurrentData(compvalue);
        glnames += d.getCurrentData(comptext);
      } else
      {
        break;
      }
    }
    // ACCOUNTNAME keeps at most 50 characters.
    if (glnames.length() > 50)
    {
      d.setCurrentData("ACCOUNTNAME", glnames.substring(0, 50));
    } else
    {
      d.setCurrentData("ACCOUNTNAME", glnames);
    }
    IfaceLog.returnProc(this,"formatSAPGLAccount");
    // Blanks in the account become the first character of the filler. An empty GLFILLER makes
    // charAt throw.
    return (glstring.replace(' ', glFiller.charAt(0)));
  }

  public Values mapMaximoData(String extSystem, Values messageValuesIn,
                              Values maximoData,
                              String requestType) throws MXException,
      RemoteException
  {
    IfaceLog.enterProc(this,"mapMaximoData");
    try
    {
        Values chartOfAccounts=maximoData.getValues("CHARTOFACCOUNTS");
        Values controlArea=chartOfAccounts.getValues("CONTROLAREA");

        // Conversion runs only when the control area names CHARTOFACCOUNTS as the interface.
        // Otherwise maximoData is returned unchanged.
        if (controlArea.getString("INTERFACE").
            equals("CHARTOFACCOUNTS"))
        {
          MapCOAIn coa = new MapCOAIn();
          maximoData = coa.convert(messageValuesIn, maximoData, getUserInfo(),
                                   extSystem);

        }
    } catch (ServiceException se)
    {
      // The service error is rethrown as an IfaceException.
      throw new IfaceException(this,se);
    }
    IfaceLog.returnProc(this,"mapMaximoData");
    return maximoData;
  }

}
