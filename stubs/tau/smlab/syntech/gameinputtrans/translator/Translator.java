// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinputtrans.translator;

import tau.smlab.syntech.gameinput.model.GameInput;

public interface Translator {
	void translate(GameInput gi);
}
