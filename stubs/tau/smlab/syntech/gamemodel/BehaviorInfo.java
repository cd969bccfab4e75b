// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gamemodel;

import net.sf.javabdd.BDD;

/** One constraint of a player: exactly one of initial, safety, justice is set. */
public class BehaviorInfo {
	public BDD initial;
	public BDD safety;
	public BDD justice;
	public int traceId;

	public BehaviorInfo(BDD initial, BDD safety, BDD justice, int traceId) {
		this.initial = initial;
		this.safety = safety;
		this.justice = justice;
		this.traceId = traceId;
	}

	public boolean isInitial() {
		return initial != null;
	}

	public boolean isSafety() {
		return safety != null;
	}

	public boolean isJustice() {
		return justice != null;
	}
}
