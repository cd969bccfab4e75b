// Stand-in for the Spectra tools' BDDPackage (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.jtlv;

/** The BDD package choice; the stand-in has one package, a pure-Java replacement of CUDD. */
public enum BDDPackage {
	CUDD;

	public enum BBDPackageVersion {
		CUDD_3_0
	}

	private static BDDPackage currPackage = CUDD;
	private static BBDPackageVersion currVersion = BBDPackageVersion.CUDD_3_0;

	public static void setCurrPackage(BDDPackage p, BBDPackageVersion v) {
		currPackage = p;
		currVersion = v;
	}
}
