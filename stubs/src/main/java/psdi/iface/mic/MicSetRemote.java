// Stand-in for the asset-management server's set that publishes an outbound message: it gives the object
// whose event published the message (null when there is none).
package psdi.iface.mic;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface MicSetRemote {

	MboRemote getEventMbo() throws MXException, RemoteException;
}
