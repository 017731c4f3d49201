// Stand-in for the SAP Java connector's repository interface: function interfaces and structures by name.
package com.sap.mw.jco;

public interface IRepository {

	IFunctionTemplate getFunctionTemplate(String name);

	void addFunctionInterfaceToCache(JCO.MetaData function);

	void addStructureDefinitionToCache(JCO.MetaData structure);
}
