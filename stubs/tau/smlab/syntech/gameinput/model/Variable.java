// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.io.Serializable;

public class Variable implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final TypeDef type;

	public Variable(String name, TypeDef type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public TypeDef getType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}
}
