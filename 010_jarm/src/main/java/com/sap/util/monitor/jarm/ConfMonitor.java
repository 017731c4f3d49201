package com.sap.util.monitor.jarm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class handles the initialization of the monitor.
 * <p>
 *
 * After the initialization the monitor can be started with the help of the monitor methods
 * (ConfMonitor.setMonitorOn() or ConfMonitor.setProperties(Properties p) ).
 *
 *
 * During the runtime of the jarm monitor, there are also
 * methods to request information with monitor consumers or rmi.
 *
 */

public class ConfMonitor {

    public static final long UNDEFTIME = -1;
    // no time is defined

    public static final int UNDEFDATA = -1;
    // no byte length is defined

    public static final String UNDEFNAME = "nameNotDefined";
    // no name is defined

    public static final String NAMENOTSET = " ";
    // a derived class cabot set a special name

    public static final int NUMBERNOTSET = 0;
    // this value should be used by derived classes, if the number is not set
    // (in some cases the monitor sets the value to 1)


    public static final String NOCOMPACTIVE = "noComponentActive";
    // if this string is set, there were no active components in a request

    //
    // monitor calls
    public static final int TOPGROSSTIME = 0;
    public static final int TOPNETTIME = 1;
    public static final int TOPOUTDATA = 2;
    public static final int TOPCALLNUM = 3;
    // which criterion is used for top statistics of requests

    public static final int REQOK = 0;
    public static final int REQCOMPNOTCLOSED = 1;
    public static final int REQCOMPTOOMANYLOW = 2;
    public static final int REQCOMPTOOMANYHIGH = 3;
    // return code of ReqMonitor.finish(int tmpReturnCode)
    // will be set as returnCode of request

    public static final int REQOVERVIEWNONE = 0;
    public static final int REQOVERVIEWALL = 1;
    // method endRequest in ReqMonitor gets a return value:
    // REQOVERVIEWNONE: this is the default-value, no active components have to be returned
    // REQOVERVIEWALL: all active components have to be returned


    //
    // encoding of property-names

    public static final String MONITORPREFIX = "jarm/";
    public static final String CONSUMERPREFIX = MONITORPREFIX + "consumer/";

    public static final String CONSUMERSWITCH = "/switch";
    public static final String CONSUMERCLASS = "/class";
    public static final String CONSUMERRESTART = "/restart";

    public static final String KEYMONITOR = MONITORPREFIX + "switch";
    public static final String KEYMAXREQCOMPLOW = MONITORPREFIX + "maxreqcomplow";
    public static final String KEYMAXREQCOMPHIGH = MONITORPREFIX + "maxreqcomphigh";
    public static final String KEYVERSION = MONITORPREFIX + "version";

    public static final String RMIPREFIX = MONITORPREFIX + "rmi/";
    public static final String RMISWITCH = RMIPREFIX + "switch";
    public static final String RMISTARTREGISTRY = RMIPREFIX + "startregistry";
    public static final String RMIPORT = RMIPREFIX + "port";

    public static final String VALUEON = "on";
    public static final String VALUEOFF = "off";

    //
    //
    // attributes of monitor (only for intern-usage)

    protected static final int SWITCHOFF = 0;
    protected static final int SWITCHON = 1;

    // status of monitor objects
    protected static final int STATESTARTED    = 1;
    protected static final int STATEENDED      = 2;
    protected static final int STATECONDENSED  = 3;
    protected static final int STATEREMOVE     = 4;

    // default values of the settings
    private static final int THREADNUM = 200;
    private static final int NRTOPS = 100;
    private static final int MAXCOMPRET = 5000;
    private static final int FREECOMPNUM = 50;
    private static final int MAXFREECOMPNUM = 200;
    private static final int CONDENSESLEEP = 10000;
    private static final int CONDENSESTART = 60000;
    private static final int MAXREQCOMPLOW = 500;
    private static final int MAXREQCOMPHIGH = 600;


    // number of predefined top requests
    public static int initNrTops = NRTOPS;

    // maximum number of components which can be returned by getApplThreads
    public static int initMaxCompRet = MAXCOMPRET;

    // rmi object of monitor
    public static RmiMonitor rmiObject = null;



    protected static int initMonitorSwitch = SWITCHON;
    // initial status of monitor

    protected static int initThreadNum = THREADNUM;
    // максимальное число нитей которое отслеживается хотя бы одна минута.

    protected static int initFreeCompNum = FREECOMPNUM;
    protected static int initMaxFreeCompNum = MAXFREECOMPNUM;
    // количество объектов ReqMonitor, которые сохраняются в пуле
    // defaultFreeCompNum  - это число объектов в начале
    // maxFreeCompNum  - это максимальное число объектов

    protected static int initCondenseSleep = CONDENSESLEEP;
    protected static int initCondenseStart = CONDENSESTART;
    // время (в мили секундах), в течение которого ожидает CondenseThread
    // -при отсутствии запросов для свертки- перед тем, как опять проверить, что
    // что нужно делать
    // если необходимо включить свертку, CondenseThread будет стартован
    // немедленно, даже если время ожидания не истекло (defaultCondenseStart определяет
    // предельное время)


    // максимальное число активных компонент, которое должно обрабатываться
    // в короткой табличной форме (на стадии мониторинга)
    // число сверхустановленное для defaultCompNum, дает большое число статистической информации
    protected static int initMaxReqCompLow = MAXREQCOMPLOW;
    protected static int initMaxReqCompHigh = MAXREQCOMPHIGH;

    protected static int initRmiSwitch = SWITCHOFF;
    protected static int initRmiStartRegistry = SWITCHON;
    protected static int initRmiPort = 1099;

    protected static String threadPrefix = "Jarm";
    protected static String threadCondenseSuffix = "Condense";


    //
    // general constants for intern use

    private static final String DEFAULTPROFILE = "profile"  + File.separator + "jarm.properties";

    private static boolean profileRead = false;

    // constants describing the rmi status
    private static final int RMISTATUSINIT = 0;
    private static final int RMISTATUSACTIVE = 1;
    private static final int RMISTATUSSUSPEND = 2;
    private static final int RMISTATUSERROR = 3;

    // values for new-rmi settings
    private static int newRmiSwitch = SWITCHOFF;
    private static int newRmiStartRegistry = initRmiStartRegistry;
    private static int newRmiPort = initRmiPort;
    private static int rmiStatus = RMISTATUSINIT;


    //
    // constants for RmiMonitor

    private static final String VERSION = "2.1.0";
    private static final String WRONGPARAMETER = "Wrong parameter: ";
    private static final String WRONGVALUE = " Wrong value: ";
    private static final String PARAMETER = "Parameter: ";

    //
    //
    public ConfMonitor() {
        // consructor is not to be called
    }



    /**
     * Sets the value for the jarm instrument switch to "on".
     * <P>
     * This method directly modifies the standard jar monitor.
     * <br>
     * Please note that this method is not transactional. The methods monitors are
     * always synchronized on a global lock. I.e. only one thread at a time can manipulate the
     * monitors.
     */
    public static void setMonitorOn() {
        initMonitorSwitch = SWITCHON;
    }

    /**
     * Set the value for the jarm instrument switch to "off".
     * <P>
     * This method directly modifies the standard jar monitor.
     * <br>
     * Please note that this method is not transactional. The methods monitors are
     * always synchronized on a global lock. I.e. only one thread at a time can manipulate the
     * monitors.
     */
    public static void setMonitorOff() {
        initMonitorSwitch = SWITCHOFF;
    }

    /**
     * Returns the value for the jarm inscrument switch.
     * @return if true jarm switch is "on" else "off".
     * @see #setMonitorOn
     * @see #setMonitorOff
     */
    public static boolean getMonitorSwitch() {
        return (initMonitorSwitch == SWITCHON);
    }


    /**
     * Returns the current jarm settings.
     * @return the current jarm settings, see @setProperties(Properties props).
     * @see #setProperties
     */
    public static Properties getProperties() {
        MonitorConsumer consumer;
        Properties props = new Properties();

        props.setProperty(KEYMONITOR, (initMonitorSwitch == SWITCHON ? VALUEON : VALUEOFF));
        props.setProperty(KEYVERSION,VERSION);

        props.setProperty(KEYMAXREQCOMPLOW, Integer.toString(initMaxReqCompLow));
        props.setProperty(KEYMAXREQCOMPHIGH, Integer.toString(initMaxReqCompHigh));

        consumer = MonitorConsumer.firstConsumer;
        while (consumer != null) {
            props.setProperty(CONSUMERPREFIX + consumer.name + CONSUMERSWITCH, (consumer.consumerSwitch == SWITCHON ? VALUEON : VALUEOFF));
            props.setProperty(CONSUMERPREFIX + consumer.name + CONSUMERCLASS, consumer.className);
            props.setProperty(CONSUMERPREFIX + consumer.name + CONSUMERRESTART, Integer.toString(consumer.restart));
            consumer = consumer.succ;
        }

        props.setProperty(RMISWITCH, (initRmiSwitch == SWITCHON ? VALUEON : VALUEOFF));
        props.setProperty(RMISTARTREGISTRY, (initRmiStartRegistry == SWITCHON ? VALUEON : VALUEOFF));
        props.setProperty(RMIPORT, Integer.toString(initRmiPort));

        return props;
    }

    /**
     * Sets the current jarm settings. The supported properties are described in the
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
     * @param props The properties of the monitor, if props equals null
     *              the settings of the properties file are used (if available).
     * @throws MonitorException If the parameter are wrong.
     * @see #getProperties
     */
    public static void setProperties(Properties props) throws MonitorException {

        String wrongKey = null;
        String wrongValue = null;

        String key;
        int keyLength;
        String value;

        MonitorConsumer consumer;

        int tmpInitMaxReqCompLow = initMaxReqCompLow;
        int tmpInitMaxReqCompHigh = initMaxReqCompHigh;
        boolean initMaxReqCompLowSet = false;
        boolean initMaxReqCompHighSet = false;

        boolean rmiError = false;

        if (!profileRead) {
            // profile (file ".properties") should be read for initial settings
            setPropertiesInternal();
        }

        if (props == null) {
            // there is no file with properties
            return;
        }

        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements()) {

            key = (String) enumeration.nextElement();
            keyLength = key.length();
            value = props.getProperty(key);

            try {
                if (keyLength >= MONITORPREFIX.length()
                    && MONITORPREFIX.compareToIgnoreCase(key.substring(0, MONITORPREFIX.length())) == 0) {
                    if (key.compareToIgnoreCase(KEYMONITOR) == 0) {
                        if (value.compareToIgnoreCase(VALUEON) == 0) {
                            initMonitorSwitch = SWITCHON;
                        }
                        else if (value.compareToIgnoreCase(VALUEOFF) == 0) {
                            initMonitorSwitch = SWITCHOFF;
                        }
                        else {
                            if (wrongKey == null) {
                                wrongKey = key;
                                wrongValue = value;
                            }
                        }
                    }
                    else if (key.compareToIgnoreCase(KEYMAXREQCOMPLOW) == 0) {
                        try {
                            tmpInitMaxReqCompLow = Integer.decode(value).intValue();
                        }
                        catch (NumberFormatException exc) {
                            if (wrongKey == null) {
                                wrongKey = key;
                                wrongValue = value;
                            }
                        }
                        initMaxReqCompLowSet = true;
                    }
                    else if (key.compareToIgnoreCase(KEYMAXREQCOMPHIGH) == 0) {
                        try {
                            tmpInitMaxReqCompHigh = Integer.decode(value).intValue();
                        }
                        catch (NumberFormatException exc) {
                            if (wrongKey == null) {
                                wrongKey = key;
                                wrongValue = value;
                            }
                        }
                        initMaxReqCompHighSet = true;
                    }

                    else if (key.compareToIgnoreCase(RMISWITCH) == 0) {
                        if (value.compareToIgnoreCase(VALUEON) == 0) {
                            newRmiSwitch = SWITCHON;
                        }
                        else if (value.compareToIgnoreCase(VALUEOFF) == 0) {
                            newRmiSwitch = SWITCHOFF;
                        }
                        else {
                            rmiError = true;
                            if (wrongKey == null) {
                                wrongKey = key;
                                wrongValue = value;
                            }
                        }
                    }

                    else if (key.compareToIgnoreCase(RMISTARTREGISTRY) == 0) {
                        if (value.compareToIgnoreCase(VALUEON) == 0) {
                            newRmiStartRegistry = SWITCHON;
                        }
                        else if (value.compareToIgnoreCase(VALUEOFF) == 0) {
                            newRmiStartRegistry = SWITCHOFF;
                        }
                        else {
                            rmiError = true;
                            if (wrongKey == null) {
                                wrongKey = key;
                                wrongValue = value;
                            }
                        }
                        if (rmiStatus != RMISTATUSINIT
                            && newRmiStartRegistry != initRmiStartRegistry) {
                            rmiError = true;
                            if (wrongKey == null) {
                                wrongKey = key;
                            }
                        }
                    }
                    else if (key.compareToIgnoreCase(RMIPORT) == 0) {
                        try {
                            newRmiPort = Integer.decode(value).intValue();
                        }
                        catch (NumberFormatException exc) {
                            rmiError = true;
                            if (wrongKey == null) {
                                wrongKey = key;
                                wrongValue = value;
                            }
                        }
                        if (rmiStatus != RMISTATUSINIT
                            && newRmiPort != initRmiPort) {
                            rmiError = true;
                            if (wrongKey == null) {
                                wrongKey = key;
                            }
                        }
                    }

                    else if (keyLength >= CONSUMERPREFIX.length()
                             && CONSUMERPREFIX.compareToIgnoreCase(key.substring(0, CONSUMERPREFIX.length())) == 0) {

                        if (keyLength >= CONSUMERSWITCH.length()
                             && CONSUMERSWITCH.compareToIgnoreCase(key.substring(keyLength - CONSUMERSWITCH.length())) == 0) {

                            consumer = getConsumer(key, CONSUMERSWITCH);

                            if (value.compareToIgnoreCase(VALUEON) == 0) {
                                consumer.consumerSwitch = SWITCHON;
                            }
                            else if (value.compareToIgnoreCase(VALUEOFF) == 0) {
                                consumer.consumerSwitch = SWITCHOFF;
                            }
                            else {
                                if (wrongKey == null) {
                                    wrongKey = key;
                                    wrongValue = value;
                                }
                            }
                        }
                        else if(keyLength >= CONSUMERCLASS.length()
                             && CONSUMERCLASS.compareToIgnoreCase(key.substring(keyLength - CONSUMERCLASS.length())) == 0) {

                            consumer = getConsumer(key, CONSUMERCLASS);
                            consumer.className = value;

                        }
                        else if(keyLength >= CONSUMERRESTART.length()
                             && CONSUMERRESTART.compareToIgnoreCase(key.substring(keyLength - CONSUMERRESTART.length())) == 0) {

                            consumer = getConsumer(key, CONSUMERRESTART);

                            try {
                                consumer.restart = Integer.decode(value).intValue();
                            }
                            catch (NumberFormatException exc) {
                                if (wrongKey == null) {
                                    wrongKey = key;
                                    wrongValue = value;
                                }
                            }
                        }
                        else {
                            if (wrongKey == null) {
                                wrongKey = key;
                            }
                        }
                    }

                    else {
                        if (wrongKey == null) {
                            wrongKey = key;
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException exc) {
                if (wrongKey == null) {
                    wrongKey = key;
                }
            }
        }

        if (initMaxReqCompLowSet
            || initMaxReqCompHighSet) {
            if (tmpInitMaxReqCompHigh < tmpInitMaxReqCompLow) {
                if (wrongKey == null) {
                    if (initMaxReqCompLowSet) {
                        wrongKey = KEYMAXREQCOMPLOW;
                        wrongValue = Integer.toString(tmpInitMaxReqCompLow);
                    }
                    else {
                        wrongKey = KEYMAXREQCOMPHIGH;
                        wrongValue = Integer.toString(tmpInitMaxReqCompHigh);
                    }
                }
            }
            else {
                initMaxReqCompLow = tmpInitMaxReqCompLow;
                initMaxReqCompHigh = tmpInitMaxReqCompHigh;
            }
        }

        if (rmiError) {
            newRmiSwitch = initRmiSwitch;
        }
        initRmi();

        if (wrongKey != null) {
            if (wrongValue != null) {
                throw new MonitorException(PARAMETER + wrongKey + WRONGVALUE + wrongValue);
            }
            else {
                throw new MonitorException(WRONGPARAMETER + wrongKey);
            }
        }
    }

    protected static void setPropertiesInternal() {
        // reads Properties from file
        if (profileRead) {
            return;
        }
        profileRead = true;

        InputStream inStream;

        try {
            if ((inStream = ClassLoader.getSystemResourceAsStream(DEFAULTPROFILE)) != null) {
                Properties props = new Properties();
                try {
                    props.load(inStream);
                }
                finally {
                    inStream.close();
                }

                setProperties(props);
            }
        }
        catch (IOException exc) {
            // error handling of properties file
        }
        catch (MonitorException exc) {
            // error handling of wrong settings
        }
        try {
            // initializing of rmi monitor
            initRmi();
        } catch (MonitorException exc) {
        }
    }

    private static MonitorConsumer getConsumer(String key, String consumerSuffix) throws IndexOutOfBoundsException {

        boolean found = false;

        String nameWithSuffix = key.substring(CONSUMERPREFIX.length());
        String name = nameWithSuffix.substring(0, nameWithSuffix.length() - consumerSuffix.length());
        MonitorConsumer consumer = MonitorConsumer.firstConsumer;
        while (!found && consumer != null) {
            if (!(found = (name.compareToIgnoreCase(consumer.name) == 0))) {
                consumer = consumer.succ;
            }
        }

        if (!found) {
            consumer = new MonitorConsumer(name);
            if (MonitorConsumer.firstConsumer == null) {
                MonitorConsumer.firstConsumer = consumer;
                MonitorConsumer.lastConsumer = consumer;
            }
            else {
                MonitorConsumer.lastConsumer.succ = consumer;
                MonitorConsumer.lastConsumer = consumer;
            }
        }
        return consumer;
    }


    private static synchronized void initRmi() throws MonitorException  {
        // methods handles the initialization of monitor
        // it considers different situations
        switch (rmiStatus) {
        case (RMISTATUSINIT):
            if (newRmiSwitch == SWITCHON) {
                try {
                    startRmi();
                }
                catch (MonitorException exc) {
                    resetRmiValues();
                    rmiStatus = RMISTATUSERROR;
                    throw exc;
                }
                initRmiSwitch = SWITCHON;
                rmiStatus = RMISTATUSACTIVE;
            }
            initRmiStartRegistry = newRmiStartRegistry;
            initRmiPort = newRmiPort;
            break;
        case (RMISTATUSACTIVE):
            if (newRmiSwitch == SWITCHOFF) {
                try {
                    stopRmi();
                }
                catch (MonitorException exc) {
                    resetRmiValues();
                    rmiStatus = RMISTATUSERROR;
                    throw exc;
                }
                initRmiSwitch = SWITCHOFF;
                rmiStatus = RMISTATUSSUSPEND;
            }
            break;
        case (RMISTATUSSUSPEND):
            if (newRmiSwitch == SWITCHON) {
                try {
                    resumeRmi();
                }
                catch (MonitorException exc) {
                    resetRmiValues();
                    rmiStatus = RMISTATUSERROR;
                    throw exc;
                }
                initRmiSwitch = SWITCHON;
                rmiStatus = RMISTATUSACTIVE;
            }
            break;
        default:
            // status error
            resetRmiValues();
            throw new MonitorException("RMI: Status Error (is not recoverable)");
        }
        resetRmiValues();
    }

    private static void startRmi() throws MonitorException {

        try {
            System.setSecurityManager (new RMISecurityManager ());
        }
        catch (SecurityException exc) {
            throw new MonitorException("RMI: Start of Security Manager failed");
        }

        if (newRmiStartRegistry == SWITCHON) {
            try {
                LocateRegistry.createRegistry(newRmiPort);
            }
            catch (RemoteException exc) {
                throw new MonitorException("RMI: Creation of Registry failed; Port = " + Integer.toString(newRmiPort));
            }
        }

        try {
            rmiObject = new RmiMonitor();
        }
        catch (RemoteException exc) {
            throw new MonitorException("RMI: Creation of rmi object failed");
        }

        try {
            Naming.bind("//:" + Integer.toString(newRmiPort) + "/RmiMonitor", rmiObject);
        }
        catch (AlreadyBoundException exc) {
            throw new MonitorException("RMI: Bind object: AlreadyBoundException");
        }
        catch (MalformedURLException exc) {
            throw new MonitorException("RMI: Bind object: MalformedURLException");
        }
        catch (RemoteException exc) {
            throw new MonitorException("RMI: Bind object: RemoteException");
        }
        catch (AccessControlException exc) {
            throw new MonitorException("RMI: Bind object: AccessControlException");
        }
    }

    private static void stopRmi() throws MonitorException {

        try {
            Naming.unbind("//:" + Integer.toString(initRmiPort) + "/RmiMonitor");
        }
        catch (NotBoundException exc) {
            throw new MonitorException("RMI: Unbind object: NotBoundException");
        }
        catch (MalformedURLException exc) {
            throw new MonitorException("RMI: Unbind object: MalformedURLException");
        }
        catch (RemoteException exc) {
            throw new MonitorException("RMI: Unbind object: RemoteException");
        }
        catch (AccessControlException exc) {
            throw new MonitorException("RMI: Unbind object: AccessControlException");
        }
        rmiObject = null;
    }

    private static void resumeRmi() throws MonitorException {
        try {
            rmiObject = new RmiMonitor();
        }
        catch (RemoteException exc) {
            throw new MonitorException("RMI: Creation of rmi object failed");
        }
        try {
            Naming.bind("//:" + Integer.toString(initRmiPort) + "/RmiMonitor", rmiObject);
        }
        catch (AlreadyBoundException exc) {
            throw new MonitorException("RMI: Bind object: AlreadyBoundException");
        }
        catch (MalformedURLException exc) {
            throw new MonitorException("RMI: Bind object: MalformedURLException");
        }
        catch (RemoteException exc) {
            throw new MonitorException("RMI: Bind object: RemoteException");
        }
        catch (AccessControlException exc) {
            throw new MonitorException("RMI: Bind object: AccessControlException");
        }
    }

    private static void resetRmiValues() {
        newRmiSwitch = initRmiSwitch;
        newRmiStartRegistry = initRmiStartRegistry;
        newRmiPort = initRmiPort;
    }
}
