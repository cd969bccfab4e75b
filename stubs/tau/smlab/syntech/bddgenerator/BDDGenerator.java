// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.bddgenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDDomain;

import tau.smlab.syntech.bddgenerator.sfa.SFAGeneratorFactory;
import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.Player;
import tau.smlab.syntech.gameinput.model.TriggerConstraint;
import tau.smlab.syntech.gameinput.model.TypeDef;
import tau.smlab.syntech.gameinput.model.Variable;
import tau.smlab.syntech.gameinput.spec.Operator;
import tau.smlab.syntech.gameinput.spec.PrimitiveValue;
import tau.smlab.syntech.gameinput.spec.Spec;
import tau.smlab.syntech.gameinput.spec.SpecExp;
import tau.smlab.syntech.gameinput.spec.VariableReference;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.gamemodel.PlayerModule.TransFuncType;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.sfa.SFA;
import tau.smlab.syntech.sfa.SFAState;

/**
 * Builds the BDD game model of a game input. generateGameModel builds the whole model in file
 * order; the public static building blocks below are also used by the project's own generator.
 */
public class BDDGenerator {

	public enum TraceInfo {
		ALL, NONE
	}

	/**
	 * The whole model: fields (env, sys, aux, then one automaton field per trigger), the domain
	 * range constraints, every constraint in file order (a player's trigger constraints after its
	 * own), and the transition function form.
	 */
	public static GameModel generateGameModel(GameInput gi, TraceInfo ti, boolean groupVars, TransFuncType t, boolean b,
			SFAGeneratorFactory.TriggerSFAGeneratorType tt, SFAGeneratorFactory.RegExpSFAGeneratorType rt) {
		GameModel m = createFields(gi);
		List<Object[]> envTrig = triggerConstraints(m, m.getEnv(), gi.getEnv());
		List<Object[]> sysTrig = triggerConstraints(m, m.getSys(), gi.getSys());
		addRanges(m);
		addConstraints(m, true, gi.getEnv().getConstraints());
		addTriggerConstraints(m, true, envTrig);
		addConstraints(m, false, gi.getSys().getConstraints());
		addTriggerConstraints(m, false, sysTrig);
		addConstraints(m, false, gi.getAux().getConstraints());
		setTransFunc(m, t);
		return m;
	}

	private static void addConstraints(GameModel m, boolean env, List<Constraint> cons) {
		for (Constraint c : cons) {
			if (c.getSpec() == null) {
				continue; // automaton constraints of a trigger are made from the trigger itself
			}
			BDD bdd = specToBDD(c.getSpec());
			addToModule(m, env, c.getKind(), bdd, constraintName(c), c.getTraceId());
			bdd.free();
		}
	}

	/** per trigger of the player: {kind, name, bdd, traceId} of its ini, trans and justice */
	private static List<Object[]> triggerConstraints(GameModel m, PlayerModule p, Player player) {
		List<Object[]> res = new ArrayList<>();
		for (TriggerConstraint trig : player.getTriggers()) {
			SFA sfa = SFAGeneratorFactory.triggerSFA(trig);
			ModuleBDDField f = newTriggerField(p, trig.getName(), sfa);
			BDD[] bdds = triggerBDDs(sfa, f);
			String[] suffix = { ".ini", ".trans", ".just" };
			Constraint.Kind[] kinds = { Constraint.Kind.INI, Constraint.Kind.SAFETY, Constraint.Kind.JUSTICE };
			for (int i = 0; i < 3; i++) {
				if (bdds[i] != null) {
					res.add(new Object[] { kinds[i], trig.getName() + suffix[i], bdds[i], trig.getTraceId() });
				}
			}
		}
		return res;
	}

	private static void addTriggerConstraints(GameModel m, boolean env, List<Object[]> cons) {
		for (Object[] c : cons) {
			addToModule(m, env, (Constraint.Kind) c[0], (BDD) c[2], (String) c[1], (Integer) c[3]);
			((BDD) c[2]).free();
		}
	}

	/**
	 * New model with the fields of the input's variables, created in declaration order: env, sys
	 * (non-aux fields of their modules), then aux (aux fields of the sys module); an array gets
	 * one field per cell, "a[0][1]", in row-major order.
	 */
	public static GameModel createFields(GameInput gi) {
		GameModel m = new GameModel(new PlayerModule("env"), new PlayerModule("sys"));
		createFields(m.getEnv(), gi.getEnv(), false);
		createFields(m.getSys(), gi.getSys(), false);
		createFields(m.getSys(), gi.getAux(), true);
		return m;
	}

	private static void createFields(PlayerModule p, Player player, boolean aux) {
		for (Variable v : player.getVars()) {
			TypeDef type = v.getType();
			List<String> values = new ArrayList<>();
			if (type.isBoolean()) {
				values.addAll(List.of("false", "true"));
			} else if (type.isInteger()) {
				for (int i = type.getLower(); i <= type.getUpper(); i++) {
					values.add(String.valueOf(i));
				}
			} else {
				values.addAll(type.getValues());
			}
			List<String> names = new ArrayList<>(List.of(v.getName()));
			if (type.isArray()) {
				for (int dim : type.getDimensions()) {
					List<String> longer = new ArrayList<>();
					for (String n : names) {
						for (int i = 0; i < dim; i++) {
							longer.add(n + "[" + i + "]");
						}
					}
					names = longer;
				}
			}
			for (String n : names) {
				p.addField(Env.newVar(n, new ArrayList<>(values)), aux);
			}
		}
	}

	/** the trigger automaton's field "<name>.VAR" (values S0.., S0 initial) as an aux field of p */
	public static ModuleBDDField newTriggerField(PlayerModule p, String name, SFA sfa) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < sfa.acceptingStates().size(); i++) {
			values.add("S" + i);
		}
		ModuleBDDField f = Env.newVar(name + ".VAR", values);
		p.addField(f, true);
		return f;
	}

	/**
	 * Initial, transition and justice (null when no obligation can stay pending) constraints of a
	 * trigger automaton over its field f: the field starts at S0 and moves on the letter of the
	 * current state (the guards read the current-state variables), never into the dead state; the
	 * justice holds in the states without watched pending obligations.
	 */
	public static BDD[] triggerBDDs(SFA sfa, ModuleBDDField f) {
		List<SFAState> states = sfa.acceptingStates();
		Map<SFAState, Integer> index = new IdentityHashMap<>();
		states.forEach(s -> index.put(s, index.size()));
		BDDDomain d = f.getDomain(), dp = f.getOtherDomain();
		BDD ini = d.ithVar(0);
		BDD trans = Env.FALSE();
		BDD just = Env.FALSE();
		for (int i = 0; i < states.size(); i++) {
			SFAState s = states.get(i);
			BDD moves = Env.FALSE();
			for (Map.Entry<SFAState, BDD> e : s.getTrans().entrySet()) {
				Integer j = index.get(e.getKey());
				if (j != null) {
					moves.orWith(dp.ithVar(j).andWith(e.getValue().id()));
				}
			}
			trans.orWith(d.ithVar(i).andWith(moves));
			if (s.isJustice()) {
				just.orWith(d.ithVar(i));
			}
		}
		if (!sfa.needsJustice()) {
			just.free();
			just = null;
		}
		return new BDD[] { ini, trans, just };
	}

	/** the domains (unprimed or primed) of the model's fields, other than own's, that b reads */
	public static List<BDDDomain> readDomains(GameModel m, BDD b, ModuleBDDField own) {
		int[] sup = b.support().toArray();
		Arrays.sort(sup);
		List<BDDDomain> res = new ArrayList<>();
		List<ModuleBDDField> fields = new ArrayList<>(m.getEnv().getAllFields());
		fields.addAll(m.getSys().getAllFields());
		for (ModuleBDDField f : fields) {
			if (f == own) {
				continue;
			}
			for (BDDDomain d : List.of(f.getDomain(), f.getOtherDomain())) {
				if (Arrays.stream(d.vars()).anyMatch(v -> Arrays.binarySearch(sup, v) >= 0)) {
					res.add(d);
				}
			}
		}
		return res;
	}

	/** each module's initial gets its fields' valid codes, its trans those of the primed fields */
	public static void addRanges(GameModel m) {
		for (PlayerModule p : List.of(m.getEnv(), m.getSys())) {
			BDD ini = Env.TRUE();
			BDD trans = Env.TRUE();
			for (ModuleBDDField f : p.getAllFields()) {
				ini.andWith(f.getDomain().domain());
				trans.andWith(f.getOtherDomain().domain());
			}
			p.addInitial(ini);
			p.conjunctTrans(trans);
			ini.free();
			trans.free();
		}
	}

	/**
	 * Adds a constraint's BDD (copied) to the env or sys module by kind: INI to initial, SAFETY to
	 * trans, JUSTICE as a justice; with its name and a BehaviorInfo.
	 */
	public static void addToModule(GameModel m, boolean env, Constraint.Kind kind, BDD bdd, String name, int traceId) {
		PlayerModule p = env ? m.getEnv() : m.getSys();
		List<BehaviorInfo> infos = env ? m.getEnvBehaviorInfo() : m.getSysBehaviorInfo();
		switch (kind) {
		case INI:
			p.addInitial(bdd);
			p.iniNames.add(name);
			infos.add(new BehaviorInfo(bdd.id(), null, null, traceId));
			break;
		case JUSTICE:
			p.addJustice(bdd, traceId);
			p.justNames.add(name);
			infos.add(new BehaviorInfo(null, null, bdd.id(), traceId));
			break;
		default:
			p.conjunctTrans(bdd);
			p.transNames.add(name);
			infos.add(new BehaviorInfo(null, bdd.id(), null, traceId));
		}
	}

	public static String constraintName(Constraint c) {
		if (c.getName() != null) {
			return c.getName();
		}
		return c.getSpec() == null ? String.valueOf(c.getTraceId()) : c.getSpec().toString();
	}

	/** sets the transition function form of both modules */
	public static void setTransFunc(GameModel m, TransFuncType t) {
		m.getEnv().setTransFuncType(t);
		m.getSys().setTransFuncType(t);
	}

	// ---------------------------------------------------------------- specs to BDDs

	/** the BDD of a boolean spec; a reference "x'" reads the primed field */
	public static BDD specToBDD(Spec s) {
		if (s instanceof PrimitiveValue) {
			String v = ((PrimitiveValue) s).getValue();
			if (v.equalsIgnoreCase("true")) {
				return Env.TRUE();
			}
			if (v.equalsIgnoreCase("false")) {
				return Env.FALSE();
			}
			throw new IllegalArgumentException("not a boolean value: " + v);
		}
		if (s instanceof VariableReference) {
			return valueBDD(field((VariableReference) s), "true");
		}
		if (!(s instanceof SpecExp)) {
			throw new IllegalArgumentException("unsupported spec: " + s);
		}
		SpecExp e = (SpecExp) s;
		Spec[] ch = e.getChildren();
		Operator op = e.getOperator();
		switch (op) {
		case NOT: {
			BDD a = specToBDD(ch[0]);
			BDD r = a.not();
			a.free();
			return r;
		}
		case PRIME: {
			BDD a = specToBDD(ch[0]);
			BDD r = Env.prime(a);
			a.free();
			return r;
		}
		case AND:
		case OR:
		case XOR:
		case IMPLIES:
		case IFF: {
			BDD a = specToBDD(ch[0]);
			BDD b = specToBDD(ch[1]);
			switch (op) {
			case AND:
				return a.andWith(b);
			case OR:
				return a.orWith(b);
			case XOR:
				return a.xorWith(b);
			case IMPLIES:
				return a.impWith(b);
			default:
				return a.biimpWith(b);
			}
		}
		case EQUALS:
		case NOT_EQUALS: {
			BDD r;
			if (isAtom(ch[0]) && isAtom(ch[1])) {
				r = compare(ch[0], ch[1], op);
			} else {
				BDD a = specToBDD(ch[0]);
				r = a.biimpWith(specToBDD(ch[1]));
			}
			if (op == Operator.NOT_EQUALS) {
				BDD n = r.not();
				r.free();
				r = n;
			}
			return r;
		}
		default:
			return compare(ch[0], ch[1], op);
		}
	}

	private static boolean isAtom(Spec s) {
		return s instanceof PrimitiveValue || s instanceof VariableReference || (s instanceof SpecExp
				&& ((SpecExp) s).getOperator() == Operator.PRIME && ((SpecExp) s).getChildren()[0] instanceof VariableReference);
	}

	/** the field of a reference, primed if the reference is */
	private static ModuleBDDField field(VariableReference r) {
		return Env.getVar(r.getReferenceName());
	}

	/** an atom as a field (null for a constant) */
	private static ModuleBDDField atomField(Spec s) {
		if (s instanceof VariableReference) {
			return field((VariableReference) s);
		}
		if (s instanceof SpecExp) {
			return field((VariableReference) ((SpecExp) s).getChildren()[0]).prime();
		}
		return null;
	}

	/** the field has the value (matched exactly, else ignoring case); FALSE if it has no such value */
	private static BDD valueBDD(ModuleBDDField f, String value) {
		List<String> names = f.getValueNames();
		int i = names.indexOf(value);
		if (i < 0) {
			for (int k = 0; k < names.size(); k++) {
				if (names.get(k).equalsIgnoreCase(value)) {
					i = k;
				}
			}
		}
		return i < 0 ? Env.FALSE() : f.getDomain().ithVar(i);
	}

	/** a = b (EQUALS, NOT_EQUALS: equality) or an integer comparison of two atoms */
	private static BDD compare(Spec a, Spec b, Operator op) {
		ModuleBDDField fa = atomField(a), fb = atomField(b);
		List<String> va = fa == null ? List.of(((PrimitiveValue) a).getValue()) : fa.getValueNames();
		List<String> vb = fb == null ? List.of(((PrimitiveValue) b).getValue()) : fb.getValueNames();
		BDD res = Env.FALSE();
		for (int i = 0; i < va.size(); i++) {
			for (int j = 0; j < vb.size(); j++) {
				if (holds(va.get(i), vb.get(j), op)) {
					BDD x = fa == null ? Env.TRUE() : fa.getDomain().ithVar(i);
					BDD y = fb == null ? Env.TRUE() : fb.getDomain().ithVar(j);
					res.orWith(x.andWith(y));
				}
			}
		}
		return res;
	}

	private static boolean holds(String x, String y, Operator op) {
		switch (op) {
		case EQUALS:
		case NOT_EQUALS:
			return x.equalsIgnoreCase(y);
		default:
			int c = Integer.compare(Integer.parseInt(x), Integer.parseInt(y));
			switch (op) {
			case LT:
				return c < 0;
			case LEQ:
				return c <= 0;
			case GT:
				return c > 0;
			case GEQ:
				return c >= 0;
			default:
				throw new IllegalArgumentException("unsupported operator: " + op);
			}
		}
	}
}
