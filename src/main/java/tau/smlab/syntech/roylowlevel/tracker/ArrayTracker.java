/*
 * Describes an array of domain trackers by its element type, list of dimensions and numeric ID.
 * The constructor fixes those three values, and setItsVars later attaches the member domains and a
 * name. getVars then merges the BDD variable indices of every attached domain into one set.
 */
package tau.smlab.syntech.roylowlevel.tracker;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ArrayTracker extends TrackerWithVars {

    private TypeTracker type;
    
    /**
     * Appears only in the identifier string; equals does not compare it.
     */
    private int ID;

    public List<Integer> dim;
    
    private String name;

    public ArrayTracker(
        TypeTracker type,
        List<Integer> dim,
        int arrayID
    ) {
        this.type = type;
        this.dim = dim;
        this.ID = arrayID;
    }

    /**
     * getVars reads the domain set stored here, so call this before asking for variables.
     */
    public void setItsVars(
        Set<DomainTracker> vars,
        String name
    ) {
        this.doms = vars;
        this.name = name;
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
        if (!equalsToTracker((Tracker) obj)) {
            return false;
        }
        ArrayTracker that = (ArrayTracker) obj;
        // Name and ID are not compared, so two arrays with equal type and dimensions are equal
        // once equalsToTracker also passes.
        if (Objects.deepEquals(that.type, this.type) && Objects.deepEquals(that.dim, this.dim)) {
            return true;
        }
        return false;
    }

    @Override
    public Set<Integer> getVars(
        
    ) {
        // Each member domain must already have had update called, or its vars is still null; for
        // example, domains holding {1,2} and {3} give {1,2,3}.
        return this.doms.stream().flatMap(x -> x.getVars().stream()).collect(Collectors.toSet());
    }

    public String getName(
        
    ) {
        return this.name;
    }

    @Override
    public String getIdentifier() {
        // For example, dimensions [2, 3] with ID 4 give "ARR {DIM: [2, 3]; TYPE: <type>;4}".
        return "ARR {" + "DIM: " + this.dim + "; TYPE: " + this.type + ";" + this.ID + "}";
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    public TypeTracker getType(){
        return this.type;
    }
}
