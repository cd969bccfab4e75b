// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Player implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Variable> vars = new ArrayList<>();
	private final List<Constraint> constraints = new ArrayList<>();
	private final List<PatternConstraint> patterns = new ArrayList<>();
	private final List<TriggerConstraint> triggers = new ArrayList<>();

	public List<Variable> getVars() {
		return vars;
	}

	public void addVar(Variable v) {
		vars.add(v);
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public void addConstraint(Constraint c) {
		constraints.add(c);
	}

	public void removeConstraint(Constraint c) {
		constraints.remove(c);
	}

	public List<PatternConstraint> getPatterns() {
		return patterns;
	}

	public List<TriggerConstraint> getTriggers() {
		return triggers;
	}
}
