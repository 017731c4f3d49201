// Stand-in for the asset-management server's installer of the controls that every external system has
// (here the interface switches that the exits read, default no), added to the system's control list where
// missing; controls already there keep their values.
package psdi.iface.install;

import java.sql.Connection;
import psdi.iface.app.control.IfaceControl;
import psdi.iface.mic.MicConstants;
import psdi.util.MXException;

public class InstallDefaultControls {

	public static void init(Connection conn) {
		IfaceControl.init(conn);
	}

	public static void setExternalControls(String sysType) throws MXException {
		IfaceControl.addControl(sysType, "POIN", MicConstants.sNo, "Purchase orders come in", null, false);
		IfaceControl.addControl(sysType, "PROUT", MicConstants.sNo, "Purchase requisitions go out", null, false);
		IfaceControl.addControl(sysType, "APOUT", MicConstants.sNo, "Invoices go out", null, false);
		IfaceControl.addControl(sysType, "JEINVOICE", MicConstants.sNo, "Invoice journal entries", null, false);
	}
}
