// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.spec;

import java.util.Map;

import tau.smlab.syntech.gameinput.model.Variable;

/** Never produced by the parsed subset. */
public class DefineReference implements Spec {
	private static final long serialVersionUID = 1L;

	public Map<Spec, Variable> getIndexVars() {
		return null;
	}
}
