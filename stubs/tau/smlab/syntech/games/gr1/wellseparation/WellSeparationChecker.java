// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.games.gr1.wellseparation;

import java.util.ArrayList;
import java.util.List;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDVarSet;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;

/**
 * Checks whether the assumptions are well-separated: the system (constrained by its initial and
 * safety guarantees for SPEC, by nothing but the constraints of the aux variables the assumptions
 * read for NONE) cannot force the environment to violate its assumptions (reach a state where the
 * environment has no legal move, or visit some environment justice only finitely often).
 */
public class WellSeparationChecker {

	public enum Systems {
		SPEC, NONE
	}

	public enum Positions {
		ALL, REACH
	}

	/** the environment side of a check: initial states, transitions, justices */
	private static class Asm {
		BDD ini = Env.TRUE();
		BDD trans = Env.TRUE();
		List<BDD> just = new ArrayList<>();

		void free() {
			ini.free();
			trans.free();
			just.forEach(BDD::free);
		}
	}

	private PlayerModule env;
	private PlayerModule sys;
	private BDD sysIni;
	private BDD sysTrans;
	private BDDVarSet sysPrimes;
	private BDDVarSet envPrimes;

	public List<String> diagnose(GameModel model, Systems systems) throws Exception {
		setSystem(model, systems);
		Asm asm = new Asm();
		asm.ini.andWith(env.initial().id());
		asm.trans.andWith(env.trans().id());
		for (int i = 0; i < env.justiceNum(); i++) {
			asm.just.add(env.justiceAt(i).id());
		}
		List<String> res = new ArrayList<>();
		if (violated(asm, Positions.ALL)) {
			res.add("The system can force a violation of the environment assumptions from ALL initial states.");
		} else if (violated(asm, Positions.REACH)) {
			res.add("The system can force a violation of the environment assumptions from some REACHable states.");
		}
		asm.free();
		freeSystem();
		return res;
	}

	/** a minimal subset of the assumptions (deletion-based) that is still not well-separated w.r.t. positions */
	public List<BehaviorInfo> computeCore(GameModel model, Systems systems, Positions positions) throws Exception {
		setSystem(model, systems);
		List<BehaviorInfo> core = new ArrayList<>(model.getEnvBehaviorInfo());
		if (!violatedBy(core, positions)) {
			freeSystem();
			return new ArrayList<>();
		}
		for (BehaviorInfo b : new ArrayList<>(core)) {
			core.remove(b);
			if (!violatedBy(core, positions)) {
				core.add(b);
			}
		}
		freeSystem();
		return core;
	}

	private boolean violatedBy(List<BehaviorInfo> behaviors, Positions positions) {
		Asm asm = new Asm();
		for (BehaviorInfo b : behaviors) {
			if (b.isInitial()) {
				asm.ini.andWith(b.initial.id());
			}
			if (b.isSafety()) {
				asm.trans.andWith(b.safety.id());
			}
			if (b.isJustice()) {
				asm.just.add(b.justice.id());
			}
		}
		boolean res = violated(asm, positions);
		asm.free();
		return res;
	}

	private void setSystem(GameModel model, Systems systems) {
		env = model.getEnv();
		sys = model.getSys();
		sysIni = domains(sys, false);
		sysTrans = domains(sys, true);
		if (systems == Systems.SPEC) {
			sysIni.andWith(sys.initial().id());
			sysTrans.andWith(sys.trans().id());
			return;
		}
		// NONE: keep only the sys constraints that define aux variables read by the assumptions
		List<Integer> auxVars = new ArrayList<>();
		for (ModuleBDDField f : sys.getAuxFields()) {
			if (model.getEnvBehaviorInfo().stream().anyMatch(b -> reads(b, f.getDomain().vars()))) {
				for (int v : f.getDomain().vars()) {
					auxVars.add(v);
				}
				for (int v : f.getOtherDomain().vars()) {
					auxVars.add(v);
				}
			}
		}
		int[] aux = auxVars.stream().mapToInt(Integer::intValue).toArray();
		for (BehaviorInfo b : model.getSysBehaviorInfo()) {
			if (b.isInitial() && reads(b, aux)) {
				sysIni.andWith(b.initial.id());
			}
			if (b.isSafety() && reads(b, aux)) {
				sysTrans.andWith(b.safety.id());
			}
		}
	}

	private void freeSystem() {
		sysIni.free();
		sysTrans.free();
	}

	private static boolean reads(BehaviorInfo b, int[] vars) {
		BDD bdd = b.isInitial() ? b.initial : b.isSafety() ? b.safety : b.justice;
		BDDVarSet supp = bdd.support();
		int[] used = supp.toArray();
		supp.free();
		for (int u : used) {
			for (int v : vars) {
				if (u == v) {
					return true;
				}
			}
		}
		return false;
	}

	/** valid codes of the player's variables, primed or unprimed */
	private static BDD domains(PlayerModule p, boolean primed) {
		BDD res = Env.TRUE();
		for (ModuleBDDField f : p.getAllFields()) {
			res.andWith(primed ? f.getOtherDomain().domain() : f.getDomain().domain());
		}
		return res;
	}

	/** states from which the environment (moves envTrans) forces the next state into s against sysTrans */
	private BDD cpre(BDD envTrans, BDD s) {
		BDD sPrimed = Env.prime(s);
		BDD sysAll = sysTrans.imp(sPrimed);
		sPrimed.free();
		BDD forced = sysAll.forAll(sysPrimes);
		sysAll.free();
		BDD res = envTrans.relprod(forced, envPrimes);
		forced.free();
		return res;
	}

	/**
	 * Does the system force a violation of asm: from all initial states (ALL) or from some
	 * reachable state (REACH)?
	 */
	private boolean violated(Asm asm, Positions positions) {
		// env keeps its assumptions: nu Z. and_i mu Y. (a_i & cpre(Z)) | cpre(Y)
		List<BDD> just = asm.just.isEmpty() ? List.of(Env.TRUE()) : asm.just;
		BDD envTrans = asm.trans.and(domains(env, true));
		sysPrimes = sys.modulePrimeVars();
		envPrimes = env.modulePrimeVars();
		BDD z = Env.TRUE();
		while (true) {
			BDD zOld = z.id();
			for (BDD a : just) {
				BDD az = cpre(envTrans, z).andWith(a.id());
				BDD y = Env.FALSE();
				while (true) {
					BDD yNew = cpre(envTrans, y).orWith(az.id());
					boolean fix = yNew.equals(y);
					y.free();
					y = yNew;
					if (fix) {
						break;
					}
				}
				az.free();
				z.andWith(y);
			}
			boolean fix = z.equals(zOld);
			zOld.free();
			if (fix) {
				break;
			}
		}
		BDD sysWins = z.not();
		z.free();
		BDD envIni = asm.ini.and(domains(env, false));
		boolean res;
		if (positions == Positions.ALL) {
			// every env initial choice has a sys initial choice from which the violation is forced
			BDD choice = sysIni.and(sysWins).exist(sys.moduleUnprimeVars());
			BDD all = envIni.imp(choice);
			res = all.isOne();
			all.free();
			choice.free();
		} else {
			BDD trans = envTrans.and(sysTrans);
			BDD reach = envIni.and(sysIni);
			while (true) {
				BDD succ = reach.relprod(trans, Env.globalUnprimeVars());
				BDD next = Env.unprime(succ).orWith(reach.id());
				succ.free();
				boolean fix = next.equals(reach);
				reach.free();
				reach = next;
				if (fix) {
					break;
				}
			}
			reach.andWith(sysWins.id());
			res = !reach.isZero();
			reach.free();
			trans.free();
		}
		envIni.free();
		sysWins.free();
		envTrans.free();
		return res;
	}
}
