/*
 * Keeps the sets of trackers built for one model, one set per kind of tracker, plus a two-way map
 * between each Constraint and its tracker. Domains can be looked up by name and prime flag, by
 * their BDD domain name (nameWithPrimeWithArr), or by identifier. The first lookup takes the first
 * match, while the other two insist on exactly one. Other methods derive views from the shared
 * sets, such as variable ids per domain, aux and system domains, domain pairs that no constraint
 * uses, and how often each domain appears across constraints.
 */
package tau.smlab.syntech.roylowlevel.run;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.roylowlevel.general.VHelpers;
import tau.smlab.syntech.roylowlevel.tracker.ArrayTracker;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;
import tau.smlab.syntech.roylowlevel.tracker.Tracker;
import tau.smlab.syntech.roylowlevel.tracker.TypesTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.ComplexTrackerWithAux;
import tau.smlab.syntech.roylowlevel.tracker.complex.CounterTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.MonitorTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.PatternTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.TriggerTracker;

public class ModelTracker implements Serializable {
    public Set<ConstraintTracker> constraints = new HashSet<>();
    public Set<TriggerTracker> triggers = new HashSet<>();
    public Set<PatternTracker> patterns = new HashSet<>();
    public Set<DomainTracker> domains = new HashSet<>();
    public Set<MonitorTracker> monitors = new HashSet<>();
    public Set<ArrayTracker> arrays = new HashSet<>();
    public Set<CounterTracker> counters = new HashSet<>();
    public TypesTracker types = new TypesTracker();
    public Set<DomainTrackerPair> domainsPair = new HashSet<>();
    /**
     * Two-way map, so a ConstraintTracker can be traced back to its Constraint. Per the
     * commons-collections BidiMap contract, putting a tracker that is already a value removes the
     * key it had before.
     */
    public DualHashBidiMap<Constraint, ConstraintTracker> map = new DualHashBidiMap<>();

    /**
     * Keyed by nameWithPrimeWithArr, the same key getDom(String) matches on. If two domains share
     * a key, the one iterated later replaces the earlier one, and HashSet iteration order is
     * unspecified.
     */
    public Map<String, Integer[]> getAllDomainsAsMap() {
        Map<String, Integer[]> domainMap = new HashMap<>();
        for (DomainTracker variable : domains) {
            String domainName = variable.nameWithPrimeWithArr();
            domainMap.put(domainName, variable.vars.toArray(new Integer[0]));
        }
        return domainMap;
    }

    public Set<String> getAllDomainsAsString() {
        // Collecting into a Set already merges equal names before VHelpers.verifyNoDuplicates sees
        // them.
        Set<String> out = domains.stream().map(x -> x.getName()).collect(Collectors.toSet());
        VHelpers.verifyNoDuplicates(out);
        return out;
    }

    public Set<DomainTracker> getAuxDomains() {
        return domains.stream().filter(x -> x.varOf == DomainTracker.OfPlayer.AUX).collect(Collectors.toSet());
    }

    /**
     * Always looks up the unprimed domain, and throws if none exists.
     */
    public Set<Integer> getDomVars(String name) {
        return getDom(name, false).vars;
    }

    /**
     * Returns the first domain whose name and prime flag both match. If several match, which one
     * is returned depends on HashSet order. A miss throws a RuntimeException naming both values,
     * which the catch rethrows after printing an empty line.
     */
    public DomainTracker getDom(String varName, boolean isPrime) {
        try {
            return this.domains.stream().filter(x -> x.name.equals(varName) && x.isPrime==isPrime).findFirst()
                    .orElseThrow(() -> new RuntimeException("No domain found with name: " + varName + " and isPrime=" + isPrime));
        }catch (Exception e){
            System.out.println();
            throw  e;
        }
    }

    /**
     * Unlike getDom(String, boolean), this collects every match, so the BDD domain name must
     * identify exactly one tracker. Zero or several matches throw IllegalStateException.
     */
    public DomainTracker getDom(String bdddomainName) throws IllegalStateException {
        // Use stream to find the matching DomainTracker
        List<DomainTracker> matches = this.domains.stream()
                .filter(x -> x.nameWithPrimeWithArr().equals(bdddomainName))
                .collect(Collectors.toList());

        if (matches.size() == 0) {
            throw new IllegalStateException("No DomainTracker found for BDD domain name: " + bdddomainName);
        }

        if (matches.size() > 1) {
            throw new IllegalStateException("Multiple DomainTrackers found for BDD domain name: " + bdddomainName);
        }

        return matches.get(0); // Return the matching DomainTracker
    }

    /**
     * Same exactly-one rule applied to identifiers. No match throws IllegalArgumentException and
     * several matches throw IllegalStateException.
     */
    public DomainTracker getDomByIdentifier(String id) {
        List<DomainTracker> matchingDomains = domains.stream()
                .filter(domain -> domain.getIdentifier().equals(id))
                .collect(Collectors.toList());

        if (matchingDomains.isEmpty()) {
            throw new IllegalArgumentException("No domain found with identifier: " + id);
        }
        if (matchingDomains.size() > 1) {
            throw new IllegalStateException("Multiple domains found with identifier: " + id);
        }

        return matchingDomains.get(0);
    }

    public Set<DomainTracker> getSysDomains() {
        return domains.stream().filter(x -> x.varOf == DomainTracker.OfPlayer.SYS).collect(Collectors.toSet());
    }

    /**
     * All collections write into one map keyed by identifier. On a clash, a later put replaces an
     * earlier one, so the put order decides the winner and patterns are put last.
     */
    public Map<String, Tracker> getNames() {
        Map<String, Tracker> result = new HashMap<>();
        arrays.forEach(tracker -> result.put(tracker.getIdentifier(), tracker));
        domains.forEach(tracker -> result.put(tracker.getIdentifier(), tracker));
        constraints.forEach(tracker -> result.put(tracker.getIdentifier(), tracker));
        domains.forEach(tracker -> result.put(tracker.getIdentifier(), tracker));
        counters.forEach(tracker -> result.put(tracker.getIdentifier(), tracker));
        triggers.forEach(tracker -> result.put(tracker.getIdentifier(), tracker));
        patterns.forEach(tracker -> result.put(tracker.getIdentifier(), tracker));

        return result;
    }

    /**
     * Rebuilds the whole identifier map on every call, so each lookup costs time linear in the
     * number of trackers.
     */
    public Tracker getTracker(String name) {
        Tracker tracker = this.getNames().get(name);
        if (tracker == null) {
            throw new RuntimeException("Tracker not found for name: " + name);
        }
        return tracker;
    }

    public Set<DomainTrackerPair> getUnusedDomains(){
        // Every domain mentioned by any constraint is mapped to its pair through
        // getDomainPair(dom.name). That call throws NoSuchElementException if some domain has no
        // pair.
        Set<DomainTrackerPair> used= constraints.stream().flatMap(x->x.getDomains().stream().map(dom->this.getDomainPair(dom.name))).collect(Collectors.toSet());
        // The result is domainsPair minus the used pairs, computed on a copy so domainsPair itself
        // is left unchanged. For example, with pairs {x, y, z} and constraints mentioning only x,
        // the result is {y, z}.
        Set<DomainTrackerPair> unusedDoms=new HashSet<>(this.domainsPair);
        unusedDoms.removeAll(used);
        return unusedDoms;
    }

    /**
     * Merges triggers, patterns and counters into one set typed by their common supertype.
     */
    public Set<ComplexTrackerWithAux> getComplexTrackers() {
        return Stream.of(triggers.stream(), patterns.stream(), counters.stream())
                .flatMap(stream -> stream)
                .collect(Collectors.toSet());
    }

    /**
     * Counts, for each domain identifier, how many constraints include that domain. Because
     * getDoms returns a Set, a domain counts at most once per constraint. For example, if x
     * appears in c1 and c2 and y only in c2, the map is {x=2, y=1}. A domain used by no constraint
     * is absent from the map rather than mapped to 0.
     */
    public static Map<String, Integer> calculateDomainFrequencies(ModelTracker tracker) {
        Map<String, Integer> frequencyMap = new HashMap<>();

        for (ConstraintTracker constraint : tracker.constraints) {

            Set<DomainTracker> domainsInConstraint = constraint.getDoms();

            for (DomainTracker domain : domainsInConstraint) {
                String domainIdentifier = domain.getIdentifier();
                frequencyMap.put(domainIdentifier, frequencyMap.getOrDefault(domainIdentifier, 0) + 1);
            }
        }

        return frequencyMap;
    }

    public DomainTrackerPair getDomainPair(String name){
        // Matches on either name or identifier and takes the first hit. With no hit, Optional.get
        // throws NoSuchElementException.
        return domainsPair.stream().filter(x->x.name.equals(name)||x.getIdentifier().equals(name)).findFirst().get();
    }
}
