/*
 * Serializable base for trackers: each subclass supplies an identifier string, and equalsToTracker
 * treats two trackers as matching when their identifiers are equal, including both being null.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.io.Serializable;
import java.util.Objects;

abstract public class Tracker implements Serializable{
    abstract public String getIdentifier();

    public boolean equalsToTracker(Tracker other) {
        if (Objects.equals(other.getIdentifier(), this.getIdentifier())) {
            return true;
        }

        return false;
    }
}
