// Stand-in for the JavaBDD/CUDD BDD package (host library): small pure-Java replacement written from this project's callers.
package net.sf.javabdd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A handle to a BDD node of its factory; the node keeps its function when the factory reorders. */
public class BDD {
	private final BDDFactory factory;
	int root;

	BDD(BDDFactory factory, int root) {
		this.factory = factory;
		this.root = root;
		factory.register(this);
	}

	int checkRoot() {
		if (root < 0)
			throw new IllegalStateException("BDD already freed");
		return root;
	}

	private int other(BDD b) {
		if (b.factory != factory)
			throw new IllegalArgumentException("BDDs of different factories");
		return b.checkRoot();
	}

	private BDD with(int r, BDD arg) {
		root = r;
		if (arg != this)
			arg.free();
		factory.checkpoint();
		return this;
	}

	public BDDFactory getFactory() {
		return factory;
	}

	public BDD and(BDD b) {
		return factory.handle(factory.opAnd(checkRoot(), other(b)));
	}

	public BDD or(BDD b) {
		return factory.handle(factory.opOr(checkRoot(), other(b)));
	}

	public BDD imp(BDD b) {
		return factory.handle(factory.opImp(checkRoot(), other(b)));
	}

	public BDD andWith(BDD b) {
		return with(factory.opAnd(checkRoot(), other(b)), b);
	}

	public BDD orWith(BDD b) {
		return with(factory.opOr(checkRoot(), other(b)), b);
	}

	public BDD impWith(BDD b) {
		return with(factory.opImp(checkRoot(), other(b)), b);
	}

	public BDD biimpWith(BDD b) {
		return with(factory.opBiimp(checkRoot(), other(b)), b);
	}

	public BDD xorWith(BDD b) {
		return with(factory.opXor(checkRoot(), other(b)), b);
	}

	public BDD not() {
		return factory.handle(factory.opNot(checkRoot()));
	}

	public BDD exist(BDDVarSet vars) {
		return factory.handle(factory.opQuant(checkRoot(), vars.toArray(), true));
	}

	public BDD forAll(BDDVarSet vars) {
		return factory.handle(factory.opQuant(checkRoot(), vars.toArray(), false));
	}

	public BDD relprod(BDD b, BDDVarSet vars) {
		return factory.handle(factory.opRelprod(checkRoot(), other(b), vars.toArray()));
	}

	public BDD replace(BDDPairing pair) {
		return factory.handle(factory.opReplace(checkRoot(), pair.pairs));
	}

	/** Number of satisfying assignments over all variables of the factory. */
	public double satCount() {
		return factory.satCountExact(checkRoot()).doubleValue();
	}

	public BDDVarSet support() {
		return new BDDVarSet(factory, factory.supportVars(checkRoot()));
	}

	public boolean isZero() {
		return checkRoot() == 0;
	}

	public boolean isOne() {
		return checkRoot() == 1;
	}

	public BDD id() {
		return new BDD(factory, checkRoot());
	}

	public void free() {
		root = -1;
	}

	public boolean isFree() {
		return root < 0;
	}

	/** The variable index of the root node. */
	public int var() {
		int v = factory.nodeVar(checkRoot());
		if (v < 0)
			throw new IllegalStateException("constant BDD has no variable");
		return v;
	}

	public BDD low() {
		var();
		return new BDD(factory, factory.nodeLow(root));
	}

	public BDD high() {
		var();
		return new BDD(factory, factory.nodeHigh(root));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BDD b && b.factory == factory && b.root == root;
	}

	@Override
	public int hashCode() {
		return root;
	}

	/** The satisfying paths, e.g. {@code <0:1, 3:0><1:1>}; TRUE and FALSE for the constants. */
	@Override
	public String toString() {
		if (root < 0)
			return "(freed BDD)";
		if (root < 2)
			return root == 1 ? "TRUE" : "FALSE";
		StringBuilder sb = new StringBuilder();
		for (int[] path : factory.paths(root)) {
			// each path as its domains' values (name:value), then the remaining variables (index:bit)
			Map<Integer, Integer> bits = new TreeMap<>();
			for (int l : path)
				bits.put(l >= 0 ? l : -1 - l, l >= 0 ? 1 : 0);
			List<String> parts = new ArrayList<>();
			for (BDDDomain d : factory.getAllDomains()) {
				int[] vars = d.vars();
				if (Arrays.stream(vars).allMatch(bits::containsKey)) {
					long value = 0;
					for (int i = vars.length - 1; i >= 0; i--)
						value = value * 2 + bits.remove(vars[i]);
					parts.add(d.getName() + ":" + value);
				}
			}
			bits.forEach((v, b) -> parts.add(v + ":" + b));
			sb.append('<').append(String.join(", ", parts)).append('>');
		}
		return sb.toString();
	}
}
