// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.games.gr1;

import net.sf.javabdd.BDD;

/** What a solved GR(1) game keeps: its winning region (owned by the caller once the game is freed). */
public class GR1Memory {
	private final BDD win;

	public GR1Memory(BDD win) {
		this.win = win;
	}

	public BDD getWin() {
		return win;
	}
}
