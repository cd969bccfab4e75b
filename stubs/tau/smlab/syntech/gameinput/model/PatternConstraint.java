// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.util.List;

import tau.smlab.syntech.gameinput.spec.Spec;

/** A pattern instance name(arg, ...) (kind JUSTICE, no spec); i is set by the pattern translator. */
public class PatternConstraint extends Constraint {
	private static final long serialVersionUID = 1L;

	private final Pattern pattern;
	private final List<Spec> parameters;
	public int i;

	public PatternConstraint(String name, Pattern pattern, List<Spec> parameters, int traceId) {
		super(Kind.JUSTICE, null, name, traceId);
		this.pattern = pattern;
		this.parameters = parameters;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public List<Spec> getParameters() {
		return parameters;
	}
}
