/*
 * One automaton state of a pattern, holding its name and whether it is accepting.
 */
package tau.smlab.syntech.royrun.patterns;

class State {
	private final String name;
	private final boolean accepting;

	public State(String name, boolean accepting) {
		this.name = name;
		this.accepting = accepting;
	}

	public String getName() {
		return name;
	}

	public boolean isAccepting() {
		return accepting;
	}

	@Override
	public String toString() {
		// Returning the bare name lets the reduced pattern text print "state=" followed by the
		// state directly.
		return name;
	}
}
