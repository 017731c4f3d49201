// Stand-in for the asset-management server's invoice object (INVOICE row).
package psdi.app.invoice;

import psdi.mbo.Mbo;

public class Invoice extends Mbo implements InvoiceRemote {
}
