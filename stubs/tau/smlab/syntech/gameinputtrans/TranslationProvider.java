// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinputtrans;

import java.util.List;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinputtrans.translator.Translator;

public class TranslationProvider {

	/** Runs the translators on gi in order. */
	public static void translate(GameInput gi, List<Translator> translators) {
		for (Translator t : translators) {
			t.translate(gi);
		}
	}
}
