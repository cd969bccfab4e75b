// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.games.gr1;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;

/**
 * GR(1) game, environment moves first; the system wins from
 * Z = nu Z. and_j mu Y. or_i nu X. (J_sys_j & cox(Z)) | cox(Y) | (!J_env_i & cox(X)).
 * The flags name speed-ups of the host library; they are kept but never change the computed region.
 */
public class GR1GameImplC implements GR1Game {
	public static boolean DETECT_FIX_POINT_EARLY = false;
	public static boolean STOP_WHEN_INITIALS_LOST = false;
	public static boolean USE_FIXPOINT_RECYCLE = false;
	public static boolean SIMULTANEOUS_CONJUNCTION_ABSTRACTION = false;
	public static boolean DONT_SAVE = false;

	public static int numberOfReals = 0;
	public static int numberOfUnreals = 0;
	public static long totalRealTime = 0;
	public static long totalUnrealTime = 0;

	protected final PlayerModule env;
	protected final PlayerModule sys;
	protected final BDD[] sysJ;
	protected final BDD[] envJ;
	protected GR1Memory mem;

	public GR1GameImplC(GameModel model) {
		env = model.getEnv();
		sys = model.getSys();
		sysJ = justices(sys);
		envJ = justices(env);
	}

	/** the player's justices, or a single TRUE when it has none */
	public static BDD[] justices(PlayerModule p) {
		if (p.justiceNum() == 0) {
			return new BDD[] { Env.TRUE() };
		}
		BDD[] res = new BDD[p.justiceNum()];
		for (int i = 0; i < res.length; i++) {
			res[i] = p.justiceAt(i).id();
		}
		return res;
	}

	/** the valid codes of the player's variables (unprimed) */
	public static BDD domains(PlayerModule p) {
		BDD res = Env.TRUE();
		for (ModuleBDDField f : p.getAllFields()) {
			res.andWith(f.getDomain().domain());
		}
		return res;
	}

	/** states from which the system forces the next state into s */
	protected BDD cox(BDD s) {
		return sys.yieldStates(env, s);
	}

	@Override
	public boolean checkRealizability() {
		long start = System.currentTimeMillis();
		BDD z = computeWin();
		Env.getFactory().setZ(z);
		mem = new GR1Memory(z);

		// every env initial choice has a sys initial choice in Z
		BDD envIni = env.initial().and(domains(env));
		BDD sysIni = sys.initial().and(domains(sys));
		sysIni.andWith(z.id());
		BDD sysChoice = sysIni.exist(sys.moduleUnprimeVars());
		sysIni.free();
		BDD check = envIni.impWith(sysChoice);
		boolean real = check.isOne();
		check.free();

		long time = System.currentTimeMillis() - start;
		if (real) {
			numberOfReals++;
			totalRealTime += time;
		} else {
			numberOfUnreals++;
			totalUnrealTime += time;
		}
		return real;
	}

	/** greatest fixpoint over Z; after each sys justice Z is narrowed at once (Z := Z & Y_j) */
	protected BDD computeWin() {
		BDD z = Env.TRUE();
		while (true) {
			Env.getFactory().incTotalZFixpoints();
			BDD zOld = z.id();
			for (BDD j : sysJ) {
				z.andWith(leastY(z, j));
			}
			boolean fix = z.equals(zOld);
			zOld.free();
			if (fix) {
				return z;
			}
		}
	}

	/** mu Y. or_i nu X. (j & cox(z)) | cox(Y) | (!J_env_i & cox(X)) */
	protected BDD leastY(BDD z, BDD j) {
		BDDFactory fac = Env.getFactory();
		BDD jz = cox(z).andWith(j.id());
		BDD y = Env.FALSE();
		while (true) {
			fac.incTotalYFixpoints();
			BDD base = cox(y).orWith(jz.id());
			BDD yNew = Env.FALSE();
			for (BDD a : envJ) {
				BDD notA = a.not();
				BDD x = Env.TRUE();
				while (true) {
					fac.incTotalXFixpoints();
					BDD xNew = cox(x).andWith(notA.id()).orWith(base.id());
					boolean fix = xNew.equals(x);
					x.free();
					x = xNew;
					if (fix) {
						break;
					}
				}
				notA.free();
				yNew.orWith(x);
			}
			base.free();
			boolean fix = yNew.equals(y);
			y.free();
			y = yNew;
			if (fix) {
				jz.free();
				return y;
			}
		}
	}

	@Override
	public GR1Memory getMem() {
		return mem;
	}

	/** frees the game's own BDDs; getMem().getWin() and the factory's Z stay with their owners */
	@Override
	public void free() {
		for (BDD b : sysJ) {
			b.free();
		}
		for (BDD b : envJ) {
			b.free();
		}
	}
}
