// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.games.rabin;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.games.gr1.GR1GameImplC;
import tau.smlab.syntech.jtlv.Env;

/**
 * The environment's side of the GR(1) game (Rabin(1) condition), environment moves first;
 * the environment wins from
 * W = mu Z. or_j nu Y. and_i mu X. (!J_sys_j | cpre(Z)) & cpre(Y) & (J_env_i | cpre(X)),
 * the exact complement of the GR(1) system region. The flags name speed-ups of the host
 * library; they are kept but never change the computed region.
 */
public class RabinGameImplC {
	public static boolean DETECT_FIX_POINT_EARLY = false;
	public static boolean STOP_WHEN_WIN_FROM_SOME_INITIALS = false;
	public static boolean USE_FIXPOINT_RECYCLE = false;
	public static boolean SIMULTANEOUS_CONJUNCTION_ABSTRACTION = false;
	public static boolean DONT_SAVE_MEMORY = false;

	public static int numberOfReals = 0;
	public static int numberOfUnreals = 0;
	public static long totalRealTime = 0;
	public static long totalUnrealTime = 0;

	private final PlayerModule env;
	private final PlayerModule sys;
	private final BDD[] sysJ;
	private final BDD[] envJ;
	private RabinMemory mem;

	public RabinGameImplC(GameModel model) {
		env = model.getEnv();
		sys = model.getSys();
		sysJ = GR1GameImplC.justices(sys);
		envJ = GR1GameImplC.justices(env);
	}

	/** states from which the environment forces the next state into s */
	private BDD cpre(BDD s) {
		return env.controlStates(sys, s);
	}

	/** @return true iff the environment wins */
	public boolean checkRealizability() {
		long start = System.currentTimeMillis();
		BDD w = computeWin();
		Env.getFactory().setZ(w);
		mem = new RabinMemory(w);

		// some env initial choice against which every sys initial choice is in W
		BDD sysIni = sys.initial().and(GR1GameImplC.domains(sys));
		BDD allSys = sysIni.impWith(w.id());
		BDD forced = allSys.forAll(sys.moduleUnprimeVars());
		allSys.free();
		BDD envIni = env.initial().and(GR1GameImplC.domains(env));
		envIni.andWith(forced);
		boolean envWins = !envIni.isZero();
		envIni.free();

		long time = System.currentTimeMillis() - start;
		if (envWins) {
			numberOfUnreals++;
			totalUnrealTime += time;
		} else {
			numberOfReals++;
			totalRealTime += time;
		}
		return envWins;
	}

	/** least fixpoint over Z; after each sys justice Z is widened at once (Z := Z | Y_j) */
	private BDD computeWin() {
		BDDFactory fac = Env.getFactory();
		BDD z = Env.FALSE();
		while (true) {
			fac.incTotalZFixpoints();
			BDD zOld = z.id();
			for (BDD j : sysJ) {
				BDD notJz = cpre(z).orWith(j.not());
				BDD y = Env.TRUE();
				while (true) {
					fac.incTotalYFixpoints();
					BDD base = cpre(y).andWith(notJz.id());
					BDD yNew = Env.TRUE();
					for (BDD a : envJ) {
						BDD x = Env.FALSE();
						while (true) {
							fac.incTotalXFixpoints();
							BDD xNew = cpre(x).orWith(a.id()).andWith(base.id());
							boolean fix = xNew.equals(x);
							x.free();
							x = xNew;
							if (fix) {
								break;
							}
						}
						yNew.andWith(x);
					}
					base.free();
					boolean fix = yNew.equals(y);
					y.free();
					y = yNew;
					if (fix) {
						break;
					}
				}
				notJz.free();
				z.orWith(y);
			}
			boolean fix = z.equals(zOld);
			zOld.free();
			if (fix) {
				return z;
			}
		}
	}

	public RabinMemory getMem() {
		return mem;
	}

	/** frees the game's own BDDs; getMem().getWin() and the factory's Z stay with their owners */
	public void free() {
		for (BDD b : sysJ) {
			b.free();
		}
		for (BDD b : envJ) {
			b.free();
		}
	}
}
