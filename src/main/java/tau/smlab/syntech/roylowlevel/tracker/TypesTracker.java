/*
 * Collects distinct type trackers, skipping any equal to one already held, and can then freeze the
 * set against later changes.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TypesTracker implements Serializable {
    private Set<TypeTracker> types = new HashSet<TypeTracker>();

    public void add(TypeTracker type) {
        if (!types.stream().anyMatch(x -> x.equals(type))) {
            types.add(type);
        }

    }

    public void makeUnmodificable() {
        // After this, adding an equal type is still skipped quietly, but adding a new type throws,
        // because the set becomes an unmodifiable view.
        this.types = Collections.unmodifiableSet(types);
    }

    public Set<TypeTracker> getTypes() {
        return types;
    }
}
