// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.vacuity;

import java.util.List;

import net.sf.javabdd.BDD;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;

/** BDD computations shared by the vacuity checks (runs of env.trans & sys.trans). */
class VacuityBDDs {

	/** valid codes of all variables of both players, unprimed and primed */
	static BDD domains(GameModel m) {
		BDD res = Env.TRUE();
		for (PlayerModule p : List.of(m.getEnv(), m.getSys())) {
			for (ModuleBDDField f : p.getAllFields()) {
				res.andWith(f.getDomain().domain());
				res.andWith(f.getOtherDomain().domain());
			}
		}
		return res;
	}

	/** states with a successor in s under trans */
	static BDD pre(BDD trans, BDD s) {
		BDD sPrimed = Env.prime(s);
		BDD res = trans.relprod(sPrimed, Env.globalPrimeVars());
		sPrimed.free();
		return res;
	}

	/** states reachable from ini under trans (both restricted to valid codes by dom) */
	static BDD reachable(BDD ini, BDD trans, BDD dom) {
		BDD t = trans.and(dom);
		BDD reach = ini.and(dom).exist(Env.globalPrimeVars());
		while (true) {
			BDD succ = reach.relprod(t, Env.globalUnprimeVars());
			BDD next = Env.unprime(succ).orWith(reach.id());
			succ.free();
			boolean fix = next.equals(reach);
			reach.free();
			reach = next;
			if (fix) {
				t.free();
				return reach;
			}
		}
	}

	/**
	 * Is there an initial state from which an infinite path under trans visits every justice
	 * infinitely often?
	 */
	static boolean satisfiable(BDD ini, BDD trans, List<BDD> justices, BDD dom) {
		BDD z = fair(trans, justices, dom);
		z.andWith(ini.and(dom));
		boolean res = !z.isZero();
		z.free();
		return res;
	}

	/** states with an infinite path under trans visiting every justice infinitely often: nu Z. and_k EX E[Z U (Z & J_k)] */
	static BDD fair(BDD trans, List<BDD> justices, BDD dom) {
		BDD t = trans.and(dom);
		List<BDD> just = justices.isEmpty() ? List.of(Env.TRUE()) : justices;
		BDD z = Env.TRUE();
		while (true) {
			BDD zOld = z.id();
			for (BDD j : just) {
				BDD target = z.and(j);
				BDD y = Env.FALSE();
				while (true) {
					BDD yNew = pre(t, y).andWith(z.id()).orWith(target.id());
					boolean fix = yNew.equals(y);
					y.free();
					y = yNew;
					if (fix) {
						break;
					}
				}
				target.free();
				z.andWith(pre(t, y));
				y.free();
			}
			boolean fix = z.equals(zOld);
			zOld.free();
			if (fix) {
				break;
			}
		}
		t.free();
		return z;
	}
}
