// Stand-in for the asset-management server's set of invoice lines (INVOICELINE).
package psdi.app.invoice;

import psdi.mbo.MboSetRemote;

public interface InvoiceLineSetRemote extends MboSetRemote {
}
