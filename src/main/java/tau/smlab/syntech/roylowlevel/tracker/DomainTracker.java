/*
 * Records one BDD domain variable: its name, type, owning player, prime and auxiliary flags, and
 * optionally the array it belongs to. Its BDD variable indices start as null and are filled by
 * update from a BDDDomain; getVars, equals and hashCode all read them. The static getVars looks up
 * trackers by name in a given set. The name helpers build display forms that add a prime mark and
 * can drop an array index suffix.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.javabdd.BDDDomain;

import tau.smlab.syntech.roylowlevel.general.GHelpers;

public class DomainTracker extends Tracker {
    /**
     * Which player owns the variable; equals compares it.
     */
    public enum OfPlayer {
        ENV,
        SYS,
        AUX
    }

    public final String name;
    public final TypeTracker type;
    public ArrayTracker itsArray;
    public boolean isInArray;
    public final OfPlayer varOf;
    public final boolean isPrime;
    /**
     * Stays null until update runs, and each later call to update replaces it.
     */
    public Set<Integer> vars;
    public final boolean isAux;

    public DomainTracker(String name, TypeTracker type, OfPlayer of, boolean isPrime, boolean isAux) {
        this.name = name;
        this.type = type;
        this.varOf = of;
        this.isInArray = false;
        this.itsArray = null;
        this.isPrime = isPrime;
        this.isAux = isAux;
    }

    /**
     * Delegates to the plain constructor first, then marks the domain as belonging to arr.
     */
    public DomainTracker(String name, TypeTracker type, OfPlayer of, ArrayTracker arr, boolean isPrime, boolean isAux) {
        this(name, type, of, isPrime, isAux);
        this.isInArray = true;
        this.itsArray = arr;
    }

    public Set<Integer> getVars(
        
    ) {
        return this.vars;
    }

    /**
     * Collectors.toMap throws IllegalStateException if two trackers in vars share a name. Any
     * requested name that is absent throws NoSuchElementException. Repeated names in varNames
     * yield a single element in the result.
     */
    public static Set<DomainTracker> getVars(Set<DomainTracker> vars, Collection<String> varNames) {
        Map<String, DomainTracker> varMap = vars.stream().collect(Collectors.toMap(vt -> vt.name, vt -> vt));
        return varNames.stream().map(name -> {
            DomainTracker vt = varMap.get(name);
            if (vt == null)
                throw new NoSuchElementException("Variable not found: " + name);
            return vt;
        }).collect(Collectors.toSet());

    }

    public String toStringName(
        
    ) {
        return this.name;
    }

    @Override
    public boolean equals(
        Object obj
    ) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DomainTracker that = (DomainTracker) obj;

        // isAux is not part of equality. isPrime is compared but left out of hashCode, which still
        // gives equal objects equal hashes.
        if (this.isInArray != that.isInArray) {
            return false;
        }
        if (!Objects.equals(this.name, that.name)) {
            return false;
        }
        if (!Objects.equals(this.type, that.type)) {
            return false;
        }
        if (!Objects.equals(this.isPrime, that.isPrime)) {
            return false;
        }
        if (!Objects.equals(this.vars, that.vars)) {
            return false;
        }
        // Delegates to ArrayTracker.equals, which compares type and dimensions but not ID.
        if (!Objects.equals(this.itsArray, that.itsArray)) {
            return false;
        }
        return this.varOf == that.varOf;
    }

    @Override
    public int hashCode() {
        // Because vars is hashed, calling update on a tracker already held in a hash-based set or
        // map changes its hash code.
        return Objects.hash(name, type, vars, itsArray, this.isInArray, varOf);
    }

    /**
     * BDDDomain.vars() returns the domain's BDD variable indices as an int array; they are boxed
     * so they can go into a set.
     */
    public void update(BDDDomain dom) {
        Integer[] domVars = GHelpers.convertIntArrayToIntegerArray(dom.vars());
        this.vars = new HashSet<>(Arrays.asList(domVars));
    }

    @Override
    public String toString() {
        return "{ " + this.name + "; " + this.type + "; isPrime: " + this.isPrime + "; Vars: " + this.vars + " }";
    }

    /**
     * Cuts at the first '[', so a primed "a[1][2]" becomes "a'".
     */
    public String nameWithPrimeNoArr(
        
    ) {
        String name = this.name;

        int bracketIndex = name.indexOf('[');
        if (bracketIndex != -1) {
            name = name.substring(0, bracketIndex);
        }
        if (isPrime) {
            return name + "\'";
        }
        return name;
    }

    /**
     * Keeps any index suffix, so a primed "x[2]" becomes "x[2]'".
     */
    public String nameWithPrimeWithArr(
        
    ) {
        String name = this.name;
        if (isPrime) {
            return name + "\'";
        }
        return name;
    }

    public String getName() {
        return nameWithPrimeWithArr();
    }

    @Override
    public String getIdentifier() {
        // A primed "x" gives "DOM {x'}".
        return "DOM {" + this.getName() + "}";

    }

    public boolean getIsAux(
    ) {
        return isAux;
    }
}
