// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.bddgenerator.sfa;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.javabdd.BDD;

import tau.smlab.syntech.bddgenerator.BDDGenerator;
import tau.smlab.syntech.gameinput.model.TriggerConstraint;
import tau.smlab.syntech.gameinput.spec.SpecRegExp;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.sfa.SFA;
import tau.smlab.syntech.sfa.SFAState;

/**
 * Symbolic automata of triggers. `trig I |=> E`: every time the run's prefix from its first step is a
 * (non-empty) word of I, the run from the next step on must begin with a word of E.
 *
 * I and E become epsilon-free NFAs whose transitions are guarded by the predicates' BDDs (over the
 * existing variables only). The trigger automaton is their determinization over the letters given
 * by the minterms of all guards: a state holds the set of I-states reached (the match starts at the
 * first step), the set of pending obligations (each the set of E-states reached, obligations with
 * the same set merged, and one whose set contains another's dropped as it is met no later and
 * fails no earlier, a watched one only for a watched one; an obligation is met once its set holds
 * an accepting E-state) and, when an
 * obligation can stay pending forever, the subset of the pending obligations watched since the last
 * breakpoint (the watched set is refilled with all pending obligations whenever it is empty, so
 * "infinitely often nothing watched" holds iff every obligation is eventually met). An obligation
 * whose set becomes empty leads to the single dead state, the only non-accepting state (a sink).
 */
public class SFAGeneratorFactory {

	public enum TriggerSFAGeneratorType {
		SIMPLE
	}

	public enum RegExpSFAGeneratorType {
		SYMBOLIC
	}

	private record Tr(int from, BDD pred, int to) {
	}

	/** epsilon-free NFA with one initial state */
	private static final class Nfa {
		int size;
		int init;
		BitSet acc = new BitSet();
		List<Tr> trs = new ArrayList<>();
	}

	private record Key(BitSet iStates, Set<BitSet> pending, Set<BitSet> watched) {
	}

	public static SFA triggerSFA(TriggerConstraint t) {
		List<BDD> created = new ArrayList<>();
		Nfa in = trim(build(t.getInitSpecRegExp(), created));
		Nfa ef = trim(build(t.getEffectSpecRegExp(), created));

		// letters: the minterms of all guards
		List<BDD> regions = new ArrayList<>(List.of(Env.TRUE()));
		Set<BDD> atoms = new HashSet<>();
		for (Nfa a : List.of(in, ef)) {
			for (Tr tr : a.trs) {
				if (atoms.add(tr.pred)) {
					List<BDD> split = new ArrayList<>();
					for (BDD r : regions) {
						BDD neg = tr.pred.not();
						for (BDD part : List.of(r.and(tr.pred), r.and(neg))) {
							if (part.isZero()) {
								part.free();
							} else {
								split.add(part);
							}
						}
						r.free();
						neg.free();
					}
					regions = split;
				}
			}
		}
		BitSet[][] succI = successors(in, regions);
		BitSet[][] succE = successors(ef, regions);
		boolean iLive = in.size > 0;
		boolean eLive = ef.size > 0;
		boolean eEmptyWord = eLive && ef.acc.get(ef.init);
		BitSet e0 = new BitSet();
		if (eLive) {
			e0.set(ef.init);
		}
		boolean watch = iLive && eLive && !eEmptyWord && pendingCycle(e0, ef, succE, regions.size());

		BitSet iMoving = new BitSet();
		in.trs.forEach(tr -> iMoving.set(tr.from));
		Map<Key, SFAState> states = new HashMap<>();
		List<Key> queue = new ArrayList<>();
		BitSet i0 = new BitSet();
		if (iLive) {
			i0.set(in.init); // I is matched from the run's first step only
		}
		Key k0 = new Key(i0, Set.of(), Set.of());
		SFAState ini = new SFAState(true, true);
		states.put(k0, ini);
		queue.add(k0);
		SFAState dead = null;
		for (int q = 0; q < queue.size(); q++) {
			Key key = queue.get(q);
			SFAState from = states.get(key);
			for (int k = 0; k < regions.size(); k++) {
				BitSet iNext = step(key.iStates(), succI[k]);
				Set<BitSet> pending = new HashSet<>();
				Set<BitSet> watched = new HashSet<>();
				boolean isDead = false;
				for (BitSet ob : key.pending()) {
					BitSet next = step(ob, succE[k]);
					if (next.isEmpty()) {
						isDead = true;
					} else if (!next.intersects(ef.acc)) {
						pending.add(next);
						if (watch && (key.watched().isEmpty() || key.watched().contains(ob))) {
							watched.add(next);
						}
					}
				}
				if (iNext.intersects(in.acc) && !eEmptyWord) {
					if (eLive) {
						pending.add(e0);
					} else {
						isDead = true;
					}
				}
				iNext.and(iMoving); // I-states without moves do not matter any more
				// an obligation whose set contains another's is met no later and fails no earlier: drop it, a watched one
				// only for a watched one
				Set<BitSet> all = new HashSet<>(pending);
				Set<BitSet> w0 = watched;
				pending.removeIf(ob -> all.stream().anyMatch(o -> !o.equals(ob) && contains(ob, o) && (w0.contains(o) || !w0.contains(ob))));
				watched.retainAll(pending);
				SFAState to;
				if (isDead) {
					if (dead == null) {
						dead = new SFAState(false, false);
						BDD one = Env.TRUE();
						dead.addTrans(one, dead);
						one.free();
					}
					to = dead;
				} else {
					Key nk = new Key(iNext, pending, watched);
					to = states.get(nk);
					if (to == null) {
						to = new SFAState(true, watched.isEmpty());
						states.put(nk, to);
						queue.add(nk);
					}
				}
				from.addTrans(regions.get(k), to);
			}
		}
		regions.forEach(BDD::free);
		created.forEach(BDD::free);
		return new SFA(ini, watch);
	}

	/** big contains small */
	private static boolean contains(BitSet big, BitSet small) {
		BitSet d = (BitSet) small.clone();
		d.andNot(big);
		return d.isEmpty();
	}

	private static BitSet step(BitSet set, BitSet[] succ) {
		BitSet res = new BitSet();
		set.stream().forEach(s -> res.or(succ[s]));
		return res;
	}

	/** succ[letter][state]: the states reached on the letter */
	private static BitSet[][] successors(Nfa a, List<BDD> regions) {
		BitSet[][] succ = new BitSet[regions.size()][a.size];
		for (int k = 0; k < regions.size(); k++) {
			for (int s = 0; s < a.size; s++) {
				succ[k][s] = new BitSet();
			}
			for (Tr tr : a.trs) {
				BDD both = regions.get(k).and(tr.pred);
				if (!both.isZero()) {
					succ[k][tr.from].set(tr.to);
				}
				both.free();
			}
		}
		return succ;
	}

	/** can an obligation stay pending forever: a cycle among the pending sets reachable from e0 */
	private static boolean pendingCycle(BitSet e0, Nfa ef, BitSet[][] succE, int letters) {
		Map<BitSet, Set<BitSet>> edges = new HashMap<>();
		List<BitSet> queue = new ArrayList<>(List.of(e0));
		edges.put(e0, new HashSet<>());
		for (int q = 0; q < queue.size(); q++) {
			BitSet s = queue.get(q);
			for (int k = 0; k < letters; k++) {
				BitSet n = step(s, succE[k]);
				if (!n.isEmpty() && !n.intersects(ef.acc)) {
					edges.get(s).add(n);
					if (!edges.containsKey(n)) {
						edges.put(n, new HashSet<>());
						queue.add(n);
					}
				}
			}
		}
		// remove sets without successors until none is left (acyclic) or none can be removed (cycle)
		boolean changed = true;
		while (changed) {
			changed = false;
			for (BitSet s : new ArrayList<>(edges.keySet())) {
				if (edges.get(s).isEmpty()) {
					edges.remove(s);
					edges.values().forEach(e -> e.remove(s));
					changed = true;
				}
			}
		}
		return !edges.isEmpty();
	}

	// ---------------------------------------------------------------- regular expressions to NFAs

	private static Nfa build(SpecRegExp r, List<BDD> created) {
		switch (r.getKind()) {
		case PREDICATE: {
			BDD p = BDDGenerator.specToBDD(r.getPredicate());
			created.add(p);
			Nfa a = new Nfa();
			a.size = 2;
			a.acc.set(1);
			if (!p.isZero()) {
				a.trs.add(new Tr(0, p, 1));
			}
			return a;
		}
		case CONCAT:
			return concat(build(r.getLeft(), created), build(r.getRight(), created));
		case UNION:
			return union(build(r.getLeft(), created), build(r.getRight(), created));
		case INTERSECTION:
			return product(build(r.getLeft(), created), build(r.getRight(), created), created);
		default:
			Nfa a = build(r.getLeft(), created);
			int lo = r.getQuantifierLowerBound(), hi = r.getQuantifierUpperBound();
			switch (r.getQuantifierType()) {
			case ZERO_OR_MORE:
				return star(a);
			case ONE_OR_MORE:
				return concat(a, star(a));
			case ZERO_OR_ONE:
				return union(a, empty());
			case EXACT_REPETITION:
				return power(a, lo);
			case AT_LEAST:
				return concat(power(a, lo), star(a));
			default:
				if (hi < 0) {
					return concat(power(a, lo), star(a));
				}
				return concat(power(a, lo), power(union(a, empty()), hi - lo));
			}
		}
	}

	/** accepts only the empty word */
	private static Nfa empty() {
		Nfa a = new Nfa();
		a.size = 1;
		a.acc.set(0);
		return a;
	}

	private static Nfa power(Nfa a, int n) {
		Nfa res = empty();
		for (int i = 0; i < n; i++) {
			res = concat(res, a);
		}
		return res;
	}

	private static void copy(Nfa from, Nfa to, int off) {
		for (Tr t : from.trs) {
			to.trs.add(new Tr(t.from + off, t.pred, t.to + off));
		}
		from.acc.stream().forEach(s -> to.acc.set(s + off));
	}

	private static Nfa concat(Nfa a, Nfa b) {
		Nfa c = new Nfa();
		c.size = a.size + b.size;
		c.init = a.init;
		c.trs.addAll(a.trs);
		copy(b, c, a.size);
		for (Tr t : b.trs) {
			if (t.from == b.init) {
				a.acc.stream().forEach(f -> c.trs.add(new Tr(f, t.pred, t.to + a.size)));
			}
		}
		if (b.acc.get(b.init)) {
			c.acc.or(a.acc);
		}
		return c;
	}

	private static Nfa union(Nfa a, Nfa b) {
		Nfa c = new Nfa();
		c.size = 1 + a.size + b.size;
		copy(a, c, 1);
		copy(b, c, 1 + a.size);
		for (Tr t : a.trs) {
			if (t.from == a.init) {
				c.trs.add(new Tr(0, t.pred, t.to + 1));
			}
		}
		for (Tr t : b.trs) {
			if (t.from == b.init) {
				c.trs.add(new Tr(0, t.pred, t.to + 1 + a.size));
			}
		}
		if (a.acc.get(a.init) || b.acc.get(b.init)) {
			c.acc.set(0);
		}
		return c;
	}

	private static Nfa star(Nfa a) {
		Nfa c = new Nfa();
		c.size = 1 + a.size;
		copy(a, c, 1);
		c.acc.set(0);
		for (Tr t : a.trs) {
			if (t.from == a.init) {
				c.trs.add(new Tr(0, t.pred, t.to + 1));
				a.acc.stream().forEach(f -> c.trs.add(new Tr(f + 1, t.pred, t.to + 1)));
			}
		}
		return c;
	}

	private static Nfa product(Nfa a, Nfa b, List<BDD> created) {
		Nfa c = new Nfa();
		c.size = a.size * b.size;
		c.init = a.init * b.size + b.init;
		for (Tr x : a.trs) {
			for (Tr y : b.trs) {
				BDD p = x.pred.and(y.pred);
				created.add(p);
				if (!p.isZero()) {
					c.trs.add(new Tr(x.from * b.size + y.from, p, x.to * b.size + y.to));
				}
			}
		}
		a.acc.stream().forEach(i -> b.acc.stream().forEach(j -> c.acc.set(i * b.size + j)));
		return c;
	}

	/**
	 * Keeps the states reachable from the initial state that can reach an accepting one, renumbered
	 * (initial state 0); size 0 when the language is empty.
	 */
	private static Nfa trim(Nfa a) {
		BitSet fwd = new BitSet();
		fwd.set(a.init);
		BitSet bwd = (BitSet) a.acc.clone();
		for (boolean changed = true; changed;) {
			changed = false;
			for (Tr t : a.trs) {
				if (fwd.get(t.from) && !fwd.get(t.to)) {
					fwd.set(t.to);
					changed = true;
				}
				if (bwd.get(t.to) && !bwd.get(t.from)) {
					bwd.set(t.from);
					changed = true;
				}
			}
		}
		fwd.and(bwd);
		Nfa c = new Nfa();
		if (!fwd.get(a.init)) {
			return c;
		}
		int[] num = new int[a.size];
		int n = 1;
		for (int s = 0; s < a.size; s++) {
			num[s] = s == a.init ? 0 : fwd.get(s) ? n++ : -1;
		}
		c.size = n;
		for (Tr t : a.trs) {
			if (fwd.get(t.from) && fwd.get(t.to)) {
				c.trs.add(new Tr(num[t.from], t.pred, num[t.to]));
			}
		}
		fwd.stream().forEach(s -> {
			if (a.acc.get(s)) {
				c.acc.set(num[s]);
			}
		});
		return c;
	}
}
