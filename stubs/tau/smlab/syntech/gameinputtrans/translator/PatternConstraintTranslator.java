// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.gameinputtrans.translator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.Pattern;
import tau.smlab.syntech.gameinput.model.PatternConstraint;
import tau.smlab.syntech.gameinput.model.Player;
import tau.smlab.syntech.gameinput.model.Variable;
import tau.smlab.syntech.gameinput.spec.Operator;
import tau.smlab.syntech.gameinput.spec.Spec;
import tau.smlab.syntech.gameinput.spec.SpecExp;
import tau.smlab.syntech.gameinput.spec.VariableReference;

/**
 * Instantiates the pattern instances (numbered 0, 1, ... over the aux, sys, env players):
 * instance i gets aux variables $PATTERN:i.<local> and the constraints $PATTERN:i.ini,
 * $PATTERN:i.alw (aux player) and $PATTERN:i.alwEv (the instance's player).
 */
public class PatternConstraintTranslator implements Translator {

	@Override
	public void translate(GameInput gi) {
		int i = 0;
		for (Player p : List.of(gi.getAux(), gi.getSys(), gi.getEnv())) {
			for (PatternConstraint pc : p.getPatterns()) {
				instantiate(gi, p, pc, i++);
			}
		}
	}

	private void instantiate(GameInput gi, Player player, PatternConstraint pc, int i) {
		pc.i = i;
		Pattern pattern = pc.getPattern();
		String prefix = "$PATTERN:" + i + ".";
		Map<Variable, Spec> params = new HashMap<>();
		for (int k = 0; k < pattern.getParams().size(); k++) {
			params.put(pattern.getParams().get(k), pc.getParameters().get(k));
		}
		Map<Variable, Variable> locals = new HashMap<>();
		for (Variable v : pattern.getVars()) {
			Variable nv = new Variable(prefix + v.getName(), v.getType());
			gi.getAux().addVar(nv);
			locals.put(v, nv);
		}
		add(gi.getAux(), Constraint.Kind.INI, pattern.getIni(), prefix + "ini", pc.getTraceId(), params, locals);
		add(gi.getAux(), Constraint.Kind.SAFETY, pattern.getAlw(), prefix + "alw", pc.getTraceId(), params, locals);
		add(player, Constraint.Kind.JUSTICE, pattern.getAlwEv(), prefix + "alwEv", pc.getTraceId(), params, locals);
	}

	private void add(Player p, Constraint.Kind kind, List<Spec> specs, String name, int traceId,
			Map<Variable, Spec> params, Map<Variable, Variable> locals) {
		Spec all = null;
		for (Spec s : specs) {
			Spec c = subst(s, params, locals, false);
			all = all == null ? c : new SpecExp(Operator.AND, all, c);
		}
		if (all != null) {
			p.addConstraint(new Constraint(kind, all, name, traceId));
		}
	}

	/** A fresh copy of s with parameters replaced by their arguments and locals by the new aux variables; prime: push next() in. */
	private Spec subst(Spec s, Map<Variable, Spec> params, Map<Variable, Variable> locals, boolean prime) {
		if (s instanceof VariableReference) {
			VariableReference vr = (VariableReference) s;
			boolean primed = vr.getReferenceName().endsWith("'");
			if (params.containsKey(vr.getVariable())) {
				return subst(params.get(vr.getVariable()), Map.of(), Map.of(), primed);
			}
			if (locals.containsKey(vr.getVariable())) {
				Variable nv = locals.get(vr.getVariable());
				return new VariableReference(nv, nv.getName() + (primed ? "'" : ""));
			}
			if (prime && primed) {
				throw new RuntimeException("next() of an argument that already refers to the next state: " + vr);
			}
			return new VariableReference(vr.getVariable(), vr.getReferenceName() + (prime ? "'" : ""));
		}
		if (s instanceof SpecExp) {
			SpecExp e = (SpecExp) s;
			Spec[] children = new Spec[e.getChildren().length];
			for (int k = 0; k < children.length; k++) {
				children[k] = subst(e.getChildren()[k], params, locals, prime);
			}
			return new SpecExp(e.getOperator(), children);
		}
		return s; // PrimitiveValue: immutable
	}
}
