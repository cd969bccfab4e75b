// Stand-in for the JavaBDD/CUDD BDD package (host library): small pure-Java replacement written from this project's callers.
package net.sf.javabdd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A BDD factory: a node table of reduced ordered BDDs (hash-consed), an operation cache,
 * variable reordering by in-place adjacent level swaps, and a registry of live BDD handles.
 */
public abstract class BDDFactory {

	public static class ReorderMethod {
		private final String name;

		private ReorderMethod(String name) {
			this.name = name;
		}

		public String name() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static final ReorderMethod REORDER_NONE = new ReorderMethod("REORDER_NONE");
	public static final ReorderMethod REORDER_WIN2 = new ReorderMethod("REORDER_WIN2");
	public static final ReorderMethod REORDER_WIN2ITE = new ReorderMethod("REORDER_WIN2ITE");
	public static final ReorderMethod REORDER_WIN3 = new ReorderMethod("REORDER_WIN3");
	public static final ReorderMethod REORDER_WIN3ITE = new ReorderMethod("REORDER_WIN3ITE");
	public static final ReorderMethod REORDER_SIFT = new ReorderMethod("REORDER_SIFT");
	public static final ReorderMethod REORDER_SIFTITE = new ReorderMethod("REORDER_SIFTITE");
	public static final ReorderMethod REORDER_RANDOM = new ReorderMethod("REORDER_RANDOM");
	public static final ReorderMethod REORDER_SYMM_SIFT = new ReorderMethod("REORDER_SYMM_SIFT");
	public static final ReorderMethod REORDER_SYMM_SIFT_CONV = new ReorderMethod("REORDER_SYMM_SIFT_CONV");
	public static final ReorderMethod REORDER_GROUP_SIFT = new ReorderMethod("REORDER_GROUP_SIFT");
	public static final ReorderMethod REORDER_GROUP_SIFT_CONV = new ReorderMethod("REORDER_GROUP_SIFT_CONV");
	public static final ReorderMethod REORDER_LAZY_SIFT = new ReorderMethod("REORDER_LAZY_SIFT");

	private static final int DEAD = -2;
	private static final int AND = 0, OR = 1, XOR = 2, IMP = 3, BIIMP = 4, NOT = 5;
	private static final int MIN_REORDER = 1000;
	private static final double MAX_GROWTH = 1.2;
	private static final int DUMP_MAGIC = 0x42444431;

	// node table: node 0 = false, node 1 = true
	private int[] nVar, nLo, nHi, nNext, ref;
	private int[] buckets;
	private int bucketMask;
	private int nextFree, freeList, usedNodes;
	private int varCount;
	private int[] var2level, level2var;
	// operation cache (direct mapped)
	private int[] cOp, cA, cB, cRes;
	private int cacheMask;
	private int opIds;
	// per-call state of quantification and replace
	private boolean[] qSet;
	private int qMaxLevel, qOp, rOp;
	private boolean qExist;
	private int[] rMap;
	// live handles, domains, blocks, reordering
	private ArrayList<WeakReference<BDD>> handles;
	private int handlesCompactAt;
	private List<BDDDomain> domains;
	private List<int[]> blocks;
	private ReorderMethod reorderMethod;
	private boolean reorderEnabled;
	private int lastReorderLive, nextCheck;
	final List<CUDDFactory.ReorderInfo> reorderInfos = new ArrayList<>();
	private final Random random = new Random(1);
	// reordering session state
	private IntList[] byVar;
	private int[] varNodes;
	private IntList pending;
	// values the games store on the factory
	private BDD z;
	private long wFix, xFix, yFix, zFix;

	protected BDDFactory() {
		reset();
	}

	public void reset() {
		if (handles != null)
			for (WeakReference<BDD> w : handles) {
				BDD b = w.get();
				if (b != null)
					b.root = -1;
			}
		int cap = 1 << 12;
		nVar = new int[cap];
		nLo = new int[cap];
		nHi = new int[cap];
		nNext = new int[cap];
		ref = new int[cap];
		buckets = new int[cap];
		Arrays.fill(buckets, -1);
		bucketMask = cap - 1;
		nVar[0] = nVar[1] = -1;
		nextFree = 2;
		freeList = -1;
		usedNodes = 0;
		varCount = 0;
		var2level = new int[0];
		level2var = new int[0];
		allocCache(1 << 16);
		opIds = 100;
		handles = new ArrayList<>();
		handlesCompactAt = 1024;
		domains = new ArrayList<>();
		blocks = new ArrayList<>();
		reorderMethod = REORDER_NONE;
		reorderEnabled = true;
		lastReorderLive = 0;
		nextCheck = MIN_REORDER;
		reorderInfos.clear();
		z = null;
		wFix = xFix = yFix = zFix = 0;
	}

	// ------------------------------------------------------------ public API

	public BDD one() {
		return handle(1);
	}

	public BDD zero() {
		return handle(0);
	}

	public BDD ithVar(int v) {
		checkVar(v);
		return handle(mk(v, 0, 1));
	}

	public int varNum() {
		return varCount;
	}

	/** Adds n variables at the bottom of the order; returns the index of the first one. */
	public int extVarNum(int n) {
		int old = varCount;
		varCount += n;
		var2level = Arrays.copyOf(var2level, varCount);
		level2var = Arrays.copyOf(level2var, varCount);
		for (int v = old; v < varCount; v++) {
			var2level[v] = v;
			level2var[v] = v;
		}
		return old;
	}

	public BDDDomain extDomain(long size) {
		if (size < 1)
			throw new IllegalArgumentException("domain size " + size);
		int bits = 1;
		while (bits < 63 && (1L << bits) < size)
			bits++;
		int first = extVarNum(bits);
		int[] vars = new int[bits];
		for (int i = 0; i < bits; i++)
			vars[i] = first + i;
		BDDDomain d = new BDDDomain(this, domains.size(), vars, BigInteger.valueOf(size));
		domains.add(d);
		return d;
	}

	public int numberOfDomains() {
		return domains.size();
	}

	public List<BDDDomain> getAllDomains() {
		return new ArrayList<>(domains);
	}

	public BDDVarSet makeSet(int[] vars) {
		for (int v : vars)
			checkVar(v);
		return new BDDVarSet(this, vars);
	}

	public BDDVarSet emptySet() {
		return new BDDVarSet(this, new int[0]);
	}

	public BDDPairing makePair() {
		return new BDDPairing();
	}

	public int[] getVarOrder() {
		return level2var.clone();
	}

	public void setVarOrder(int[] order) {
		if (order.length != varCount)
			throw new IllegalArgumentException("order has " + order.length + " vars, factory has " + varCount);
		boolean[] seen = new boolean[varCount];
		for (int v : order) {
			checkVar(v);
			if (seen[v])
				throw new IllegalArgumentException("var " + v + " twice in order");
			seen[v] = true;
		}
		beginSession();
		applyOrder(order);
		endSession();
	}

	public int getNodeNum() {
		boolean[] m = markLive(liveRoots());
		int c = 0;
		for (int n = 2; n < nextFree; n++)
			if (m[n])
				c++;
		return c;
	}

	/**
	 * The fixed flag is ignored here: every block is moved only as a whole and never reordered
	 * inside. In JavaBDD, by contrast, a block that is not fixed may also have its variables
	 * reordered among themselves.
	 */
	public void addVarBlock(BDDVarSet set, boolean fixed) {
		int[] vars = set.toArray();
		if (vars.length > 0)
			blocks.add(vars);
	}

	public void autoReorder(ReorderMethod m) {
		reorderMethod = m;
	}

	public ReorderMethod getReorderMethod() {
		return reorderMethod;
	}

	public void enableReorder() {
		reorderEnabled = true;
	}

	public void disableReorder() {
		reorderEnabled = false;
	}

	public byte[] dumpBDD(BDD b) {
		return dumpBDDArray(new BDD[] { b });
	}

	/** Format (varints): magic, number of vars needed, node count, nodes (var index, low, high) children first, roots. */
	public byte[] dumpBDDArray(BDD[] bs) {
		Map<Integer, Integer> code = new HashMap<>();
		IntList order = new IntList();
		int maxVar = -1;
		for (BDD b : bs)
			collectPost(b.checkRoot(), code, order);
		for (int i = 0; i < order.size; i++)
			maxVar = Math.max(maxVar, nVar[order.a[i]]);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(DUMP_MAGIC);
			writeVarint(out, maxVar + 1);
			writeVarint(out, order.size);
			for (int i = 0; i < order.size; i++) {
				int n = order.a[i];
				writeVarint(out, nVar[n]);
				writeVarint(out, dumpCode(nLo[n], code));
				writeVarint(out, dumpCode(nHi[n], code));
			}
			writeVarint(out, bs.length);
			for (BDD b : bs)
				writeVarint(out, dumpCode(b.root, code));
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public BDD loadBDD(byte[] d) {
		BDD[] r = loadBDDArray(d);
		if (r.length != 1)
			throw new IllegalArgumentException("dump holds " + r.length + " BDDs");
		return r[0];
	}

	public BDD[] loadBDDArray(byte[] d) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(d));
			if (in.readInt() != DUMP_MAGIC)
				throw new IllegalArgumentException("not a BDD dump");
			int needVars = readVarint(in);
			if (needVars > varCount)
				extVarNum(needVars - varCount);
			int count = readVarint(in);
			int[] nodes = new int[count + 2];
			nodes[0] = 0;
			nodes[1] = 1;
			for (int i = 0; i < count; i++) {
				int v = readVarint(in);
				int lo = nodes[readVarint(in)];
				int hi = nodes[readVarint(in)];
				int r = iteVar(v, hi, lo);
				nodes[i + 2] = r;
			}
			BDD[] res = new BDD[readVarint(in)];
			for (int i = 0; i < res.length; i++)
				res[i] = new BDD(this, nodes[readVarint(in)]);
			checkpoint();
			return res;
		} catch (IOException e) {
			throw new IllegalArgumentException("bad BDD dump", e);
		}
	}

	public BDD getZ() {
		return z == null || z.isFree() ? null : z.id();
	}

	public void setZ(BDD b) {
		if (z != null)
			z.free();
		z = b == null ? null : b.id();
	}

	public long getTotalWFixpoints() {
		return wFix;
	}

	public long getTotalXFixpoints() {
		return xFix;
	}

	public long getTotalYFixpoints() {
		return yFix;
	}

	public long getTotalZFixpoints() {
		return zFix;
	}

	public void incTotalXFixpoints() {
		xFix++;
	}

	public void incTotalYFixpoints() {
		yFix++;
	}

	public void incTotalZFixpoints() {
		zFix++;
	}

	// ------------------------------------------------------------ services for BDD, BDDDomain, BDDVarSet

	BDD handle(int root) {
		BDD b = new BDD(this, root);
		checkpoint();
		return b;
	}

	void register(BDD b) {
		if (handles.size() >= handlesCompactAt) {
			compactHandles();
			handlesCompactAt = Math.max(1024, 2 * handles.size());
		}
		handles.add(new WeakReference<>(b));
	}

	/** Cheap point after top-level operations: collect garbage and reorder when the live nodes doubled. */
	void checkpoint() {
		if (usedNodes < nextCheck)
			return;
		gc();
		if (reorderEnabled && reorderMethod != REORDER_NONE && usedNodes >= Math.max(MIN_REORDER, 2 * lastReorderLive))
			runReorder(reorderMethod);
		nextCheck = usedNodes + usedNodes / 2 + MIN_REORDER;
	}

	int opAnd(int a, int b) {
		return apply(AND, a, b);
	}

	int opOr(int a, int b) {
		return apply(OR, a, b);
	}

	int opXor(int a, int b) {
		return apply(XOR, a, b);
	}

	int opImp(int a, int b) {
		return apply(IMP, a, b);
	}

	int opBiimp(int a, int b) {
		return apply(BIIMP, a, b);
	}

	int opNot(int a) {
		return not(a);
	}

	int opQuant(int a, int[] vars, boolean exist) {
		if (!setQuant(vars))
			return a;
		qExist = exist;
		return quant(a);
	}

	int opRelprod(int a, int b, int[] vars) {
		if (!setQuant(vars))
			return apply(AND, a, b);
		qExist = true;
		return relprod(a, b);
	}

	int opReplace(int a, Map<Integer, Integer> pairs) {
		rMap = new int[varCount];
		for (int v = 0; v < varCount; v++)
			rMap[v] = v;
		for (Map.Entry<Integer, Integer> e : pairs.entrySet()) {
			checkVar(e.getKey());
			checkVar(e.getValue());
			rMap[e.getKey()] = e.getValue();
		}
		rOp = opIds++;
		return replace(a);
	}

	int opVar(int v, boolean positive) {
		checkVar(v);
		return positive ? mk(v, 0, 1) : mk(v, 1, 0);
	}

	int nodeVar(int n) {
		return n < 2 ? -1 : nVar[n];
	}

	int nodeLow(int n) {
		return nLo[n];
	}

	int nodeHigh(int n) {
		return nHi[n];
	}

	/** Number of satisfying assignments over all variables of the factory, exactly. */
	BigInteger satCountExact(int root) {
		return count(root, new HashMap<>()).shiftLeft(levelOrEnd(root));
	}

	int[] supportVars(int root) {
		boolean[] m = markLive(new int[] { root });
		boolean[] vs = new boolean[varCount];
		for (int n = 2; n < nextFree; n++)
			if (m[n])
				vs[nVar[n]] = true;
		IntList r = new IntList();
		for (int v = 0; v < varCount; v++)
			if (vs[v])
				r.add(v);
		return r.toArray();
	}

	/** The satisfying paths of root, as lists of literals (var, or -1-var for negated). */
	List<int[]> paths(int root) {
		List<int[]> out = new ArrayList<>();
		paths(root, new IntList(), out);
		return out;
	}

	List<BDDDomain> domainList() {
		return Collections.unmodifiableList(domains);
	}

	void checkVar(int v) {
		if (v < 0 || v >= varCount)
			throw new IllegalArgumentException("unknown BDD variable " + v + " (factory has " + varCount + ")");
	}

	// ------------------------------------------------------------ node table

	private int level(int n) {
		return n < 2 ? Integer.MAX_VALUE : var2level[nVar[n]];
	}

	private int levelOrEnd(int n) {
		return n < 2 ? varCount : var2level[nVar[n]];
	}

	private int hash(int v, int l, int h) {
		int x = v * 0x9E3779B1 ^ l * 0x85EBCA6B ^ h * 0xC2B2AE35;
		x ^= x >>> 15;
		x *= 0x2C1B3C6D;
		x ^= x >>> 13;
		return x & bucketMask;
	}

	private int mk(int v, int l, int h) {
		if (l == h)
			return l;
		for (int n = buckets[hash(v, l, h)]; n != -1; n = nNext[n])
			if (nVar[n] == v && nLo[n] == l && nHi[n] == h)
				return n;
		int n = alloc();
		nVar[n] = v;
		nLo[n] = l;
		nHi[n] = h;
		link(n);
		return n;
	}

	private int alloc() {
		int n;
		if (freeList != -1) {
			n = freeList;
			freeList = nNext[n];
		} else {
			if (nextFree == nVar.length)
				grow();
			n = nextFree++;
		}
		usedNodes++;
		return n;
	}

	private void grow() {
		int cap = nVar.length * 2;
		nVar = Arrays.copyOf(nVar, cap);
		nLo = Arrays.copyOf(nLo, cap);
		nHi = Arrays.copyOf(nHi, cap);
		nNext = Arrays.copyOf(nNext, cap);
		ref = Arrays.copyOf(ref, cap);
		buckets = new int[cap];
		bucketMask = cap - 1;
		Arrays.fill(buckets, -1);
		for (int n = 2; n < nextFree; n++)
			if (nVar[n] >= 0)
				link(n);
		if (cOp.length < cap && cOp.length < (1 << 22))
			allocCache(cOp.length * 2);
	}

	private void link(int n) {
		int b = hash(nVar[n], nLo[n], nHi[n]);
		nNext[n] = buckets[b];
		buckets[b] = n;
	}

	private void unlink(int n) {
		int b = hash(nVar[n], nLo[n], nHi[n]);
		if (buckets[b] == n) {
			buckets[b] = nNext[n];
			return;
		}
		for (int p = buckets[b]; p != -1; p = nNext[p])
			if (nNext[p] == n) {
				nNext[p] = nNext[n];
				return;
			}
		throw new IllegalStateException("node not in unique table");
	}

	// ------------------------------------------------------------ cache

	private void allocCache(int size) {
		cOp = new int[size];
		cA = new int[size];
		cB = new int[size];
		cRes = new int[size];
		cacheMask = size - 1;
		Arrays.fill(cOp, -1);
	}

	private void clearCache() {
		Arrays.fill(cOp, -1);
	}

	private int cacheSlot(int op, int a, int b) {
		int x = op * 0x27D4EB2F ^ a * 0x9E3779B1 ^ b * 0x85EBCA6B;
		x ^= x >>> 16;
		return x & cacheMask;
	}

	private int cacheGet(int op, int a, int b) {
		int i = cacheSlot(op, a, b);
		return cOp[i] == op && cA[i] == a && cB[i] == b ? cRes[i] : -1;
	}

	private void cachePut(int op, int a, int b, int r) {
		int i = cacheSlot(op, a, b);
		cOp[i] = op;
		cA[i] = a;
		cB[i] = b;
		cRes[i] = r;
	}

	// ------------------------------------------------------------ operations

	private int apply(int op, int a, int b) {
		switch (op) {
		case AND:
			if (a == 0 || b == 0)
				return 0;
			if (a == 1 || a == b)
				return b;
			if (b == 1)
				return a;
			break;
		case OR:
			if (a == 1 || b == 1)
				return 1;
			if (a == 0 || a == b)
				return b;
			if (b == 0)
				return a;
			break;
		case XOR:
			if (a == b)
				return 0;
			if (a == 0)
				return b;
			if (b == 0)
				return a;
			if (a == 1)
				return not(b);
			if (b == 1)
				return not(a);
			break;
		case IMP:
			if (a == 0 || b == 1 || a == b)
				return 1;
			if (a == 1)
				return b;
			if (b == 0)
				return not(a);
			break;
		default: // BIIMP
			if (a == b)
				return 1;
			if (a == 1)
				return b;
			if (b == 1)
				return a;
			if (a == 0)
				return not(b);
			if (b == 0)
				return not(a);
			break;
		}
		if (op != IMP && a > b) {
			int t = a;
			a = b;
			b = t;
		}
		int c = cacheGet(op, a, b);
		if (c >= 0)
			return c;
		int la = level(a), lb = level(b);
		int v, a0, a1, b0, b1;
		if (la <= lb) {
			v = nVar[a];
			a0 = nLo[a];
			a1 = nHi[a];
		} else {
			v = nVar[b];
			a0 = a1 = a;
		}
		if (lb <= la) {
			b0 = nLo[b];
			b1 = nHi[b];
		} else {
			b0 = b1 = b;
		}
		int r0 = apply(op, a0, b0);
		int r1 = apply(op, a1, b1);
		int r = mk(v, r0, r1);
		cachePut(op, a, b, r);
		return r;
	}

	private int not(int a) {
		if (a < 2)
			return 1 - a;
		int c = cacheGet(NOT, a, 0);
		if (c >= 0)
			return c;
		int r0 = not(nLo[a]);
		int r1 = not(nHi[a]);
		int r = mk(nVar[a], r0, r1);
		cachePut(NOT, a, 0, r);
		return r;
	}

	private int ite(int f, int g, int h) {
		if (f == 1 || g == h)
			return g;
		if (f == 0)
			return h;
		int t = apply(AND, f, g);
		int e = apply(AND, not(f), h);
		return apply(OR, t, e);
	}

	/** ite(var v, hi, lo), for children of any level. */
	private int iteVar(int v, int hi, int lo) {
		checkVar(v);
		if (var2level[v] < level(hi) && var2level[v] < level(lo))
			return mk(v, lo, hi);
		return ite(mk(v, 0, 1), hi, lo);
	}

	private boolean setQuant(int[] vars) {
		if (vars.length == 0)
			return false;
		qSet = new boolean[varCount];
		qMaxLevel = -1;
		for (int v : vars) {
			checkVar(v);
			qSet[v] = true;
			qMaxLevel = Math.max(qMaxLevel, var2level[v]);
		}
		qOp = opIds++;
		return true;
	}

	private int quant(int n) {
		if (n < 2 || level(n) > qMaxLevel)
			return n;
		int c = cacheGet(qOp, n, 0);
		if (c >= 0)
			return c;
		int r0 = quant(nLo[n]);
		int r1 = quant(nHi[n]);
		int r = qSet[nVar[n]] ? apply(qExist ? OR : AND, r0, r1) : mk(nVar[n], r0, r1);
		cachePut(qOp, n, 0, r);
		return r;
	}

	private int relprod(int a, int b) {
		if (a == 0 || b == 0)
			return 0;
		if (a == 1 && b == 1)
			return 1;
		int la = level(a), lb = level(b);
		if (Math.min(la, lb) > qMaxLevel)
			return apply(AND, a, b);
		if (a == 1)
			return quant(b);
		if (b == 1)
			return quant(a);
		if (a > b) {
			int t = a;
			a = b;
			b = t;
			t = la;
			la = lb;
			lb = t;
		}
		int c = cacheGet(qOp, a, b);
		if (c >= 0)
			return c;
		int v, a0, a1, b0, b1;
		if (la <= lb) {
			v = nVar[a];
			a0 = nLo[a];
			a1 = nHi[a];
		} else {
			v = nVar[b];
			a0 = a1 = a;
		}
		if (lb <= la) {
			b0 = nLo[b];
			b1 = nHi[b];
		} else {
			b0 = b1 = b;
		}
		int r;
		if (qSet[v]) {
			r = relprod(a0, b0);
			if (r != 1) {
				int r1 = relprod(a1, b1);
				r = apply(OR, r, r1);
			}
		} else {
			int r0 = relprod(a0, b0);
			int r1 = relprod(a1, b1);
			r = mk(v, r0, r1);
		}
		cachePut(qOp, a, b, r);
		return r;
	}

	private int replace(int n) {
		if (n < 2)
			return n;
		int c = cacheGet(rOp, n, 0);
		if (c >= 0)
			return c;
		int r0 = replace(nLo[n]);
		int r1 = replace(nHi[n]);
		int r = iteVar(rMap[nVar[n]], r1, r0);
		cachePut(rOp, n, 0, r);
		return r;
	}

	private BigInteger count(int n, Map<Integer, BigInteger> memo) {
		if (n < 2)
			return n == 0 ? BigInteger.ZERO : BigInteger.ONE;
		BigInteger r = memo.get(n);
		if (r != null)
			return r;
		int l = level(n);
		BigInteger c0 = count(nLo[n], memo).shiftLeft(levelOrEnd(nLo[n]) - l - 1);
		BigInteger c1 = count(nHi[n], memo).shiftLeft(levelOrEnd(nHi[n]) - l - 1);
		r = c0.add(c1);
		memo.put(n, r);
		return r;
	}

	private void paths(int n, IntList lits, List<int[]> out) {
		if (n == 0)
			return;
		if (n == 1) {
			out.add(lits.toArray());
			return;
		}
		lits.add(-1 - nVar[n]);
		paths(nLo[n], lits, out);
		lits.size--;
		lits.add(nVar[n]);
		paths(nHi[n], lits, out);
		lits.size--;
	}

	// ------------------------------------------------------------ dump helpers

	private void collectPost(int n, Map<Integer, Integer> code, IntList order) {
		if (n < 2 || code.containsKey(n))
			return;
		collectPost(nLo[n], code, order);
		collectPost(nHi[n], code, order);
		code.put(n, order.size);
		order.add(n);
	}

	private static int dumpCode(int n, Map<Integer, Integer> code) {
		return n < 2 ? n : 2 + code.get(n);
	}

	private static void writeVarint(DataOutputStream out, int v) throws IOException {
		while ((v & ~0x7F) != 0) {
			out.writeByte((v & 0x7F) | 0x80);
			v >>>= 7;
		}
		out.writeByte(v);
	}

	private static int readVarint(DataInputStream in) throws IOException {
		int v = 0;
		for (int shift = 0;; shift += 7) {
			int b = in.readUnsignedByte();
			v |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0)
				return v;
		}
	}

	// ------------------------------------------------------------ live handles and garbage collection

	private void compactHandles() {
		handles.removeIf(w -> {
			BDD b = w.get();
			return b == null || b.root < 0;
		});
	}

	private int[] liveRoots() {
		compactHandles();
		IntList r = new IntList();
		for (WeakReference<BDD> w : handles) {
			BDD b = w.get();
			if (b != null && b.root >= 0)
				r.add(b.root);
		}
		return r.toArray();
	}

	private boolean[] markLive(int[] roots) {
		boolean[] m = new boolean[nextFree];
		IntList stack = new IntList();
		for (int r : roots)
			if (r >= 2 && !m[r]) {
				m[r] = true;
				stack.add(r);
			}
		while (stack.size > 0) {
			int n = stack.a[--stack.size];
			int lo = nLo[n], hi = nHi[n];
			if (lo >= 2 && !m[lo]) {
				m[lo] = true;
				stack.add(lo);
			}
			if (hi >= 2 && !m[hi]) {
				m[hi] = true;
				stack.add(hi);
			}
		}
		return m;
	}

	/** Frees every node not reachable from a live handle; node ids of live nodes stay. */
	private int[] gc() {
		int[] roots = liveRoots();
		boolean[] m = markLive(roots);
		Arrays.fill(buckets, -1);
		freeList = -1;
		usedNodes = 0;
		for (int n = nextFree - 1; n >= 2; n--) {
			if (m[n]) {
				link(n);
				usedNodes++;
			} else {
				nVar[n] = DEAD;
				nNext[n] = freeList;
				freeList = n;
			}
		}
		clearCache();
		return roots;
	}

	// ------------------------------------------------------------ reordering (in-place swaps of adjacent levels)

	private void beginSession() {
		int[] roots = gc();
		Arrays.fill(ref, 0, nextFree, 0);
		byVar = new IntList[varCount];
		varNodes = new int[varCount];
		for (int v = 0; v < varCount; v++)
			byVar[v] = new IntList();
		for (int n = 2; n < nextFree; n++)
			if (nVar[n] >= 0) {
				ref[nLo[n]]++;
				ref[nHi[n]]++;
				byVar[nVar[n]].add(n);
				varNodes[nVar[n]]++;
			}
		for (int r : roots)
			ref[r]++;
		pending = new IntList();
	}

	private void endSession() {
		for (int i = 0; i < pending.size; i++) {
			nNext[pending.a[i]] = freeList;
			freeList = pending.a[i];
		}
		pending = null;
		byVar = null;
		varNodes = null;
		clearCache();
	}

	/** Swaps the variables at levels i and i+1; every node keeps its id and its function. */
	private void swapLevel(int i) {
		int x = level2var[i], y = level2var[i + 1];
		IntList xs = byVar[x], ys = byVar[y], nx = new IntList();
		byVar[x] = nx;
		for (int k = 0; k < xs.size; k++) {
			int n = xs.a[k];
			if (nVar[n] != x)
				continue;
			int f0 = nLo[n], f1 = nHi[n];
			boolean y0 = f0 >= 2 && nVar[f0] == y, y1 = f1 >= 2 && nVar[f1] == y;
			if (!y0 && !y1) {
				nx.add(n);
				continue;
			}
			int f00 = y0 ? nLo[f0] : f0, f01 = y0 ? nHi[f0] : f0;
			int f10 = y1 ? nLo[f1] : f1, f11 = y1 ? nHi[f1] : f1;
			unlink(n);
			nVar[n] = DEAD; // keeps n out of a rehash while its new children are made
			int a = mkRef(x, f00, f10, nx);
			int b = mkRef(x, f01, f11, nx);
			nVar[n] = y;
			nLo[n] = a;
			nHi[n] = b;
			link(n);
			ys.add(n);
			varNodes[x]--;
			varNodes[y]++;
			deref(f0);
			deref(f1);
		}
		level2var[i] = y;
		level2var[i + 1] = x;
		var2level[x] = i + 1;
		var2level[y] = i;
	}

	private int mkRef(int v, int l, int h, IntList list) {
		if (l == h) {
			ref[l]++;
			return l;
		}
		for (int n = buckets[hash(v, l, h)]; n != -1; n = nNext[n])
			if (nVar[n] == v && nLo[n] == l && nHi[n] == h) {
				ref[n]++;
				return n;
			}
		int n = alloc();
		nVar[n] = v;
		nLo[n] = l;
		nHi[n] = h;
		link(n);
		ref[n] = 1;
		ref[l]++;
		ref[h]++;
		varNodes[v]++;
		list.add(n);
		return n;
	}

	private void deref(int n) {
		if (n < 2 || --ref[n] > 0)
			return;
		unlink(n);
		varNodes[nVar[n]]--;
		usedNodes--;
		nVar[n] = DEAD;
		pending.add(n);
		deref(nLo[n]);
		deref(nHi[n]);
	}

	private void applyOrder(int[] order) {
		for (int l = 0; l < order.length; l++)
			for (int cur = var2level[order[l]]; cur > l; cur--)
				swapLevel(cur - 1);
	}

	private void runReorder(ReorderMethod m) {
		long t0 = System.currentTimeMillis();
		beginSession();
		int before = usedNodes;
		List<int[]> units = makeUnits();
		if (m == REORDER_WIN2 || m == REORDER_WIN2ITE)
			window(units, 2, m == REORDER_WIN2ITE);
		else if (m == REORDER_WIN3 || m == REORDER_WIN3ITE)
			window(units, 3, m == REORDER_WIN3ITE);
		else if (m == REORDER_RANDOM)
			shuffle(units);
		else {
			// Symmetric, group and lazy sifting all run the same plain sift over the units in this
			// stub, with the _CONV variants merely repeating it until no gain. CUDD instead
			// implements them as distinct algorithms.
			boolean converge = m == REORDER_SIFTITE || m == REORDER_SYMM_SIFT_CONV || m == REORDER_GROUP_SIFT_CONV;
			int start;
			do {
				start = usedNodes;
				sift(units);
			} while (converge && usedNodes < start);
		}
		int after = usedNodes;
		endSession();
		lastReorderLive = after;
		CUDDFactory.ReorderInfo info = new CUDDFactory.ReorderInfo();
		info.time = System.currentTimeMillis() - t0;
		info.sizeDelta = before - after;
		reorderInfos.add(info);
	}

	/** The blocks (merged when they overlap; single vars otherwise) in level order, each made contiguous. */
	private List<int[]> makeUnits() {
		int[] parent = new int[varCount];
		for (int v = 0; v < varCount; v++)
			parent[v] = v;
		for (int[] b : blocks)
			for (int v : b)
				parent[find(parent, v)] = find(parent, b[0]);
		Map<Integer, IntList> groups = new HashMap<>();
		List<IntList> list = new ArrayList<>();
		for (int l = 0; l < varCount; l++) {
			int v = level2var[l];
			IntList g = groups.get(find(parent, v));
			if (g == null) {
				g = new IntList();
				groups.put(find(parent, v), g);
				list.add(g);
			}
			g.add(v);
		}
		List<int[]> units = new ArrayList<>();
		IntList target = new IntList();
		for (IntList g : list) {
			units.add(g.toArray());
			for (int i = 0; i < g.size; i++)
				target.add(g.a[i]);
		}
		applyOrder(target.toArray());
		return units;
	}

	private static int find(int[] parent, int v) {
		while (parent[v] != v)
			v = parent[v] = parent[parent[v]];
		return v;
	}

	/** Exchanges the adjacent units at positions k and k+1. */
	private void swapUnits(List<int[]> units, int k) {
		int[] a = units.get(k), b = units.get(k + 1);
		int p = var2level[a[0]];
		for (int j = 0; j < b.length; j++)
			for (int l = p + a.length + j - 1; l >= p + j; l--)
				swapLevel(l);
		units.set(k, b);
		units.set(k + 1, a);
	}

	private void sift(List<int[]> units) {
		int count = units.size();
		List<int[]> bySize = new ArrayList<>(units);
		Map<int[], Integer> size = new HashMap<>();
		for (int[] u : units) {
			int s = 0;
			for (int v : u)
				s += varNodes[v];
			size.put(u, s);
		}
		bySize.sort((p, q) -> size.get(q) - size.get(p));
		for (int[] u : bySize) {
			int pos = units.indexOf(u);
			int best = usedNodes, bestPos = pos;
			for (int dir : pos < count - 1 - pos ? new int[] { -1, 1 } : new int[] { 1, -1 }) {
				while (dir < 0 ? pos > 0 : pos < count - 1) {
					swapUnits(units, dir < 0 ? pos - 1 : pos);
					pos += dir;
					if (usedNodes < best) {
						best = usedNodes;
						bestPos = pos;
					}
					if (usedNodes > MAX_GROWTH * best)
						break;
				}
			}
			for (; pos > bestPos; pos--)
				swapUnits(units, pos - 1);
			for (; pos < bestPos; pos++)
				swapUnits(units, pos);
		}
	}

	private void window(List<int[]> units, int w, boolean converge) {
		int n = units.size(), start;
		do {
			start = usedNodes;
			if (w == 2 || n < 3) {
				for (int k = 0; k + 1 < n; k++) {
					int s = usedNodes;
					swapUnits(units, k);
					if (usedNodes >= s)
						swapUnits(units, k);
				}
			} else {
				for (int k = 0; k + 2 < n; k++) {
					int best = usedNodes, bestStep = 0, t;
					for (t = 0; t < 5; t++) {
						swapUnits(units, k + t % 2);
						if (usedNodes < best) {
							best = usedNodes;
							bestStep = t + 1;
						}
					}
					for (; t % 6 != bestStep; t++)
						swapUnits(units, k + t % 2);
				}
			}
		} while (converge && usedNodes < start);
	}

	private void shuffle(List<int[]> units) {
		List<int[]> target = new ArrayList<>(units);
		Collections.shuffle(target, random);
		for (int i = 0; i < target.size(); i++)
			for (int pos = units.indexOf(target.get(i)); pos > i; pos--)
				swapUnits(units, pos - 1);
	}

	// ------------------------------------------------------------ growable int list

	private static final class IntList {
		int[] a = new int[16];
		int size;

		void add(int v) {
			if (size == a.length)
				a = Arrays.copyOf(a, size * 2);
			a[size++] = v;
		}

		int[] toArray() {
			return Arrays.copyOf(a, size);
		}
	}
}
