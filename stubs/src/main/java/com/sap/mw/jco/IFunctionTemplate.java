// Stand-in for the SAP Java connector's function template: the interface from which a JCO.Function is made
// (in the stand-in, the function's JCO.MetaData).
package com.sap.mw.jco;

public interface IFunctionTemplate {
}
