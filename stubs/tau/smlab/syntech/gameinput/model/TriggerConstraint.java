// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinput.model;

import java.util.ArrayList;
import java.util.List;

import tau.smlab.syntech.gameinput.spec.SpecRegExp;

/** trig INIT |=> EFFECT (kind SAFETY, no spec) */
public class TriggerConstraint extends Constraint {
	private static final long serialVersionUID = 1L;

	private final SpecRegExp init;
	private final SpecRegExp effect;
	public List<String> reduced = new ArrayList<>();

	public TriggerConstraint(SpecRegExp init, SpecRegExp effect, String name, int traceId) {
		super(Kind.SAFETY, null, name, traceId);
		this.init = init;
		this.effect = effect;
	}

	public SpecRegExp getInitSpecRegExp() {
		return init;
	}

	public SpecRegExp getEffectSpecRegExp() {
		return effect;
	}
}
