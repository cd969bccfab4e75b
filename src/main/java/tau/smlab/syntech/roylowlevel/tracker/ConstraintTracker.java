/*
 * Records one specification constraint: its id, name, spec text, owning player, type and kind
 * (initial, safety or justice), the domains it mentions, and optionally its BDD and source
 * Constraint. The constructor checks domains up front, equality and hashing use only the id, name
 * and spec, and the variable sets come from the inherited domain-based methods.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.javabdd.BDD;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.roylowlevel.general.TempConstraint;
import tau.smlab.syntech.roylowlevel.tracker.complex.ComplexTracker;

public class ConstraintTracker extends TrackerWithVars {
    public ComplexTracker fatherTracker;
    public final String name;
    public final String spec;
    public final DomainTracker.OfPlayer p;
    public final int constraintID;
    /**
     * Transient, so it is not written when the tracker is serialized through the Serializable base
     * and is null after reading back.
     */
    public transient BDD bdd;
    public int traceID;
    public DomainTracker.OfPlayer type;

    // Initial, Safety, or Justice
    public ConType conType;

    private boolean isBDD;

    /**
     * Also transient, so a deserialized tracker returns null from getConstraint.
     */
    private transient Constraint relatventCon;

    public enum ConType {
        JUSTICE,
        SAFETY,
        INITIAL
    }

    public ConstraintTracker(Integer constraintID, DomainTracker.OfPlayer p, Set<DomainTracker> doms, String name,
            String spec, int traceID, Constraint con, DomainTracker.OfPlayer type, ConType conType) {
        this.name = name;
        this.spec = spec;
        this.p = p;
        this.constraintID = constraintID;
        this.traceID = traceID;
        this.doms = doms;
        this.conType = conType;
        this.type = type;
        relatventCon = con;
        this.isBDD = isBDD;
        // Rejects any constraint other than a TempConstraint whose domain set is null, or is empty
        // while the spec is neither the primitive true nor the primitive false value. For example,
        // spec "x = 1" with no domains throws with the spec as its message, but "<PrimitiveValue:
        // true>" with no domains passes. A TempConstraint skips the check entirely.
        if (!(con instanceof TempConstraint) && (doms == null || (doms.size() == 0
                && !spec.toString().equals("<PrimitiveValue: true>")
                && !spec.toString().equals("<PrimitiveValue: false>")))) {
            throw new RuntimeException(spec);

        }
    }

    public Integer getConstraintID() {
        return constraintID;
    }

    @Override
    public String toString() {
        return "ConstraintID: " + constraintID + "; " + "name:" + name + "; " + "spec:" + spec;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ConstraintTracker that = (ConstraintTracker) obj;
        // Ignores player, traceID, domains and BDD, so two trackers that differ only in those
        // compare equal and hash alike.
        return constraintID == that.constraintID &&
                Objects.equals(name, that.name) &&
                Objects.equals(spec, that.spec);
    }

    @Override
    public int hashCode() {
        return Objects.hash(constraintID, name, spec);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String getIdentifier() {
        return "ConID:" + Integer.toString(constraintID);
    }

    public String getSpec() {
        return spec;
    }

    public Set<String> getDomsAsString() {
        // Names are collected into a set, so two domains sharing a name yield one entry.
        return this.getDomains().stream().map(x -> x.getName()).collect(Collectors.toSet());
    }

    public Constraint getConstraint() {
        return relatventCon;
    }

    public DomainTracker.OfPlayer getType() {
        return type;
    }

    public ConType getConType(
        
    ) {
        return conType;
    }

}
