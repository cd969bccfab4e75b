package tau.smlab.syntech.royrun.modelstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jgrapht.graph.DefaultWeightedEdge;

import tau.smlab.syntech.roylowlevel.tracker.ConstraintGroup;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainGroup;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;

public class BipartiteGraphArraysCon extends AbstractBipartiteGraph<DomainGroup, ConstraintGroup> {

    public BipartiteGraphArraysCon(ModelInfo manager) {
        super(manager);
    }

    @Override
    protected void initializeGraph(Set<DomainTrackerPair> domainPairs) {
        Set<ConstraintTracker> constraints = manager.tracker.constraints;

        int vertexId = 1;

        // Step 1: Separate JUSTICE constraints based on whether they use only variables from one array
        Map<String, Set<ConstraintTracker>> arrayNameToJusticeConstraints = new HashMap<>();
        Set<ConstraintTracker> otherConstraints = new HashSet<>();

        for (ConstraintTracker constraint : constraints) {
            if (constraint.getConType() == ConstraintTracker.ConType.JUSTICE) {
                // Collect variable names used in the constraint
                Set<String> vars = constraint.getDoms().stream()
                        .map(DomainTracker::getName)
                        .collect(Collectors.toSet());

                // Determine if all variables belong to the same array
                String arrayName = null;
                boolean allVarsFromSameArray = true;
                for (String varName : vars) {
                    String baseName = getBaseName(varName);

                    if (arrayName == null) {
                        arrayName = baseName;
                    } else if (!arrayName.equals(baseName)) {
                        allVarsFromSameArray = false;
                        break;
                    }
                }

                if (allVarsFromSameArray && arrayName != null) {
                    arrayNameToJusticeConstraints.computeIfAbsent(arrayName, k -> new HashSet<>()).add(constraint);
                } else {
                    // Constraint uses variables from multiple arrays or scalars; treat as individual node
                    otherConstraints.add(constraint);
                }
            } else {
                // Non-JUSTICE constraints are treated as individual nodes
                otherConstraints.add(constraint);
            }
        }

        // Step 2: Create ConstraintGroups for JUSTICE constraints
        List<ConstraintGroup> constraintGroups = new ArrayList<>();

        for (Map.Entry<String, Set<ConstraintTracker>> entry : arrayNameToJusticeConstraints.entrySet()) {
            String arrayName = entry.getKey();
            Set<ConstraintTracker> groupConstraints = entry.getValue();
            ConstraintGroup constraintGroup = new ConstraintGroup(arrayName, groupConstraints);
            constraintGroups.add(constraintGroup);
        }

        // Step 3: Add individual ConstraintTrackers (non-JUSTICE or multi-array JUSTICE)
        for (ConstraintTracker constraint : otherConstraints) {
            // Wrap each constraint in a ConstraintGroup to maintain uniformity
            ConstraintGroup constraintGroup = new ConstraintGroup(constraint.getName(), Set.of(constraint));
            constraintGroups.add(constraintGroup);
        }

        // Step 4: Add ConstraintGroups (or individual ConstraintTrackers wrapped as groups) to the graph
        for (ConstraintGroup constraintGroup : constraintGroups) {
            graph.addVertex(constraintGroup);
            objectToVertexID.put(constraintGroup, vertexId);
            vertexIDToObject.put(vertexId, constraintGroup);
            vertexId++;
        }

        // Step 5: Group DomainTrackerPairs based on array names
        Map<String, Set<DomainTrackerPair>> varNameToDomainPairs = new HashMap<>();
        for (DomainTrackerPair domainPair : domainPairs) {
            String baseName = getBaseName(domainPair.name); // Remove indices
            varNameToDomainPairs.computeIfAbsent(baseName, k -> new HashSet<>()).add(domainPair);
        }

        // Step 6: Create DomainGroups
        List<DomainGroup> domainGroups = new ArrayList<>();
        for (Map.Entry<String, Set<DomainTrackerPair>> entry : varNameToDomainPairs.entrySet()) {
            String varName = entry.getKey();
            Set<DomainTrackerPair> domainPairSet = entry.getValue();
            DomainGroup domainGroup = new DomainGroup(varName, domainPairSet);
            domainGroups.add(domainGroup);
        }

        // Step 7: Add DomainGroups to the graph
        for (DomainGroup domainGroup : domainGroups) {
            graph.addVertex(domainGroup);
            objectToVertexID.put(domainGroup, vertexId);
            vertexIDToObject.put(vertexId, domainGroup);
            vertexId++;
        }

        // Step 8: Add edges between ConstraintGroups and DomainGroups
        for (ConstraintGroup constraintGroup : constraintGroups) {
            for (DomainGroup domainGroup : domainGroups) {
                // Check if any ConstraintTracker in the group uses any DomainTrackerPair in the DomainGroup
                if (constraintGroupUsesDomainGroup(constraintGroup, domainGroup)) {
                    DefaultWeightedEdge edge = graph.addEdge(constraintGroup, domainGroup);
                    if (edge != null) {
                        graph.setEdgeWeight(edge, 1.0);
                        edgeMapping.put(edge, Pair.of(constraintGroup, domainGroup));
                    } else {
                        throw new RuntimeException("edge is null");
                    }
                }
            }
        }
    }

    // Utility to get base name by removing array indices
    private String getBaseName(String name) {
        // Cut the name at the first opening square bracket
        int bracketIndex = name.indexOf('[');
        if (bracketIndex != -1) {
            return name.substring(0, bracketIndex);
        } else {
            return name;
        }
    }

    // Utility to check if a ConstraintGroup uses a DomainGroup
    private boolean constraintGroupUsesDomainGroup(ConstraintGroup constraintGroup, DomainGroup domainGroup) {
        // Collect DomainTrackerPairs used in the ConstraintGroup
        Set<DomainTrackerPair> domainPairsInConstraints = constraintGroup.getConstraints().stream()
                .flatMap(constraint -> constraint.getDoms().stream())
                .map(dom -> manager.tracker.getDomainPair(dom.name))
                .collect(Collectors.toSet());
        // Check if any DomainTrackerPair in the DomainGroup is used in the ConstraintGroup
        for (DomainTrackerPair domainPair : domainGroup.domainPairs) {
            if (domainPairsInConstraints.contains(domainPair)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isConstraintNode(Object vertex) {
        return vertex instanceof ConstraintGroup;
    }

    @Override
    protected Set<Integer> getVarsFromDomain(
            Object domain) {
        if (domain instanceof DomainGroup) {
            DomainGroup domainGroup = (DomainGroup) domain;
            return domainGroup.getVars();
        } else {
            return Collections.emptySet();
        }
    }
}
