// Stand-in for the asset-management server's invoice line object (INVOICELINE row): posting the variances
// of an approved line adds INVOICETRANS rows, written when the line's set is saved; ISSUE = Y marks an issue line.
package psdi.app.invoice;

import java.rmi.RemoteException;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class InvoiceLine extends Mbo implements InvoiceLineRemote {

	public boolean getIssue() {
		return getString("ISSUE").equals("Y");
	}

	public void createTransactionsAfterAppr(double exchangeVariance, double priceVariance) throws MXException, RemoteException {
		post("EXCHVAR", exchangeVariance);
		post("PRICEVAR", priceVariance);
	}

	private void post(String type, double cost) throws MXException, RemoteException {
		if (cost != 0) {
			MboRemote trans = getMboSet("INVOICETRANS").add();
			trans.setValue("TRANSTYPE", type);
			trans.setValue("LINECOST", cost);
		}
	}
}
