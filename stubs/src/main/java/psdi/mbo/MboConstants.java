// Stand-in for the asset-management server's business-object constants: the access flag that the exits pass.
package psdi.mbo;

public interface MboConstants {

	long NOACCESSCHECK = 2L;
}
