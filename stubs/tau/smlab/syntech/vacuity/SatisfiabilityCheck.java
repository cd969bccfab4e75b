// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.vacuity;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.List;
import java.util.Set;

import net.sf.javabdd.BDD;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;

/**
 * Are all constraints of both players together satisfiable: is there an initial state from
 * which an infinite run of env.trans & sys.trans visits every justice infinitely often?
 */
public class SatisfiabilityCheck {

	private static GameModel model;

	public void init(GameModel m, boolean computeCores, Vacuity.VacuityComputation computationType, boolean b) {
		model = m;
	}

	public static boolean compute() {
		PlayerModule env = model.getEnv();
		PlayerModule sys = model.getSys();
		BDD ini = env.initial().and(sys.initial());
		BDD trans = env.trans().and(sys.trans());
		List<BDD> just = new ArrayList<>();
		for (PlayerModule p : List.of(env, sys)) {
			for (int i = 0; i < p.justiceNum(); i++) {
				just.add(p.justiceAt(i));
			}
		}
		BDD dom = VacuityBDDs.domains(model);
		boolean res = VacuityBDDs.satisfiable(ini, trans, just, dom);
		dom.free();
		ini.free();
		trans.free();
		return res;
	}

	/** trace ids of a deletion-minimal unsatisfiable subset of all behaviors (empty if they are satisfiable) */
	public static List<Integer> getCore() {
		List<BehaviorInfo> all = new ArrayList<>(model.getEnvBehaviorInfo());
		all.addAll(model.getSysBehaviorInfo());
		Set<Integer> core = new TreeSet<>();
		all.forEach(b -> core.add(b.traceId));
		if (satisfiable(all, core)) {
			return new ArrayList<>();
		}
		for (Integer id : new ArrayList<>(core)) {
			core.remove(id);
			if (satisfiable(all, core)) {
				core.add(id);
			}
		}
		return new ArrayList<>(core);
	}

	private static boolean satisfiable(List<BehaviorInfo> all, Set<Integer> ids) {
		BDD dom = VacuityBDDs.domains(model);
		BDD ini = dom.id();
		BDD trans = dom.id();
		List<BDD> just = new ArrayList<>();
		for (BehaviorInfo b : all) {
			if (!ids.contains(b.traceId)) {
				continue;
			}
			if (b.isInitial()) {
				ini.andWith(b.initial.id());
			}
			if (b.isSafety()) {
				trans.andWith(b.safety.id());
			}
			if (b.isJustice()) {
				just.add(b.justice);
			}
		}
		boolean res = VacuityBDDs.satisfiable(ini, trans, just, dom);
		dom.free();
		ini.free();
		trans.free();
		return res;
	}

	public void free() {
		model = null;
	}
}
