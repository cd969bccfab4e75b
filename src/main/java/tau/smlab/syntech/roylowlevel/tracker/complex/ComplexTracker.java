package tau.smlab.syntech.roylowlevel.tracker.complex;

import java.util.List;

import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.Tracker;

/**
 * A named group of the constraints that one spec element (pattern, trigger,
 * monitor or counter) was translated into.
 */
public abstract class ComplexTracker extends Tracker {
	protected final String name;
	protected final List<ConstraintTracker> cons;

	public ComplexTracker(String name, List<ConstraintTracker> cons) {
		this.name = name;
		this.cons = cons;
	}

	public String getName() {
		return name;
	}

	public List<ConstraintTracker> getConstraints() {
		return cons;
	}

	@Override
	public String getIdentifier() {
		return getClass().getSimpleName() + ": " + name;
	}
}
