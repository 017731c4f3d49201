// Stand-in for the asset-management server's invoice line (INVOICELINE row): whether it is an issue line.
package psdi.app.invoice;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface InvoiceLineRemote extends MboRemote {

	boolean getIssue() throws MXException, RemoteException;
}
