// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.sfa;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A deterministic symbolic automaton given by its initial state. */
public class SFA {
	private final SFAState ini;
	private final boolean needsJustice;

	public SFA(SFAState ini, boolean needsJustice) {
		this.ini = ini;
		this.needsJustice = needsJustice;
	}

	public SFAState getIni() {
		return ini;
	}

	/** whether an obligation can stay pending forever (the automaton then has a justice) */
	public boolean needsJustice() {
		return needsJustice;
	}

	/** the accepting states reachable from the initial state through accepting states, breadth first */
	public List<SFAState> acceptingStates() {
		Set<SFAState> seen = new LinkedHashSet<>();
		List<SFAState> queue = new ArrayList<>();
		if (ini.isAccepting()) {
			seen.add(ini);
			queue.add(ini);
		}
		for (int i = 0; i < queue.size(); i++) {
			for (SFAState s : queue.get(i).getSuccessors()) {
				if (s.isAccepting() && seen.add(s)) {
					queue.add(s);
				}
			}
		}
		return queue;
	}
}
