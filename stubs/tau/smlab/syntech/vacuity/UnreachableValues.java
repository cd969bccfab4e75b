// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.vacuity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDD;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;

/**
 * Values of a player's (non-aux) variables that no state of a run takes: a state reachable from the
 * initial states under env.trans & sys.trans from which the run can go on forever. Each is
 * reported as a BehaviorInfo whose safety is "var = value".
 */
public class UnreachableValues {

	private Map<BehaviorInfo, List<Integer>> envMap = new LinkedHashMap<>();
	private Map<BehaviorInfo, List<Integer>> sysMap = new LinkedHashMap<>();

	public void init(GameModel model, boolean computeCores, Vacuity.VacuityComputation computationType, boolean b) {
		PlayerModule env = model.getEnv();
		PlayerModule sys = model.getSys();
		BDD ini = env.initial().and(sys.initial());
		BDD trans = env.trans().and(sys.trans());
		BDD dom = VacuityBDDs.domains(model);
		BDD reach = VacuityBDDs.reachable(ini, trans, dom);
		reach.andWith(VacuityBDDs.fair(trans, List.of(), dom));
		envMap = unreachable(env, reach);
		sysMap = unreachable(sys, reach);
		reach.free();
		dom.free();
		ini.free();
		trans.free();
	}

	private static Map<BehaviorInfo, List<Integer>> unreachable(PlayerModule p, BDD reach) {
		Map<BehaviorInfo, List<Integer>> res = new LinkedHashMap<>();
		for (ModuleBDDField f : p.getNonAuxFields()) {
			for (int i = 0; i < f.getDomain().size().intValue(); i++) {
				BDD val = f.getDomain().ithVar(i);
				BDD meet = reach.and(val);
				if (meet.isZero()) {
					BehaviorInfo info = new BehaviorInfo(null, val, null, -1);
					res.put(info, new ArrayList<>());
				} else {
					val.free();
				}
				meet.free();
			}
		}
		return res;
	}

	public Map<BehaviorInfo, List<Integer>> envUnreachMap() {
		return envMap;
	}

	public Map<BehaviorInfo, List<Integer>> sysUnreachMap() {
		return sysMap;
	}

	public void free() {
		envMap.keySet().forEach(b -> b.safety.free());
		sysMap.keySet().forEach(b -> b.safety.free());
	}
}
