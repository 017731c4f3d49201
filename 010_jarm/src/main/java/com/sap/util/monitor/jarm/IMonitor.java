package com.sap.util.monitor.jarm;

/**
 * This interface defines the instrumentation of the java monitor.
 * <p>
 * <br> This interface specifies the end of request and end of component calls, which
 *      the application must carry out and the start of component call for the
 *      instrumentation of the jarm monitor.
 * <br> Please note that the methods monitors are always synchronized on a  global lock.
 *      I.e. only one thread at a time can manipulate the monitors.
 * <br> The ends of request and end of component calls should be enclosed with
 *      try-catch constructs; so that even if an exception occurs, the calls of the
 *      application would not be affected.
 *
 */

public interface IMonitor {


    //
    //  definition of methods for request monitoring

    /**
    * Signals the end of a request to the standard jarm monitor.
    * <P>
    * @param name name of the finished request. There can be no default reason if
    *             the application is currently processing different request types
    */
    public void endRequest(String name);

    /**
    * Signals the end of a request to the standard jarm monitor.
    * <P>
    * @param name      name of the finished request. There can be no default reason if
    *                  the application is currently processing different request types
    * @param lengthOut length of output data in bytes or UNDEFDATA (UNDEFDATA is the default value)
    */
    public void endRequest(String name, int lengthOut);

    /**
    * Signals the end of a request and asks for the return of an overview of the active
    * components to the standard jarm monitor.
    * <P>
    * @param returnOverview introduces an overview of the active components
    *        <br>&nbsp;&nbsp;&nbsp;&nbsp;ConfMonitor.REQOVERVIEWNONE - no overview is returned,
    *            null is then returned (this is the default-value)
    *        <br>&nbsp;&nbsp;&nbsp;&nbsp;ConfMonitor.REQOVERVIEWALL - all active components are returned
    * @param name name of the finished request. There can be no default reason if
    *             the application is currently processing different request types
    * @return overview of the active components or null if no overview is returned;
    *         see {@link IMonitor#endRequest(int, String, int) endRequest} for more details
    */
    public RequestOverview endRequest(int returnOverview, String name);

    /** 
    * Signals the end of a request and asks for the return of an overview of the active
    * components to the standard jarm monitor.
    * <P>
    * @param returnOverview introduces an overview of the active components
    *        <br>&nbsp;&nbsp;&nbsp;&nbsp;ConfMonitor.REQOVERVIEWNONE - no overview is returned,
    *            null is then returned (this is the default-value)
    *        <br>&nbsp;&nbsp;&nbsp;&nbsp;ConfMonitor.REQOVERVIEWALL - all active components are returned
    * @param name      name of the finished request. There can be no default reason if
    *                  the application is currently processing different request types
    * @param lengthOut length of output data in bytes or UNDEFDATA (UNDEFDATA is the default value)
    * @return overview of the active components or null if no overview is returned;
    *         To keep down the memory when generating the overview, restrictions can be
    *         set for the default values (both parameter for high and low can be set)
    * <p>
    * The following case differentiation is done:<br>
    * <br>&nbsp;&nbsp;&nbsp;returnOverview = ConfMonitor.REQOVERVIEWALL:  </br>
    * <br>&nbsp;&nbsp;&nbsp;&nbsp;number of active components <= high: all these components will be returned (short form)</br>
    * <br>&nbsp;&nbsp;&nbsp;&nbsp;number of active components  > high and <= low: all these components will be returned
    *                       in short form</br>
    * <br>&nbsp;&nbsp;&nbsp;&nbsp;number of active components  > low: null is returned</br>
    */
    public RequestOverview endRequest(int returnOverview, String name, int lengthOut);

    //
    //  definition of methods for component monitoring

   /**
    * Marks the start of a component-call in the actual request.<br>
    * Note: A component must always be completed with <code>endComponent(String compName)</code>
    *       or with <code>endComponent(String compName, int lengthOut)</code>.

    *
    * @param name component name
    */
    public void startComponent(String name);

    /**
    * Marks the end of a component-call in the actual request
    *
    * @param name component name
    */
    public void endComponent(String name);

    /**
    * Marks the end of a component-call in the actual request.
    * In addition the dataLength for the consumers can be set for the component.
    *
    * @param name component name
    * @param lengthOut dataLength can have any value in bytes, if no default is to be set.
    */
    public void endComponent(String name, int lengthOut);

    /**
    * This method can be used for information in cases of exceptional situations or recoveries.
    * The methods takes a java.lang.String for this purpose.
    *
    * @param name component name
    * @param action String value
    */
    public void compAction(String name, String action);


}
