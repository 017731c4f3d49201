/*
 * Client-side proxy for IRmiMonitor. Each interface method packs its arguments into an Object
 * array, boxing int values into Integer, and sends them through the inherited RemoteRef along with
 * a reflective Method handle. It then casts or unboxes the reply. The static initializer resolves
 * all ten Method handles once, when the class loads. RuntimeException and RemoteException reach
 * the caller unchanged, and any other checked exception that a method does not declare is wrapped
 * in UnexpectedException.
 */
package com.sap.util.monitor.jarm;

public final class RmiMonitor_Stub
		extends java.rmi.server.RemoteStub
		implements IRmiMonitor, java.rmi.Remote
{


/**
 * Fixes the serialization version of stub instances, so the serialized proxy read on the receiving
 * side must carry the same value or deserialization fails.
 */
private static final long serialVersionUID = 2L;

/**
 * One reflective handle per remote method, assigned only in the static block and passed to
 * RemoteRef.invoke so the call names which interface method to run.
 */
private static java.lang.reflect.Method $method_getApplThreads_0;

private static java.lang.reflect.Method $method_getComponents_1;

private static java.lang.reflect.Method $method_getMonitorSwitch_2;

private static java.lang.reflect.Method $method_getProperties_3;

private static java.lang.reflect.Method $method_getSummaryOfRequests_4;

private static java.lang.reflect.Method $method_getTopComponents_5;

private static java.lang.reflect.Method $method_getTopRequests_6;

private static java.lang.reflect.Method $method_setMonitorOff_7;

private static java.lang.reflect.Method $method_setMonitorOn_8;

private static java.lang.reflect.Method $method_setProperties_9;

/**
 * Class objects cached by the static block; the conditional expressions there load each class
 * through classForName at most once and then reuse the field.
 */
static java.lang.Class iRmiMonitorClass;

static java.lang.Class stringClass;

static java.lang.Class propertiesClass;

static {
		// Each getMethod lookup needs parameter type arrays that match IRmiMonitor exactly, with
		// int written as Integer.TYPE rather than Integer. If any method is renamed or its
		// signature changes, NoSuchMethodException aborts loading of the whole stub class.
		try {
			$method_getApplThreads_0 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("getApplThreads", new java.lang.Class[] {
				});

			$method_getComponents_1 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("getComponents", new java.lang.Class[] {
					((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))),
					Integer.TYPE });

			$method_getMonitorSwitch_2 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("getMonitorSwitch", new java.lang.Class[] {
				});

			$method_getProperties_3 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("getProperties", new java.lang.Class[] {
				});

			$method_getSummaryOfRequests_4 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("getSummaryOfRequests", new java.lang.Class[] {
				});

			$method_getTopComponents_5 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("getTopComponents", new java.lang.Class[] {
					Integer.TYPE,
					((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))),
					Integer.TYPE });

			$method_getTopRequests_6 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("getTopRequests", new java.lang.Class[] {
					Integer.TYPE,
					Integer.TYPE,
					((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))),
					Integer.TYPE });

			$method_setMonitorOff_7 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("setMonitorOff", new java.lang.Class[] {
				});

			$method_setMonitorOn_8 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("setMonitorOn", new java.lang.Class[] {
				});

			$method_setProperties_9 = ((iRmiMonitorClass != null) ? iRmiMonitorClass : (iRmiMonitorClass = classForName("com.sap.util.monitor.jarm.IRmiMonitor"))).getMethod("setProperties", new java.lang.Class[] {
					((propertiesClass != null) ? propertiesClass : (propertiesClass = classForName("java.util.Properties"))) });
		} catch (java.lang.NoSuchMethodException e) {
			// A static initializer cannot throw a checked exception, so the lookup failure is
			// turned into an Error and surfaces when the class is initialized.
			throw new java.lang.NoSuchMethodError(
					"stub class initialization failed");
		}
}

/**
 * Every call below goes through the ref field that the superclass stores here; it holds the link
 * to the exported server object.
 */
public RmiMonitor_Stub(java.rmi.server.RemoteRef ref)
{
	super(ref);
}

/**
 * Only the static block uses this; it rethrows a missing class as NoClassDefFoundError because
 * checked exceptions cannot leave a static initializer.
 */
static java.lang.Class classForName(java.lang.String name)
{
	try {
		return java.lang.Class.forName(name);
	} catch (java.lang.ClassNotFoundException e) {
		throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
}

public com.sap.util.monitor.jarm.ApplThreadOverview[] getApplThreads()
		throws java.rmi.RemoteException
{
	try {
		// Methods without parameters pass null instead of an argument array. The long literal is
		// the per-method hash argument that RemoteRef.invoke takes, and each method below uses its
		// own.
		java.lang.Object $result =
				ref.invoke(this, $method_getApplThreads_0, null,
						-8890550801324117981L);

		// The server side returns null when it has no thread overview, and the cast passes that
		// null through. It also clears the myThread fields before sending.
		return ((com.sap.util.monitor.jarm.ApplThreadOverview[])$result);
	} catch (RuntimeException e) {
		// Runtime exceptions, whether raised locally or by the server, reach the caller unwrapped.
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		// The only checked exception this method declares is RemoteException, so any other checked
		// exception is wrapped instead of being thrown directly.
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public com.sap.util.monitor.jarm.ComponentOverview[] getComponents(
		java.lang.String namePattern, int maxResults)
		throws java.rmi.RemoteException
{
	try {
		// The int parameter is boxed because invoke takes an Object array; the order namePattern,
		// maxResults must match the Class array given to getMethod.
		java.lang.Object $result = ref.invoke(this, $method_getComponents_1,
				new java.lang.Object[] {
				namePattern, new java.lang.Integer(maxResults) },
				-3151562203337254154L);

		return ((com.sap.util.monitor.jarm.ComponentOverview[])$result);
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public boolean getMonitorSwitch() throws java.rmi.RemoteException
{
	try {
		java.lang.Object $result =
				ref.invoke(this, $method_getMonitorSwitch_2, null,
						195105635916960489L);

		// The boolean result arrives boxed as a Boolean and is unboxed here before returning.
		return (
				(java.lang.Boolean)$result).booleanValue();
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public java.util.Properties getProperties() throws java.rmi.RemoteException
{
	try {
		java.lang.Object $result =
				ref.invoke(this, $method_getProperties_3, null,
						6672352354970976945L);

		return ((java.util.Properties)$result);
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public com.sap.util.monitor.jarm.RequestSummary getSummaryOfRequests()
		throws java.rmi.RemoteException
{
	try {
		java.lang.Object $result =
				ref.invoke(this, $method_getSummaryOfRequests_4, null,
						8813444024525072299L);

		return ((com.sap.util.monitor.jarm.RequestSummary)$result);
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public com.sap.util.monitor.jarm.ComponentOverview[] getTopComponents(
		int criterion, java.lang.String namePattern, int maxResults)
		throws java.rmi.RemoteException
{
	try {
		java.lang.Object $result = ref.invoke(this, $method_getTopComponents_5,
				new java.lang.Object[] {
				new java.lang.Integer(criterion), namePattern,
				new java.lang.Integer(maxResults) }, -6623803687063586709L);

		return ((com.sap.util.monitor.jarm.ComponentOverview[])$result);
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public com.sap.util.monitor.jarm.RequestOverview[] getTopRequests(int retOverview,
		int criterion, java.lang.String namePattern, int maxResults)
		throws java.rmi.RemoteException
{
	try {
		// The four arguments follow the same order as the getTopRequests parameter list in the
		// static block: retOverview, criterion, namePattern, maxResults.
		java.lang.Object $result = ref.invoke(this, $method_getTopRequests_6,
				new java.lang.Object[] {
				new java.lang.Integer(retOverview), new java.lang.Integer(criterion),
				namePattern, new java.lang.Integer(maxResults) },
				-3475387255303676145L);

		return ((com.sap.util.monitor.jarm.RequestOverview[])$result);
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public void setMonitorOff() throws java.rmi.RemoteException
{
	try {
		// This is a void call, so the return value of invoke is ignored. The call still waits for
		// the server's reply, so server-side failures reach the catch clauses below.
		ref.invoke(this, $method_setMonitorOff_7, null,
				4263834034304158260L);
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public void setMonitorOn() throws java.rmi.RemoteException
{
	try {
		ref.invoke(this, $method_setMonitorOn_8, null,
				-3748333254922523310L);
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

public void setProperties(java.util.Properties props)
		throws com.sap.util.monitor.jarm.MonitorException, java.rmi.RemoteException
{
	try {
		// The Properties object is sent to the server, where it is handed on to
		// ConfMonitor.setProperties.
		ref.invoke(this, $method_setProperties_9,
				new java.lang.Object[] {
				props }, 6346932169285354983L);
	} catch (RuntimeException e) {
		throw e;
	} catch (java.rmi.RemoteException e) {
		throw e;
	} catch (com.sap.util.monitor.jarm.MonitorException e) {
		// setProperties declares MonitorException, so it is rethrown as-is. This clause must stay
		// before the general Exception clause, or the exception would be wrapped in
		// UnexpectedException.
		throw e;
	} catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception",
				e);
	}
}

}
