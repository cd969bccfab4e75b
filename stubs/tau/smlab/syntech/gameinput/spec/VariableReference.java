// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.spec;

import java.util.Map;

import tau.smlab.syntech.gameinput.model.Variable;

public class VariableReference implements Spec {
	private static final long serialVersionUID = 1L;

	private final Variable variable;
	private String referenceName;

	public VariableReference(Variable v) {
		this(v, v.getName());
	}

	public VariableReference(Variable v, String refName) {
		this.variable = v;
		this.referenceName = refName;
	}

	public Variable getVariable() {
		return variable;
	}

	/** "x", "x'" (next state), "a[2]", "a[2][0]'" */
	public String getReferenceName() {
		return referenceName;
	}

	public void setReferenceName(String name) {
		this.referenceName = name;
	}

	/** Only constant indices in the subset: always null. */
	public Map<Spec, Variable> getIndexVars() {
		return null;
	}

	@Override
	public String toString() {
		return referenceName;
	}
}
