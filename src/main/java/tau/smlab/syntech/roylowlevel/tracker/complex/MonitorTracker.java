/*
 * Tracker of a monitor: a named group of constraints with no auxiliary variable.
 */
package tau.smlab.syntech.roylowlevel.tracker.complex;

import java.util.List;

import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;

public class MonitorTracker extends ComplexTracker {
	public MonitorTracker(String name, List<ConstraintTracker> cons) {
		super(name, cons);
	}
}
