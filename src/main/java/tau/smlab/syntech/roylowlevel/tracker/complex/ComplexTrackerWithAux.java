package tau.smlab.syntech.roylowlevel.tracker.complex;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;

/**
 * A complex tracker that owns an auxiliary variable (its unprimed and primed
 * domain) and records the reductions applied to it.
 */
public abstract class ComplexTrackerWithAux extends ComplexTracker {
	private final Pair<DomainTracker, DomainTracker> auxDom;
	public Collection<String> reduced;

	public ComplexTrackerWithAux(String name, List<ConstraintTracker> cons, Pair<DomainTracker, DomainTracker> auxDom,
			Collection<String> reduced) {
		super(name, cons);
		this.auxDom = auxDom;
		this.reduced = reduced;
	}

	/**
	 * @return the pair (unprimed, primed) of the auxiliary variable's domains
	 */
	public Pair<DomainTracker, DomainTracker> getAuxDom() {
		return auxDom;
	}
}
