/*
 * Ties a variable's name and type to its primed and unprimed domains, its owning player and an
 * auxiliary flag. The domain and variable queries are built from these two domains rather than
 * from the inherited doms field, which this class never sets.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.util.Set;
import java.util.stream.Collectors;

public class DomainTrackerPair extends TrackerWithVars {
    public final String name;
    public final TypeTracker type;
    public final ArrayTracker itsArray;
    public final boolean isInArray;
    public final boolean isAux;
    public final DomainTracker.OfPlayer varOf;
    public final DomainTracker primeDom; 
    public final DomainTracker unprimeDom; 

    public DomainTrackerPair(String name, TypeTracker type, DomainTracker.OfPlayer of, DomainTracker primeDom, DomainTracker unprimeDom,boolean isAux){
        this.name = name;
        this.type = type;
        this.varOf = of;
        // This constructor always marks the pair as outside an array, leaving itsArray null.
        this.isInArray = false;
        this.itsArray = null;
        this.primeDom = primeDom;
        this.unprimeDom = unprimeDom;
        this.isAux = isAux;
    }

    @Override
    public String getIdentifier() {
        return "DomPair: " + this.name;
    }

    @Override
    public Set<DomainTracker> getDoms(
        
    ) {
        // Set.of rejects null and duplicate elements, so this throws if either domain is null or
        // if the two domains are equal.
        return Set.of(this.primeDom, this.unprimeDom);
    }
    
    @Override
    public Set<Integer> getVars(
        
    ) {
        return getDoms().stream().flatMap(x -> x.getVars().stream()).collect(Collectors.toSet());
    }

    @Override
    public Set<Integer> getActuallyUsedVars(
        
    ) {
        // Gives the same union as getVars; no variable is filtered out here.
        return getDoms().stream().flatMap(x -> x.getVars().stream()).collect(Collectors.toSet());
    }

    @Override
    public String toString(
    ) {
        return "{ " + this.name + "; " + this.type + "; }";
    }

   
    public String getName(){
        return this.name;
    }
}
