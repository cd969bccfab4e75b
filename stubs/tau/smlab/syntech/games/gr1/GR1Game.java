// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.games.gr1;

public interface GR1Game {

	boolean checkRealizability();

	GR1Memory getMem();

	void free();
}
