/*
 * Names a set of domain pairs and exposes the union of their variables, while its identifier is
 * built from the group name.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.util.Set;
import java.util.stream.Collectors;

public class DomainGroup extends TrackerWithVars {

    public final String name;

    public final Set<DomainTrackerPair> domainPairs;

    public DomainGroup(String name, Set<DomainTrackerPair> domainPairs) {
        this.name = name;
        this.domainPairs = domainPairs;
    }

    @Override
    public String toString() {
        return "DomainGroup" + "{" + (name) + "}";
    }

    @Override
    public Set<Integer> getVars(
        
    ) {
        // Overrides the base version because this class never sets the inherited doms field. Each
        // pair's variables are merged and duplicates dropped.
        return this.domainPairs.stream().flatMap(dp -> dp.getVars().stream()).collect(Collectors.toSet());
    }

    @Override
    public String getIdentifier(
        
    ) {
        return "DomGroup: " + this.name;
    }

}
