/*
 * Tracker of a counter: a named group of constraints with an auxiliary domain pair, whose list of
 * reductions starts empty.
 */
package tau.smlab.syntech.roylowlevel.tracker.complex;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;

public class CounterTracker extends ComplexTrackerWithAux {
	public CounterTracker(String name, List<ConstraintTracker> cons, Pair<DomainTracker, DomainTracker> auxDom) {
		// The new mutable list lets reductions be added after construction.
		super(name, cons, auxDom, new ArrayList<>());
	}
}
