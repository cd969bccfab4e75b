// Stand-in for the Spectra tools' Env (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.jtlv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDDomain;
import net.sf.javabdd.BDDFactory;
import net.sf.javabdd.BDDPairing;
import net.sf.javabdd.BDDVarSet;
import net.sf.javabdd.CUDDFactory;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;

/** The BDD environment: the current factory and the game variables (fields) declared in it. */
public final class Env {
	private static CUDDFactory factory = new CUDDFactory();
	private static final Map<String, ModuleBDDField> fields = new LinkedHashMap<>();

	private Env() {
	}

	/** A fresh factory without variables or fields. */
	public static void resetEnv() {
		factory = new CUDDFactory();
		fields.clear();
	}

	public static BDDFactory getFactory() {
		return factory;
	}

	public static BDD TRUE() {
		return factory.one();
	}

	public static BDD FALSE() {
		return factory.zero();
	}

	public static void enableReorder() {
		factory.enableReorder();
	}

	public static void disableReorder() {
		factory.disableReorder();
	}

	/** Creates the variable: domain {@code name} and right after it domain {@code name'}, value i = code i. */
	public static ModuleBDDField newVar(String name, List<String> valueNames) {
		if (fields.containsKey(name) || name.endsWith("'"))
			throw new IllegalArgumentException("variable " + name + " already exists or has a bad name");
		if (valueNames.isEmpty())
			throw new IllegalArgumentException("variable " + name + " has no values");
		BDDDomain d = factory.extDomain(valueNames.size());
		d.setName(name);
		BDDDomain p = factory.extDomain(valueNames.size());
		p.setName(name + "'");
		ModuleBDDField f = new ModuleBDDField(name, d, p, valueNames);
		fields.put(name, f);
		return f;
	}

	/** The field of that name; a name ending in ' gives the primed twin; null if unknown. */
	public static ModuleBDDField getVar(String name) {
		boolean primed = name.endsWith("'");
		ModuleBDDField f = fields.get(primed ? name.substring(0, name.length() - 1) : name);
		return f == null ? null : primed ? f.prime() : f;
	}

	public static List<String> getValueNames(String name) {
		return field(name).getValueNames();
	}

	public static BDD getBDDValue(String name, String value) {
		return field(name).getValueBDD(value);
	}

	public static BDD prime(BDD b) {
		return b.replace(pairing(true));
	}

	public static BDD unprime(BDD b) {
		return b.replace(pairing(false));
	}

	public static BDDVarSet globalPrimeVars() {
		BDDVarSet s = factory.emptySet();
		for (ModuleBDDField f : fields.values())
			s.unionWith(f.prime().support());
		return s;
	}

	public static BDDVarSet globalUnprimeVars() {
		BDDVarSet s = factory.emptySet();
		for (ModuleBDDField f : fields.values())
			s.unionWith(f.support());
		return s;
	}

	/** The BDD as a disjunction of cubes over field values, e.g. {@code x=1 & b=true | x in {2, 3}}. */
	public static String toNiceString(BDD b) {
		if (b.isZero())
			return "FALSE";
		if (b.isOne())
			return "TRUE";
		Map<Integer, ModuleBDDField> byVar = new HashMap<>();
		for (ModuleBDDField f : fields.values())
			for (ModuleBDDField g : List.of(f, f.prime()))
				for (int v : g.getDomain().vars())
					byVar.put(v, g);
		List<String> cubes = new ArrayList<>();
		paths(b, new LinkedHashMap<>(), byVar, cubes);
		return String.join(" | ", cubes);
	}

	public static String getFactoryName() {
		return "CUDDFactory";
	}

	public static String getBDDPackageInfo() {
		return "pure-Java stand-in for JavaBDD/CUDD 3.0";
	}

	private static ModuleBDDField field(String name) {
		ModuleBDDField f = getVar(name);
		if (f == null)
			throw new IllegalArgumentException("unknown variable " + name);
		return f;
	}

	private static BDDPairing pairing(boolean toPrime) {
		BDDPairing p = factory.makePair();
		for (ModuleBDDField f : fields.values())
			if (toPrime)
				p.set(f.getDomain(), f.getOtherDomain());
			else
				p.set(f.getOtherDomain(), f.getDomain());
		return p;
	}

	private static void paths(BDD b, LinkedHashMap<Integer, Boolean> lits, Map<Integer, ModuleBDDField> byVar, List<String> out) {
		if (b.isZero())
			return;
		if (b.isOne()) {
			out.add(cube(lits, byVar));
			return;
		}
		int v = b.var();
		for (boolean val : new boolean[] { false, true }) {
			BDD child = val ? b.high() : b.low();
			lits.put(v, val);
			paths(child, lits, byVar, out);
			lits.remove(v);
			child.free();
		}
	}

	private static String cube(Map<Integer, Boolean> lits, Map<Integer, ModuleBDDField> byVar) {
		List<String> parts = new ArrayList<>();
		Map<ModuleBDDField, Boolean> done = new HashMap<>();
		for (int v : lits.keySet()) {
			ModuleBDDField f = byVar.get(v);
			if (f == null) {
				parts.add("v" + v + "=" + (lits.get(v) ? 1 : 0));
				continue;
			}
			if (done.put(f, true) != null)
				continue;
			int[] vars = f.getDomain().vars();
			List<String> names = f.getValueNames(), match = new ArrayList<>();
			for (int value = 0; value < names.size(); value++) {
				boolean ok = true;
				for (int i = 0; i < vars.length; i++) {
					Boolean bit = lits.get(vars[i]);
					if (bit != null && bit != (((value >> i) & 1) == 1))
						ok = false;
				}
				if (ok)
					match.add(names.get(value));
			}
			if (match.size() == 1)
				parts.add(f.getName() + "=" + match.get(0));
			else if (match.size() < names.size())
				parts.add(f.getName() + " in {" + String.join(", ", match) + "}");
		}
		return parts.isEmpty() ? "TRUE" : String.join(" & ", parts);
	}
}
