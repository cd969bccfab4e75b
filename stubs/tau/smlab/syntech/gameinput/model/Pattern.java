// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.io.Serializable;
import java.util.List;

import tau.smlab.syntech.gameinput.spec.Spec;

/**
 * A pattern definition: its parameters and local variables are Variables that the
 * body's VariableReferences point to; the ini/alw/alwEv statements are kept in order.
 */
public class Pattern implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<Variable> params;
	private final List<Variable> vars;
	private final List<Spec> ini, alw, alwEv;

	public Pattern(String name, List<Variable> params, List<Variable> vars, List<Spec> ini, List<Spec> alw, List<Spec> alwEv) {
		this.name = name;
		this.params = params;
		this.vars = vars;
		this.ini = ini;
		this.alw = alw;
		this.alwEv = alwEv;
	}

	public String getPatternName() {
		return name;
	}

	public List<Variable> getParams() {
		return params;
	}

	public List<Variable> getVars() {
		return vars;
	}

	public List<Spec> getIni() {
		return ini;
	}

	public List<Spec> getAlw() {
		return alw;
	}

	public List<Spec> getAlwEv() {
		return alwEv;
	}
}
