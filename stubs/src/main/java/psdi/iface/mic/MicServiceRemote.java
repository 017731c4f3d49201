// Stand-in for the asset-management server's interface service.
package psdi.iface.mic;

public interface MicServiceRemote {
}
