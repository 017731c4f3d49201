package com.sap.util.monitor.jarm;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * This interface describes the monitor information which are which are sent
 * with RMI.
 *
 * Incase of the reception of monitor data via the RMI layer these methods can be used.
 *
 */

public interface IRmiMonitor extends Remote {

    // common constants for monitors

    static final long UNDEFTIME = -1;
    // no time is defined

    static final int UNDEFDATA = -1;
    // no byte length is defined

    static final String UNDEFNAME = "nameNotDefined";
    // no name is defined

    static final String NAMENOTSET = " ";
    // a derived class cabot set a special name

    static final int NUMBERNOTSET = 0;
    // this value should be used by derived classes, if the number is not set
    // (in some cases the monitor sets the value to 1)


    static final String NOCOMPACTIVE = "noComponentActive";
    // if this string is set, there were no active components in a request

    //
    // monitor calls
    static final int TOPGROSSTIME = 0;
    static final int TOPNETTIME = 1;
    static final int TOPOUTDATA = 2;
    static final int TOPCALLNUM = 3;
    // which criterion is used for top statistics of requests

    static final int REQOK = 0;
    static final int REQCOMPNOTCLOSED = 1;
    static final int REQCOMPTOOMANYLOW = 2;
    static final int REQCOMPTOOMANYHIGH = 3;
    // return code of ReqMonitor.finish(int tmpReturnCode)
    // will be set as returnCode of request

    static final int REQOVERVIEWNONE = 0;
    static final int REQOVERVIEWALL = 1;
    // method endRequest in ReqMonitor gets a return value:
    // REQOVERVIEWNONE: this is the default-value, no active components have to be returned
    // REQOVERVIEWALL: all active components have to be returned


    //
    // encoding of propertie-names

    static final String MONITORPREFIX = "jarm/";
    static final String CONSUMERPREFIX = MONITORPREFIX + "consumer/";

    static final String CONSUMERSWITCH = "/switch";
    static final String CONSUMERCLASS = "/class";
    static final String CONSUMERRESTART = "/restart";

    static final String KEYMONITOR = MONITORPREFIX + "switch";
    static final String KEYMAXREQCOMPLOW = MONITORPREFIX + "maxreqcomplow";
    static final String KEYMAXREQCOMPHIGH = MONITORPREFIX + "maxreqcomphigh";

    static final String RMIPREFIX = MONITORPREFIX + "rmi/";
    static final String RMISWITCH = RMIPREFIX + "switch";
    static final String RMISTARTREGISTRY = RMIPREFIX + "startregistry";
    static final String RMIPORT = RMIPREFIX + "port";

    static final String VALUEON = "on";
    static final String VALUEOFF = "off";


    /**
     * This method gets short information of all current active threads of the application under monitor.
     * @return collection with application thread overviews. The method throws
     *         a RemoteException if an error has occurred.
     */
    public ApplThreadOverview[] getApplThreads() throws RemoteException;

    /**
     * This method gets top requests of application under monitor.
     * @param retOverview defines, if an overview is to be returned
     * @param criterion criterion for the top request
     * @param namePattern defines the request name
     * @param maxResults the number of request
     * @return collection with top requests.
     *         The method throws a RemoteException if an error has occurred.
     */
    public RequestOverview[] getTopRequests(int retOverview, int criterion, String namePattern, int maxResults) throws RemoteException;

    /**
     * This method gets a summary of the top requests of the application under monitor.
     * @return a summary of the top requests.
     *         The method throws a RemoteException if an error has occurred.
     */
    public RequestSummary getSummaryOfRequests() throws RemoteException;

    /**
     * This method gets the summary of the components of a top request of the application
     * under monitor.
     * @param criterion request type defines the result of a summary of request types. The method returns
     *        an empty collection, if no top request of the required type is found.
     * @param namePattern request type defines the result of a summary of request types. The method
     *        returns an empty collection, if no top request of the required type is found.
     * @param maxResults maximal number of results
     * @return collection component summary
     */
    public ComponentOverview[] getTopComponents(int criterion, String namePattern, int maxResults) throws RemoteException;

    /**
     * This method returns the components which are used by activated requests.
     * @param namePattern can be a component (default is 'nameNotDefined')
     * @param maxResults maximal number of results
     * @return collection of components. If there are neither active components in active requests,
     *         or no active requests at all, the return set is empty.
     *         The method throws a RemoteException if an error has occurred.
     */
    public ComponentOverview[] getComponents(String namePattern, int maxResults) throws RemoteException;

    /**
     * This method sets the value for the jarm inscrument switch to "on".
     * <P>
     * This method directly modifies the standard jar monitor.
     * <br>
     * Please note that this method is not transactional. The methods monitors are
     * always synchronized on a global lock. I.e. only one thread at a time can manipulate the
     * monitors.
     * @throws RemoteException If an error has occurred.
     */
    public void setMonitorOn() throws RemoteException;

    /**
     * This method sets the value for the jarm inscrument switch to "off".
     * <P>
     * This method directly modifies the standard jar monitor.
     * <br>
     * Please note that this method is not transactional. The methods monitors are
     * always synchronized on a global lock. I.e. only one thread at a time can manipulate the
     * monitors.
     * @throws RemoteException If an error has occurred.
     */
    public void setMonitorOff() throws RemoteException;

    /**
     * Returns the value for the jarm inscrument switch.
     * @return if true jarm switch is "on" else "off".
     * @see #setProperties
     */
    public boolean getMonitorSwitch() throws RemoteException;

    /**
     * This method returns the current settings of the jarm monitor.
     * @return the current jarm settings, see @setProperties(Properties props).
     * @throws RemoteException If an error has occurred
     * @see #setProperties
     */
    public Properties getProperties() throws RemoteException;

    /**
     * This method sets the current settings of the jarm monitor. The supported properties are described in the
     * following model consumer example:
     * <p>
     *
     *  jarm/switch=on<br>
     *  jarm/maxreqcomplow=500<br>
     *  jarm/maxreqcomphigh=600<br>
     *  jarm/consumer/fileConsumer/class=com.sap.util.monitor.jarm.FileConsumer<br>
     *  jarm/consumer/fileConsumer/switch=on<br>
     *  jarm/consumer/fileConsumer/restart=3600000<br>
     *  jarm/rmi/switch=on<br>
     *  jarm/rmi/startregistry=on<br>
     *  jarm/rmi/port=1099
     *<p>
     * @param props The properties of the monitor
     * @throws MonitorException If the parameter are wrong.
     * @throws RemoteException If an error has occurred
     * @see #getProperties
     */
    public void setProperties(Properties props) throws MonitorException, RemoteException;

}
