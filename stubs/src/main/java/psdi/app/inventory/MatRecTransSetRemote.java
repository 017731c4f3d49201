// Stand-in for the asset-management server's set of material receipts (MATRECTRANS).
package psdi.app.inventory;

import psdi.mbo.MboSetRemote;

public interface MatRecTransSetRemote extends MboSetRemote {
}
