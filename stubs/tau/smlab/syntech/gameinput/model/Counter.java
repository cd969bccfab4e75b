// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.io.Serializable;

/** Never produced by the parsed subset. */
public class Counter implements Serializable {
	private static final long serialVersionUID = 1L;

	public int i;
}
