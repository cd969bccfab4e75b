/*
 * Extends the game-input constraint with raw BDD bytes and their domain list, passing null to the
 * parent as its second argument.
 */
package tau.smlab.syntech.roylowlevel.general;

import java.util.List;

import net.sf.javabdd.BDDDomain;

import tau.smlab.syntech.gameinput.model.Constraint;

public class TempConstraint extends Constraint {

	public transient byte[] bdd;
	public transient List<BDDDomain> doms;

	/**
	 * True for any non-null array, even an empty one.
	 */
	public boolean isBDD() {
		if (bdd != null) {
			return true;
		} else {
			return false;
		}
	}

	public TempConstraint(byte[] bdd, Kind kind, String name, int traceID, List<BDDDomain> doms) {
		super(kind, null, name, traceID);
		this.bdd = bdd;
		this.doms = doms;
	}

}
