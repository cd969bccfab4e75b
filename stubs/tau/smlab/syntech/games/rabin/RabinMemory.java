// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.games.rabin;

import net.sf.javabdd.BDD;

/** What a solved Rabin game keeps: the environment's winning region. */
public class RabinMemory {
	private final BDD win;

	public RabinMemory(BDD win) {
		this.win = win;
	}

	public BDD getWin() {
		return win;
	}
}
