// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.io.Serializable;
import java.util.List;

/** boolean, Int(lower..upper) or an enum of values; optionally an array with the given dimensions. */
public class TypeDef implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean isBoolean;
	private boolean isInteger;
	private int lower, upper;
	private List<String> values;
	private List<Integer> dimensions;

	public TypeDef() {
	}

	public void setBoolean(boolean b) {
		this.isBoolean = b;
	}

	/** enum type (with setBoolean(false)) */
	public void setValues(List<String> values) {
		this.values = values;
	}

	/** Int(lower..upper); used by the parser */
	public void setInteger(int lower, int upper) {
		this.isInteger = true;
		this.lower = lower;
		this.upper = upper;
	}

	/** array dimensions [n][m]...; used by the parser */
	public void setDimensions(List<Integer> dimensions) {
		this.dimensions = dimensions;
	}

	public boolean isBoolean() {
		return isBoolean;
	}

	public boolean isInteger() {
		return isInteger;
	}

	public int getLower() {
		return lower;
	}

	public int getUpper() {
		return upper;
	}

	/** the enum values (null for boolean and Int types) */
	public List<String> getValues() {
		return values;
	}

	public boolean isArray() {
		return dimensions != null && !dimensions.isEmpty();
	}

	public List<Integer> getDimensions() {
		return dimensions;
	}
}
