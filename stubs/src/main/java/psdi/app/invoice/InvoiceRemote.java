// Stand-in for the asset-management server's invoice (INVOICE row).
package psdi.app.invoice;

import psdi.mbo.MboRemote;

public interface InvoiceRemote extends MboRemote {
}
