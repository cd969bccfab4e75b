// Stand-in for the JavaBDD/CUDD BDD package (host library): small pure-Java replacement written from this project's callers.
package net.sf.javabdd;

import java.math.BigInteger;

/** A finite domain 0..size-1 encoded in binary over its variables (vars()[0] is the least significant bit). */
public class BDDDomain {
	private final BDDFactory factory;
	private final int[] vars;
	private final BigInteger size;
	private String name;

	BDDDomain(BDDFactory factory, int index, int[] vars, BigInteger size) {
		this.factory = factory;
		this.vars = vars;
		this.size = size;
		this.name = Integer.toString(index);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int[] vars() {
		return vars.clone();
	}

	public BigInteger size() {
		return size;
	}

	/** The BDD of this domain having the given value. */
	public BDD ithVar(long value) {
		if (value < 0 || BigInteger.valueOf(value).compareTo(size) >= 0)
			throw new IllegalArgumentException("value " + value + " out of domain " + name + " of size " + size);
		int r = 1;
		for (int i = 0; i < vars.length; i++)
			r = factory.opAnd(r, factory.opVar(vars[i], ((value >>> i) & 1) == 1));
		return factory.handle(r);
	}

	/** The BDD of the valid values 0..size-1. */
	public BDD domain() {
		BigInteger max = size.subtract(BigInteger.ONE);
		int r = 1; // value of bits 0..i is <= max on bits 0..i
		for (int i = 0; i < vars.length; i++) {
			int notX = factory.opVar(vars[i], false);
			r = max.testBit(i) ? factory.opOr(notX, r) : factory.opAnd(notX, r);
		}
		return factory.handle(r);
	}

	public BDDVarSet set() {
		return new BDDVarSet(factory, vars);
	}

	@Override
	public String toString() {
		return name;
	}
}
