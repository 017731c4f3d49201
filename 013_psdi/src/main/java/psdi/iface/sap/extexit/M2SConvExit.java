/*
 * Converts Maximo-side values into the forms SAP expects, for the SAP interface. Dates are
 * reformatted, negative numbers get a trailing minus sign, and long text is cut into a fixed array
 * of lines. Work order, PO and PR numbers gain or lose prefixes read as interface controls through
 * MicSetUtil for a given port. getGLComp pulls one segment of a GL account by a configured
 * position, and getWonumOut uses that segment to choose a work-order prefix. Every method is
 * static and logs entry and return against one shared instance.
 */
package psdi.iface.sap.extexit;

import java.rmi.RemoteException;
import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import psdi.iface.mic.MicSetUtil;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.IfaceException;
import psdi.iface.util.IfaceLog;
import psdi.mbo.GLFormat;
import psdi.util.MXException;

public class M2SConvExit extends SAPConvert {
    private static Hashtable glCompPos = null;
    /**
     * Passed to IfaceLog by every static method, which has no this of its own.
     */
    private static final M2SConvExit ifaceLogObject = new M2SConvExit();
    
    public M2SConvExit() {
    }

    /**
     * Null or empty eventDate gives an empty string. Any failure in parsing or formatting becomes
     * IfaceException invalidDate.
     */
    public static String getSAPDate(String eventDate, String format) throws MXException, RemoteException {
        IfaceLog.enterProc(ifaceLogObject, "getSAPDate");
        
        DateFormat formatter = null;
        
        //if the format is not specified then default to yyyyMMdd (SAP format)
        if (format == null || format.equals("")) {
            format = "yyyyMMdd";
        }
        
        // A pattern that SimpleDateFormat rejects throws here, before the try, so it is not
        // reported as invalidDate.
        formatter = new SimpleDateFormat(format);
        
        try {
            if (eventDate == null || eventDate.equals(""))
                return "";
            else 
               eventDate = formatter.format(MicUtil.jmigStringToDateTime(eventDate));
        }
        catch (Exception e) {
            throw new IfaceException("ifacesap", "invalidDate");
        }

        IfaceLog.returnProc(ifaceLogObject, "getSAPDate");
        return eventDate;
    }
    
    /**
     * Moves a leading minus to the end, e.g. "-12.5" becomes "12.5-". Other input is returned as
     * is, and number must be non-null.
     */
    public static String moveMAXNegSign(String number) throws MXException, RemoteException {
		IfaceLog.enterProc(ifaceLogObject, "moveMAXNegSign");
        
        if (number.startsWith("-")) {
            // Move M2S Neg Sign to other end
            // M2S exchange rates have leading negative sign
            // S2M exchange rates have trailing negative sign
            number = new StringBuffer().append(number.substring(number.indexOf("-") + 1, number.length())).append("-").toString();
        }
        IfaceLog.returnProc(ifaceLogObject, "moveMAXNegSign");
        return number;
    }
    
    public static String formatToSAP(String qty, String format) throws MXException, RemoteException {
        IfaceLog.enterProc(ifaceLogObject, "formatToSAP");
        String formattedNo = null;
        
        // The format argument is replaced here. Output therefore always has up to three decimals,
        // no grouping, and a trailing minus for negatives.
        format = "#.###;#.###-" ;
        formattedNo = "";
        double no = 0.0;
        java.text.NumberFormat formatter;
        formatter = new DecimalFormat(format);
        // Parses with the default locale and stops at the first character it cannot read. Null, or
        // text with no leading number, ends in invalidNumber. In a locale using '.', "-1234.5678"
        // gives "1234.568-".
        java.text.NumberFormat numberParser = new DecimalFormat();
        try {
            //
            // Parse to double and reformat back to string
            // with trailing - / no sign
            //
            no = numberParser.parse(qty).doubleValue();
            formattedNo = formatter.format(no);
        }
        catch (Exception e) {
            throw new IfaceException("ifacesap", "invalidNumber");
        }
        IfaceLog.returnProc(ifaceLogObject, "formatToSAP");
        return formattedNo;
    }
    
    /**
     * Returns an array of exactly internalLen slots, and unfilled slots stay null. Text with any
     * newline is split on newlines, ignoring lenOfLine. Otherwise it is wrapped at line-break
     * points so each line stays under lenOfLine characters unless one word alone reaches it.
     */
    public static String[] formatLines(
        String longText,
        int lenOfLine,
        int internalLen)
        throws MXException, RemoteException {
        
        IfaceLog.enterProc(ifaceLogObject, "formatLines");
        String[] text = new String[internalLen];
        
        if (longText == null) {
            IfaceLog.returnProc(ifaceLogObject, "formatLines");
            return text;
        }
        
        //determine if there are any returns
        int i =0;
        if (longText.indexOf("\n")!= -1) {
            int startIdx = 0;
            int endIdx = longText.indexOf("\n");
            // Lines past internalLen are dropped: "a\nb\nc" with internalLen 2 yields {"a", "b"}.
            while (i < internalLen) {
                if (endIdx == -1) {
                    text[i] = longText.substring(startIdx);
                    break;
                }
                text[i] = longText.substring(startIdx, endIdx);
                startIdx = endIdx + 1;
                // Searches only the rest of the text, then adds startIdx to turn the relative
                // index into a position in longText.
                if (longText.substring(startIdx).indexOf("\n") == -1)
                    endIdx = -1;
                else    
                    endIdx = startIdx + longText.substring(startIdx).indexOf("\n");
                i++;
            }
        }
        else {
            //use breakiterator to find spaces
            BreakIterator iterator = BreakIterator.getLineInstance();
            iterator.setText(longText);
            StringBuffer line = new StringBuffer("");
            int within = 0;
            int len = 0;
            
            int start = iterator.first();
            int end = iterator.next();
            
            // -1 is BreakIterator.DONE, reached after the last word.
            while (end != -1) {
                String word = longText.substring(start, end);
                len += word.length();
                // Counts the word before deciding, so a stored line never reaches lenOfLine. For
                // "ab cd ef" with lenOfLine 6, this gives "ab " and "cd ef". A first word of
                // lenOfLine or more stores an empty first line.
                if (len >= lenOfLine) {
                    //assign line into 2-d array and reset variables
                    text[within] = line.toString();
                    // The word that overflowed starts the next line, so its length seeds the new
                    // count.
                    len= word.length();
                    line = new StringBuffer("");
                    within++;
                }
                line = line.append(word);
                start = end;
                end = iterator.next();
                //note: long text is only filled up to internalLen lines
                if (within == internalLen)
                    return text;
                if (end == -1)
                    text[within] = line.toString();
            }
        }
        IfaceLog.returnProc(ifaceLogObject, "formatLines");
        return text;
    }
    
    /**
     * Null or empty wonum is returned unchanged. Otherwise the result is a work-order-type prefix
     * (when configured), then the site prefix, then wonum. For example, with type prefix "M" and
     * site "S1", "1001" becomes "MS11001".
     */
    public static String getWonumOut(String wonum, String glAccount, MicSetUtil micu, String port)
	throws MXException, RemoteException {

	   IfaceLog.enterProc(ifaceLogObject, "getWonumOut");
       String outWonum = null;
       String glOrderType = null;
         
       if (wonum != null && !wonum.equals("")) {
           //check if using site prefix
           String sitePrefix = micu.getControl(port, "SAPSITEPREF");
           // getGLComp throws for an empty glAccount, so a work order with no GL account fails
           // even when no order types are configured.
           glOrderType = getGLComp(glAccount, "SAPGLORDERTYPE", micu, port).trim();
           String maxi = getSAPControl("SAPWOMAXI", micu, port);
           String minv = getSAPControl("SAPWOMINV", micu, port);
           String maxiPref = getSAPControl("SAPMAXIPREF", micu, port);
           String minvPref = getSAPControl("SAPMINVPREF", micu, port);
           
           if ((maxi != null && !maxi.equals("")) || (minv != null && !minv.equals(""))) {
               // Separate GL values - based off prefix
               Hashtable woPrefix = new Hashtable();
               woPrefix.put(maxi, maxiPref);
               woPrefix.put(minv, minvPref);        
                                   
               // The GL order-type segment must equal the SAPWOMAXI or SAPWOMINV value exactly,
               // after trimming.
               if (woPrefix.get(glOrderType) == null)  {
                   throw new IfaceException("ifacesap", "invalidWOType");
               }
               outWonum = new StringBuffer().append(woPrefix.get(glOrderType)).append(sitePrefix).append(wonum).toString();
           }     
           else {
                   //check if using site prefix
                   outWonum = new StringBuffer().append(sitePrefix).append(wonum).toString();
           }
       }
	   else 
	       return wonum;
	    
       IfaceLog.returnProc(ifaceLogObject, "getWonumOut");
	   return outWonum;
    }
    
    /**
     * A PO that already starts with the site prefix has it stripped, e.g. "S14500" becomes "4500"
     * with site "S1". Any other PO gets SAPPOPREF prepended. An empty site prefix matches every
     * value, so the PO comes back unchanged.
     */
    public static String getPOOut(String po, MicSetUtil micu, String port) throws MXException, RemoteException {
        IfaceLog.enterProc(ifaceLogObject, "getPOIn");
        String outPO = null;
        String sitePrefix = null;
        
        String poPref = getSAPControl("SAPPOPREF", micu, port);
        sitePrefix = micu.getControl(port, "SAPSITEPREF");
        // fails early when no PO prefix is configured
        poPref.length();
            
        if (po != null && !po.equals("")) {
            //check if using site prefix
            if (po.startsWith(sitePrefix)) {
                outPO = po.substring(sitePrefix.length());
            }
            else {
               outPO = new StringBuffer().append(poPref).append(po).toString();  
            }
        }
        else {
            return po;
        }
        IfaceLog.returnProc(ifaceLogObject, "getPOIn");
        return outPO;
    }
    
    /**
     * Builds PR prefix, then site prefix, then pr, e.g. "R" + "S1" + "10" gives "RS110". Both
     * controls are read even when pr is empty.
     */
    public static String getPROut(String pr, MicSetUtil micu, String port) throws MXException, RemoteException {
        IfaceLog.enterProc(ifaceLogObject, "getPROut");
        String outPR = null;
        
        String prPref = getSAPControl("SAPPRPREF", micu, port);
        //check if using site prefix
        String sitePrefix = micu.getControl(port, "SAPSITEPREF");       
            
        if (pr != null && !pr.equals("")) {
            outPR = new StringBuffer().append(prPref).append(sitePrefix).append(pr).toString();
        }
        else return pr;
    
        IfaceLog.returnProc(ifaceLogObject, "getPROut");
        return outPR;
    }
    
    /**
     * The control named by pos holds a 1-based segment index. For example, "2" on segments {A, B,
     * C} gives "B". Only the cost-object position is trimmed, and every position is cut at the GL
     * filler.
     */
    public static String getGLComp(
      String glAccount,
      String pos,
      MicSetUtil micu,
      String port)
      throws MXException, RemoteException {
         IfaceLog.enterProc(ifaceLogObject, "getGLComp");
         String[] glComps = null;
         int fieldPos = 0;
         int charsToCut = 0;
         String glComp = null;
         
         if (glAccount == null || glAccount.equals("")) {
             throw new IfaceException("ifacesap", "invalidGL");
         }
         
         GLFormat glf = new GLFormat(glAccount);
         glComps = glf.getSegments();
      
         // A non-numeric control throws NumberFormatException. The value must be at least 1, since
         // it is used as index fieldPos-1.
         fieldPos = Integer.parseInt(micu.getControl(port, pos.toUpperCase()).trim());
     
         //check shorter than total number of gl components
         if (glComps.length < fieldPos) {
            String[] args = {micu.getControl(port, pos.toUpperCase()), glAccount, pos};
            throw new IfaceException("ifacesap", "invalidGLComp", args);
         }
         
         glComp = glComps[fieldPos-1];
         
         //determine # of chars to cut
         charsToCut = Integer.parseInt(micu.getControl(port, "SAPCOSTOBJTRIM"));
         //determine whether to trim & if trim required for the position
         if (pos.equals("SAPGLCOSTOBJ")) {
             // With trim 2, "1234567" becomes "34567". A component shorter than the trim count
             // becomes empty.
             if (glComp.length() < charsToCut) {
                 IfaceLog.writeLog(ifaceLogObject, "The entire gl component will be trimmed since the SAPCOSTOBJTRIM value is longer than the component");
                 glComp = glComp.substring(glComp.length());
             }else   
                 glComp = glComp.substring(charsToCut);
         }

         //parse off the filler
         String glFiller = micu.getControl(port, "GLFILLER");
         // Drops everything from the first filler onward, e.g. "AB##" with filler "#" gives "AB".
         if (glComp.indexOf(glFiller) != -1) 
           glComp = glComp.substring(0, glComp.indexOf(glFiller));
         
         IfaceLog.returnProc(ifaceLogObject, "getGLComp");
         return glComp;
     }
}
