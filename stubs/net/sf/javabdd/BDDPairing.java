// Stand-in for the JavaBDD/CUDD BDD package (host library): small pure-Java replacement written from this project's callers.
package net.sf.javabdd;

import java.util.HashMap;
import java.util.Map;

/** A renaming of variables, used by BDD.replace. */
public class BDDPairing {
	final Map<Integer, Integer> pairs = new HashMap<>();

	BDDPairing() {
	}

	public void set(BDDDomain oldDom, BDDDomain newDom) {
		int[] o = oldDom.vars(), n = newDom.vars();
		if (o.length != n.length)
			throw new IllegalArgumentException("domains " + oldDom + " and " + newDom + " differ in size");
		for (int i = 0; i < o.length; i++)
			pairs.put(o[i], n[i]);
	}
}
