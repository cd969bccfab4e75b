// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.vacuity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.javabdd.BDD;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.jtlv.Env;

/**
 * Finds the behaviors of a player that are implied by its other behaviors (those of other lines):
 * an initial constraint by the other initials and the safeties (which the initial state must
 * allow a step of), a safety by the other safeties, a justice by another justice or, as an
 * invariant of every state after the first, by the safeties. Maps trace id -> trace ids of the
 * implying behaviors (a deletion-minimal set when cores are asked for).
 */
public class ImplicationChecks {

	private Map<Integer, List<Integer>> sysMap = new TreeMap<>();
	private Map<Integer, List<Integer>> envMap = new TreeMap<>();
	private BDD dom;

	public void init(GameModel model, boolean computeCores, Vacuity.VacuityComputation computationType, boolean b) {
		dom = VacuityBDDs.domains(model);
		envMap = implied(model.getEnvBehaviorInfo(), computeCores);
		sysMap = implied(model.getSysBehaviorInfo(), computeCores);
	}

	public Map<Integer, List<Integer>> getSysMap() {
		return sysMap;
	}

	public Map<Integer, List<Integer>> getEnvMap() {
		return envMap;
	}

	public void free() {
		if (dom != null) {
			dom.free();
			dom = null;
		}
	}

	private Map<Integer, List<Integer>> implied(List<BehaviorInfo> all, boolean computeCores) {
		Map<Integer, List<Integer>> res = new TreeMap<>();
		for (BehaviorInfo b : all) {
			if (res.containsKey(b.traceId)) {
				continue;
			}
			List<BehaviorInfo> premise = null;
			List<BehaviorInfo> safeties = new ArrayList<>();
			for (BehaviorInfo o : all) {
				if (o.traceId == b.traceId) {
					continue;
				}
				if (o.isSafety() || (b.isInitial() && o.isInitial())) {
					safeties.add(o);
				}
				if (premise == null && b.isJustice() && o.isJustice() && implies(List.of(o), b)) {
					premise = List.of(o);
				}
			}
			if (premise == null && implies(safeties, b)) {
				premise = safeties;
				if (computeCores) {
					for (BehaviorInfo o : new ArrayList<>(premise)) {
						premise.remove(o);
						if (!implies(premise, b)) {
							premise.add(o);
						}
					}
				}
			}
			if (premise != null) {
				res.put(b.traceId, premise.stream().map(o -> o.traceId).distinct().sorted().toList());
			}
		}
		return res;
	}

	/** does the conjunction of the premise imply b (over valid codes)? */
	private boolean implies(List<BehaviorInfo> premise, BehaviorInfo b) {
		BDD s = dom.id();
		BDD ini = Env.TRUE();
		for (BehaviorInfo o : premise) {
			if (o.isSafety()) {
				s.andWith(o.safety.id());
			} else if (o.isInitial()) {
				ini.andWith(o.initial.id());
			} else {
				s.andWith(o.justice.id());
			}
		}
		BDD assumed;
		BDD target;
		if (b.isInitial()) {
			assumed = s.exist(Env.globalPrimeVars()).andWith(ini);
			target = b.initial;
		} else if (b.isSafety()) {
			assumed = s.id();
			ini.free();
			target = b.safety;
		} else {
			ini.free();
			target = b.justice;
			if (premise.size() == 1 && premise.get(0).isJustice()) {
				assumed = s.id();
			} else { // states entered by a step and left by a step
				BDD entered = s.exist(Env.globalUnprimeVars());
				assumed = Env.unprime(entered).andWith(s.exist(Env.globalPrimeVars()));
				entered.free();
			}
		}
		s.free();
		BDD check = assumed.impWith(target.id());
		boolean res = check.isOne();
		check.free();
		return res;
	}
}
