// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.games.gr1;

import net.sf.javabdd.BDD;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.jtlv.Env;

/**
 * The same GR(1) game, solved with the sys justices separated: each Z iteration computes the
 * least Y fixpoint of every sys justice from the same Z, then intersects them all. Same region,
 * same verdict, same static counters as GR1GameImplC.
 */
public class GR1SeparatedGameImplC extends GR1GameImplC {

	public GR1SeparatedGameImplC(GameModel model) {
		super(model);
	}

	@Override
	protected BDD computeWin() {
		BDD z = Env.TRUE();
		while (true) {
			Env.getFactory().incTotalZFixpoints();
			BDD zNew = z.id();
			for (BDD j : sysJ) {
				zNew.andWith(leastY(z, j));
			}
			boolean fix = zNew.equals(z);
			z.free();
			z = zNew;
			if (fix) {
				return z;
			}
		}
	}
}
