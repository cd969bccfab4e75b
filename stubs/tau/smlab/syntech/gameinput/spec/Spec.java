// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.spec;

import java.io.Serializable;

public interface Spec extends Serializable {
}
