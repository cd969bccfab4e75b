/*
 * Adds a domain set to a tracker and derives its variables as the union of every domain's
 * variables.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.util.Set;
import java.util.stream.Collectors;

public abstract class TrackerWithVars extends Tracker {
    protected Set<DomainTracker> doms;
    
    protected Set<Integer> varsIntegers;

    public Set<DomainTracker> getDomains(
        
    ) {
        return this.doms;
    }

    public Set<DomainTracker> getDoms(
        
    ) {
        return this.getDomains();
    }


    public Set<Integer> getVars(
        
    ) {
        // doms must be set before this runs, or the stream call throws. The varsIntegers field is
        // not consulted.
        return this.doms.stream().flatMap(x -> x.getVars().stream()).collect(Collectors.toSet());
    }

    public Set<Integer> getActuallyUsedVars(
        
    ) {
        // Gives the same union as getVars.
        return this.doms.stream().flatMap(x -> x.getVars().stream()).collect(Collectors.toSet());
    }

}
