/*
 * Tracker of a trigger: a named group of constraints, its auxiliary domain pair and its reductions
 * as the caller gives them, plus a fixed numeric id.
 */
package tau.smlab.syntech.roylowlevel.tracker.complex;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;

public class TriggerTracker extends ComplexTrackerWithAux {
	public final int id;

	public TriggerTracker(String name, List<ConstraintTracker> cons, int id, Pair<DomainTracker, DomainTracker> auxDom,
			Collection<String> reduced) {
		super(name, cons, auxDom, reduced);
		this.id = id;
	}
}
