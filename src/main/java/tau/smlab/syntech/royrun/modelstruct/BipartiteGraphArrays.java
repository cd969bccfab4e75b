/*
 * Builds a bipartite graph with one vertex per tracker constraint on one side and, on the other,
 * one group per base domain name (the text before the first '['). A unit-weight edge joins a
 * constraint to a group when the constraint uses any domain pair in that group. Vertex IDs run
 * consecutively from 1, constraints first and then groups, and these are the IDs the base class
 * writes out and reads back. clusterToVarOrder turns domain-pair clusters into one variable order,
 * ranked by average eigenvector centrality.
 */
package tau.smlab.syntech.royrun.modelstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jgrapht.graph.DefaultWeightedEdge;

import tau.smlab.syntech.royhighlevel.svo.StaticVariableOrdering;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainGroup;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;

public class BipartiteGraphArrays extends AbstractBipartiteGraph<DomainGroup, ConstraintTracker> {

    public BipartiteGraphArrays(ModelInfo manager) {
        // The base constructor calls initializeGraph after it assigns manager, so manager is
        // usable there.
        super(manager);
    }

    @Override
    protected void initializeGraph(Set<DomainTrackerPair> domainPairs) {
        // The iteration order of this set fixes which ID each constraint receives.
        Set<ConstraintTracker> constraints = manager.tracker.constraints;

        // Assign IDs to constraints
        int vertexId = 1;
        for (ConstraintTracker constraint : constraints) {
            graph.addVertex(constraint);
            objectToVertexID.put(constraint, vertexId);
            vertexIDToObject.put(vertexId, constraint);
            vertexId++;
        }

        // Cluster domains by base variable name
        Map<String, Set<DomainTrackerPair>> varNameToDomainPairs = new HashMap<>();

        for (DomainTrackerPair domainPair : domainPairs) {
            // Indexed domains collapse into one group: "x[0]" and "x[7]" both map to "x", and an
            // unindexed "y" stays "y".
            String baseName = getBaseName(domainPair.name);
            varNameToDomainPairs.computeIfAbsent(baseName, k -> new HashSet<>()).add(domainPair);
        }

        // Create DomainGroup instances
        List<DomainGroup> domainGroups = new ArrayList<>();
        for (Map.Entry<String, Set<DomainTrackerPair>> entry : varNameToDomainPairs.entrySet()) {
            String varName = entry.getKey();
            Set<DomainTrackerPair> domainPairSet = entry.getValue();
            DomainGroup domainGroup = new DomainGroup(varName, domainPairSet);
            domainGroups.add(domainGroup);
        }

        // Assign IDs to domain groups
        for (DomainGroup domainGroup : domainGroups) {
            graph.addVertex(domainGroup);
            objectToVertexID.put(domainGroup, vertexId);
            vertexIDToObject.put(vertexId, domainGroup);
            vertexId++;
        }

        // Create edges between constraints and domain groups
        for (ConstraintTracker constraint : constraints) {
            // Determine which domain groups are used by this constraint
            for (DomainGroup domainGroup : domainGroups) {
                if (constraintUsesDomainGroup(constraint, domainGroup)) {
                    // SimpleWeightedGraph returns null for a duplicate edge or a self-loop. Each
                    // constraint and group pair is visited once, so a null result is treated as an
                    // error.
                    DefaultWeightedEdge edge = graph.addEdge(constraint, domainGroup);
                    if (edge != null) {
                        graph.setEdgeWeight(edge, 1);
                        // The constraint is stored on the left, so saveGraph writes each edge as
                        // the constraint ID followed by the group ID.
                        edgeMapping.put(edge, Pair.of(constraint, domainGroup));
                    } else {
                        throw new RuntimeException("edge is null");
                    }
                }
            }
        }

    }

    // Helper method to get the base name by removing any indices
    private String getBaseName(String name) {
        // Only the first '[' matters, so "a[1][2]" becomes "a".
        int bracketIndex = name.indexOf('[');
        if (bracketIndex != -1) {
            return name.substring(0, bracketIndex);
        } else {
            return name;
        }
    }

    // Checks whether the constraint uses any domain pair of the group
    private boolean constraintUsesDomainGroup(ConstraintTracker constraint, DomainGroup domainGroup) {
        // Get the set of DomainTrackerPairs used by the constraint
        Set<DomainTrackerPair> constraintDomains = constraint.getDoms().stream()
                .map(dom -> manager.tracker.getDomainPair(dom.name))
                .collect(Collectors.toSet());
        // Check the DomainTrackerPairs in the DomainGroup
        for (var domainPair : domainGroup.domainPairs) {
            // The constraint's domain set is rebuilt for every group, so the cost grows as
            // constraints × groups × domains.
            if (constraintDomains.contains(domainPair)) {
                return true;
            }
        }
        return false;
    }

    // Helper method to get variables from domain objects
    @Override
    protected Set<Integer> getVarsFromDomain(Object domain) {
        if (domain instanceof DomainGroup) {
            return ((DomainGroup) domain).getVars();
        }
        return Collections.emptySet();
    }

    public int[] clusterToVarOrder(List<List<DomainTrackerPair>> clusters) {
        List<Pair<int[], Double>> newOrderList = new ArrayList<>();
        int[] clusterOrder;
        for (List<DomainTrackerPair> cluster : clusters) {
            // A single-pair cluster keeps its variables in the set's iteration order; larger
            // clusters are reordered by reverse Cuthill-McKee.
            if (cluster.size() == 1) {
                Set<Integer> vars = cluster.get(0).getVars();
                clusterOrder = vars.stream().mapToInt(Integer::intValue).toArray();
            } else
                clusterOrder = StaticVariableOrdering.reorderVariablesVarsDomsPairs(manager.getTracker(),
                        FinalizedRunData.StaticOrderingMethod.REVERSE_CUTHILL, false, cluster);

            // Each pair is scored through the first DomainGroup vertex that contains it. This
            // needs an "eigenvector_centrality" entry in domainMetrics, which
            // loadGraphMetricsResults fills. For example, a cluster of two pairs in groups scoring
            // 0.4 and 0.2 averages to 0.3.
            double avgImportance = cluster.stream()
                    .mapToDouble(x -> this.domainMetrics.get(this.objectToVertexID.keySet().stream()
                            .filter(g -> g instanceof DomainGroup && ((DomainGroup) g).domainPairs.contains(x))
                            .findFirst().get()).get("eigenvector_centrality"))
                    .average()
                    .orElse(0.0);

            newOrderList.add(Pair.of(clusterOrder, avgImportance));
        }

        // Sort newOrderList in descending order of importance (highest first)
        newOrderList.sort((a, b) -> Double.compare(b.getRight(), a.getRight()));

        // Clusters are joined highest score first, so [4,5] at 0.3 and [1] at 0.7 give [1,4,5].
        // Ties keep input order because List.sort is stable.
        return newOrderList.stream()
                .flatMap(pair -> Arrays.stream(pair.getLeft()).boxed())
                .mapToInt(Integer::intValue)
                .toArray(); // Variable indices in final order
    }

    @Override
    protected boolean isConstraintNode(Object vertex) {
        // The base class uses this test to split vertices into set0 and set1 and to filter cluster
        // IDs, so every vertex that is not a constraint is treated as a DomainGroup.
        return vertex instanceof ConstraintTracker;
    }
}
