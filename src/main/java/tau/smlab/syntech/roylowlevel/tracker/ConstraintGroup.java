/*
 * Pairs a name with a set of constraint trackers; getConstraints returns the stored set itself,
 * not a copy.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.util.Set;

public class ConstraintGroup {
    public final String name;
    public final Set<ConstraintTracker> cons;

    public ConstraintGroup(String name, Set<ConstraintTracker> cons) {
        this.name = name;
        this.cons = cons;
    }

    public Set<ConstraintTracker> getConstraints() {
        return this.cons;
    }
    
}
