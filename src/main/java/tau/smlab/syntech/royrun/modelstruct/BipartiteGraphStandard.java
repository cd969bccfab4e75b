/*
 * Builds a bipartite graph with one vertex per tracked constraint and one per domain pair, joined
 * by weight-1 edges where a constraint uses that pair, then turns clusters of nodes into variable
 * and constraint orders. Vertex IDs are recorded both ways in the base class's shared maps, and
 * edgeMapping stores each edge's endpoints. clusterToVarOrder reads eigenvector centrality from
 * domainMetrics, so every domain pair in its clusters needs that metric entry first.
 */
package tau.smlab.syntech.royrun.modelstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jgrapht.graph.DefaultWeightedEdge;

import tau.smlab.syntech.royhighlevel.svo.StaticVariableOrdering;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;

public class BipartiteGraphStandard extends AbstractBipartiteGraph<DomainTrackerPair, ConstraintTracker> {

    public BipartiteGraphStandard(ModelInfo manager) {
        super(manager);
    }

    // Implement the abstract method to initialize the graph
    @Override
    protected void initializeGraph(Set<DomainTrackerPair> domainPairs) {
        Set<ConstraintTracker> constraints = manager.tracker.constraints;

        // IDs are consecutive from 1, constraints first. For example, with 3 constraints and 2
        // domain pairs, the constraints get 1 to 3 and the pairs get 4 and 5.
        int vertexId = 1;

        // Add all ConstraintTracker objects to the graph
        for (ConstraintTracker constraint : constraints) {
            graph.addVertex(constraint);
            objectToVertexID.put(constraint, vertexId);
            vertexIDToObject.put(vertexId, constraint);
            vertexId++;
        }

        // Add all DomainTrackerPair objects to the graph
        for (DomainTrackerPair domainPair : domainPairs) {
            graph.addVertex(domainPair);
            objectToVertexID.put(domainPair, vertexId);
            vertexIDToObject.put(vertexId, domainPair);
            vertexId++;
        }

        // Add edges between ConstraintTracker and DomainTrackerPair
        for (ConstraintTracker constraint : constraints) {
            // Find all DomainTrackerPair objects used by this constraint
            for (DomainTrackerPair dom : domainPairs) {

                // Every constraint is tested against every pair, so the work grows with
                // constraints times pairs times each constraint's domains.
                if (constraintUsesDomain(constraint, dom)) {
                    DefaultWeightedEdge edge = graph.addEdge(constraint, dom);
                    if (edge != null) {
                        graph.setEdgeWeight(edge, 1.0);
                        edgeMapping.put(edge, Pair.of(constraint, dom)); // Map edge to nodes
                    } else {
                        // jgrapht's addEdge returns null when the graph already holds such an
                        // edge, and that case is treated as fatal here.
                        throw new RuntimeException("edge is null");
                    }
                }
            }
        }
    }

    private boolean constraintUsesDomain(ConstraintTracker constraint, DomainTrackerPair domainPair) {
        // Each domain of the constraint is resolved by name to its pair through the tracker, and
        // equality with the given pair decides whether an edge exists.
        return constraint.getDoms().stream()
                .anyMatch(dom -> manager.tracker.getDomainPair(dom.name).equals(domainPair));
    }
    @Override
    protected Set<Integer> getVarsFromDomain(
            Object domain) {
        if (domain instanceof DomainTrackerPair) {
            DomainTrackerPair domainPair = (DomainTrackerPair) domain;
            return domainPair.getVars();
        } else {
            // Any other vertex, such as a constraint, contributes no variables.
            return Collections.emptySet();
        }
    }

    /**
     * Builds a variable order from clusters of domain pairs, placing clusters with higher average
     * centrality first.
     */
    public int[] clusterToVarOrder(List<List<DomainTrackerPair>> clusters) {
        List<Pair<int[], Double>> newOrderList = new ArrayList<>();

        for (List<DomainTrackerPair> cluster : clusters) {
            int[] clusterOrder;
            // A single-pair cluster keeps its variables in the set's iteration order, while larger
            // clusters are reordered by reverse Cuthill-McKee over just that cluster's pairs.
            if (cluster.size() == 1) {
                // Only one element in the cluster, use getVarsFromDomain to get the variables
                Set<Integer> vars = getVarsFromDomain(cluster.get(0));
                clusterOrder = vars.stream().mapToInt(Integer::intValue).toArray();
            } else {
                clusterOrder = StaticVariableOrdering.reorderVariablesVarsDomsPairs(
                        manager.getTracker(),
                        FinalizedRunData.StaticOrderingMethod.REVERSE_CUTHILL,
                        false,
                        cluster
                );
            }

            // Cluster importance is the mean eigenvector centrality of its pairs: 0.2 and 0.6 give
            // 0.4. An empty cluster scores 0.0.
            double avgImportance = cluster.stream()
                    .mapToDouble(x -> domainMetrics.get(x).get("eigenvector_centrality"))
                    .average()
                    .orElse(0.0);

            // The pairs are then stably sorted by importance, highest first, and their orders
            // concatenated. A cluster at 0.4 therefore precedes one at 0.1, and ties keep their
            // input order.
            newOrderList.add(Pair.of(clusterOrder, avgImportance));
        }

        // Sort newOrderList by average importance in descending order
        newOrderList.sort((pairA, pairB) -> Double.compare(pairB.getRight(), pairA.getRight()));

        // Flatten newOrderList into a single variable order
        return newOrderList.stream()
                .flatMap(pair -> Arrays.stream(pair.getLeft()).boxed())
                .mapToInt(Integer::intValue)
                .toArray();
    }

    @Override
    protected boolean isConstraintNode(Object vertex) {
        return vertex instanceof ConstraintTracker;
    }

    public Map<ConstraintTracker, Map<String, Double>> getConstraintData() {
        return null;
    }
    public List<ConstraintTracker> clusterToConOrder(List<List<ConstraintTracker>> clusters) {
        // Within each cluster, constraints are sorted by ascending constraint ID, while the
        // clusters themselves keep the order they were given in.
        List<List<ConstraintTracker>> sortedClusters = clusters.stream()
                .map(cluster -> cluster.stream()
                        .sorted(Comparator.comparing(ConstraintTracker::getConstraintID))
                        .toList())
                .toList();

        // The clusters are flattened in order into one list, dropping null entries.
        return sortedClusters.stream()
                .flatMap(List::stream)
                .filter(x -> x != null)
                .collect(Collectors.toList());
    }
}
