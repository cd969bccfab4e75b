// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.io.Serializable;

import tau.smlab.syntech.gameinput.spec.Spec;

public class Constraint implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Kind { INI, SAFETY, JUSTICE, STATE_INV }

	private Kind kind;
	private final Spec spec;
	private String name;
	private final int traceId;

	/** name: the label, null for an unlabeled user constraint; traceId: the source line */
	public Constraint(Kind kind, Spec spec, String name, int traceId) {
		this.kind = kind;
		this.spec = spec;
		this.name = name;
		this.traceId = traceId;
	}

	public Kind getKind() {
		return kind;
	}

	public void setKind(Kind kind) {
		this.kind = kind;
	}

	public Spec getSpec() {
		return spec;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getTraceId() {
		return traceId;
	}

	public boolean isJustice() {
		return kind == Kind.JUSTICE;
	}
}
