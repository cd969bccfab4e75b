// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.spec;

public class PrimitiveValue implements Spec {
	private static final long serialVersionUID = 1L;

	private final String value;

	public PrimitiveValue(String v) {
		this.value = v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") ? v.toLowerCase() : v;
	}

	public PrimitiveValue(int v) {
		this.value = String.valueOf(v);
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PrimitiveValue && ((PrimitiveValue) o).value.equalsIgnoreCase(value);
	}

	@Override
	public int hashCode() {
		return value.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return "<PrimitiveValue: " + value + ">";
	}
}
