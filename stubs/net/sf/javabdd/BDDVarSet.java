// Stand-in for the JavaBDD/CUDD BDD package (host library): small pure-Java replacement written from this project's callers.
package net.sf.javabdd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A set of variables (by index). */
public class BDDVarSet {
	private final BDDFactory factory;
	private int[] vars;

	BDDVarSet(BDDFactory factory, int[] vars) {
		this.factory = factory;
		this.vars = Arrays.stream(vars).distinct().sorted().toArray();
	}

	/** The variable indices, ascending. */
	public int[] toArray() {
		return vars.clone();
	}

	/** The domains all of whose variables are in this set. */
	public BDDDomain[] getDomains() {
		List<BDDDomain> r = new ArrayList<>();
		for (BDDDomain d : factory.domainList())
			if (Arrays.stream(d.vars()).allMatch(v -> Arrays.binarySearch(vars, v) >= 0))
				r.add(d);
		return r.toArray(new BDDDomain[0]);
	}

	public BDDVarSet unionWith(BDDVarSet other) {
		int[] all = Arrays.copyOf(vars, vars.length + other.vars.length);
		System.arraycopy(other.vars, 0, all, vars.length, other.vars.length);
		vars = Arrays.stream(all).distinct().sorted().toArray();
		return this;
	}

	public void free() {
	}

	public BDDVarSet id() {
		return new BDDVarSet(factory, vars);
	}

	@Override
	public String toString() {
		return Arrays.toString(vars);
	}
}
