// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinputtrans.translator;

import java.util.ArrayList;
import java.util.List;

public class DefaultTranslators {

	public static List<Translator> getDefaultTranslators() {
		// Only these two translators run in this stub, while the Spectra default list holds many
		// more.
		List<Translator> out = new ArrayList<>();
		out.add(new PatternConstraintTranslator());
		out.add(new StateInvTranslator());
		return out;
	}
}
