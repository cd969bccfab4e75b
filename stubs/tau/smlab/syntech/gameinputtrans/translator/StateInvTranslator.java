// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinputtrans.translator;

import java.util.List;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.Player;

/** Turns every STATE_INV constraint back into SAFETY. */
public class StateInvTranslator implements Translator {

	@Override
	public void translate(GameInput gi) {
		for (Player p : List.of(gi.getAux(), gi.getSys(), gi.getEnv())) {
			for (Constraint c : p.getConstraints()) {
				if (c.getKind() == Constraint.Kind.STATE_INV) {
					c.setKind(Constraint.Kind.SAFETY);
				}
			}
		}
	}
}
