// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.sfa;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.sf.javabdd.BDD;

/**
 * A state of a deterministic symbolic automaton: its outgoing transitions, each guarded by a
 * predicate over the current-state variables. For a trigger automaton a state is accepting unless
 * it is the dead state (an obligation can no longer be met); `justice` marks the states where no
 * watched obligation is pending.
 */
public class SFAState {
	private final Map<SFAState, BDD> trans = new LinkedHashMap<>();
	private final boolean accepting;
	private final boolean justice;

	public SFAState(boolean accepting, boolean justice) {
		this.accepting = accepting;
		this.justice = justice;
	}

	/** adds `guard` (copied) to the transition to `to` */
	public void addTrans(BDD guard, SFAState to) {
		BDD old = trans.get(to);
		trans.put(to, old == null ? guard.id() : old.orWith(guard.id()));
	}

	public Map<SFAState, BDD> getTrans() {
		return trans;
	}

	public Set<? extends SFAState> getSuccessors() {
		return new LinkedHashSet<>(trans.keySet());
	}

	public boolean isAccepting() {
		return accepting;
	}

	public boolean isJustice() {
		return justice;
	}

	public void removeTrans(SFAState to) {
		BDD g = trans.remove(to);
		if (g != null) {
			g.free();
		}
	}
}
