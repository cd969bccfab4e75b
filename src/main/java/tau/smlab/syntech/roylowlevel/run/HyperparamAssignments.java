/*
 * Holds one chosen value for each tunable run-configuration hyperparameter and compares these
 * choices by value, so they can be checked for equality or used as keys. The nested enum lists
 * each hyperparameter, the finite set of values it may take and the Java class of those values.
 * Callers wrap a TreeMap of choices, may add entries with put, then call makeUnmodificable to
 * freeze the map, after which put throws.
 */
package tau.smlab.syntech.roylowlevel.run;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class HyperparamAssignments implements Serializable {
    /**
     * Starts as the TreeMap given to the constructor, so toString lists entries in enum
     * declaration order; makeUnmodificable swaps it for a read-only view of that same map.
     */
    private Map<ConfigHyperparam, Object> assignments;

    public enum ConfigHyperparam {
        TEMP, SORT_AFTERWARDS, GROUP_OPTION, INCREMENTAL_ADDITION, USE_RABIN,
        GROUP_AUX, STATIC_ORDER, ROY_SIFT_MARKER, MAKE_LAST, MEMORYLESS, REORDER_METHOD, NEW_PATTERN,
        INCREMENTAL_JUSTICES, REDUCED_ALGORITHM, PARALLEL, ORIGINAL, BUCHI_INTERSECTION, NEW_TRIGGER, PARTITIONED,
        VERIFICATION, CREATE_GRAPH;

        /**
         * Builds a fresh set on each call, so callers may change it. Boolean flags yield {true,
         * false}, and enum-valued ones yield every constant of their option enum; for example,
         * GROUP_OPTION gives all GroupOption values. The cases cover every constant, so the
         * default throw is reached only by a constant added without a case.
         */
        public Set<Object> getOptions(){
            switch (this) {
                case TEMP, SORT_AFTERWARDS, USE_RABIN, ROY_SIFT_MARKER, MAKE_LAST, MEMORYLESS, NEW_PATTERN, PARALLEL, ORIGINAL, BUCHI_INTERSECTION, NEW_TRIGGER, VERIFICATION, CREATE_GRAPH:
                    return new HashSet<>(Arrays.asList(true, false));

                case GROUP_OPTION:
                    return new HashSet<>(Arrays.asList(FinalizedRunData.GroupOption.values()));
                case INCREMENTAL_ADDITION:
                    return new HashSet<>(Arrays.asList(FinalizedRunData.IncrementalAdditionOption.values()));
                case GROUP_AUX:

                    return new HashSet<>(Arrays.asList(FinalizedRunData.GroupAux.values()));
                case STATIC_ORDER:
                    return new HashSet<>(Arrays.asList(FinalizedRunData.StaticOrderingMethod.values()));
                case REORDER_METHOD:
                    return new HashSet<>(Arrays.asList(RunConfig.ConfigReorderMethod.values()));
                case INCREMENTAL_JUSTICES:
                    return new HashSet<>(Arrays.asList(FinalizedRunData.IncrementalJusticesOption.values()));
                case REDUCED_ALGORITHM:
                    return new HashSet<>(Arrays.asList(FinalizedRunData.ReducedOption.values()));
                case PARTITIONED:
                    return new HashSet<>(Arrays.asList(FinalizedRunData.PartitionedOption.values()));
                default:
                    throw new RuntimeException("Missing options for " + this.name());
            }
        }

        /**
         * Matches getOptions case for case, returning the class of the values that getOptions
         * yields, such as Boolean for the flag constants.
         */
        Class<?> getOptionType(){
            switch (this) {
                case TEMP, SORT_AFTERWARDS, USE_RABIN, ROY_SIFT_MARKER, MAKE_LAST, MEMORYLESS, NEW_PATTERN, PARALLEL, ORIGINAL, BUCHI_INTERSECTION, NEW_TRIGGER, VERIFICATION, CREATE_GRAPH:
                    return Boolean.class;
                case GROUP_OPTION:
                    return FinalizedRunData.GroupOption.class;
                case INCREMENTAL_ADDITION:
                    return FinalizedRunData.IncrementalAdditionOption.class;
                case GROUP_AUX:
                    return FinalizedRunData.GroupAux.class;
                case STATIC_ORDER:
                    return FinalizedRunData.StaticOrderingMethod.class;
                case REORDER_METHOD:
                    return RunConfig.ConfigReorderMethod.class;
                case INCREMENTAL_JUSTICES:
                    return FinalizedRunData.IncrementalJusticesOption.class;
                case REDUCED_ALGORITHM:
                    return FinalizedRunData.ReducedOption.class;
                case PARTITIONED:
                    return FinalizedRunData.PartitionedOption.class;
                default:
                    throw new RuntimeException("Missing type for " + this.name());
            }
        }
    }

    /**
     * Keeps the given map itself rather than a copy, so later changes the caller makes to it show
     * up here.
     */
    public HyperparamAssignments(TreeMap<ConfigHyperparam, Object> assignments) {
        this.assignments = assignments;
    }

    /**
     * Returns null for a hyperparameter that has no entry.
     */
    public Object getAssignment(ConfigHyperparam param) {
        return assignments.get(param);
    }

    /**
     * Returns the live map, or the read-only view once makeUnmodificable has run.
     */
    public Map<ConfigHyperparam, Object> getAssignmentsMap() {
        return assignments;
    }

    @Override
    public String toString() {
        return assignments.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Throws UnsupportedOperationException after makeUnmodificable, because the map is then a
     * read-only view.
     */
    public void put(ConfigHyperparam config, Object val){
        assignments.put(config, val);
    }


    @Override
    public boolean equals(Object obj){
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        HyperparamAssignments other = (HyperparamAssignments) obj;


        // The loop below walks only other's keys, so this size check stops an other holding a
        // strict subset of this map's keys from comparing equal.
        if(other.assignments.keySet().size()!=assignments.keySet().size()){
            return false;
        }

        for (ConfigHyperparam key : other.assignments.keySet()) {
            if (!Objects.equals(assignments.get(key), other.assignments.get(key))){
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the map's own hash inside a one-element array, so the result changes if the map
        // changes; keep the map fixed while an instance sits in a hash-based collection.
        return Objects.hash(assignments);
    }

    /**
     * Wraps the map instead of copying it, so anyone still holding the original TreeMap can still
     * change the contents.
     */
    public void makeUnmodificable(){
        assignments= Collections.unmodifiableMap(assignments);
    }
}
