/*
 * Produces the order in which constraint trackers are added during an incremental run, chosen by
 * an IncrementalAdditionOption: the original order, a shuffled copy, or an order built from graph
 * clusters. The graph case reads manager.graphStandard and writes cluster data into manager.ass. A
 * graph must therefore already be set on the ModelInfo before sort is called with
 * INCREMENTAL_GRAPH, either by createTracker with createGraph or by JusticeSorter's centrality
 * sort.
 */
package tau.smlab.syntech.royrun.modelstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.general.VHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.royrun.createmodel.CreateGameModel;

public class ConstraintSorter {
    private final ModelInfo manager;
    private final GameModel model;
    private final CreateGameModel.ConstraintOrderNew order;

    public ConstraintSorter(ModelInfo manager, GameModel model, CreateGameModel.ConstraintOrderNew order) {
        this.manager = manager;
        this.order = order;
        this.model = model;
    }

    public List<ConstraintTracker> sort(FinalizedRunData.IncrementalAdditionOption optAdd, String method) {
        List<ConstraintTracker> sortedCons;

        switch (optAdd) {
            // Returns the shared original list itself, not a copy, and skips the permutation check
            // below, so a caller that modifies the result modifies order.originalOrder.
            case NO_INCREMENTAL -> {
                // No incremental setting - return original list
                return order.originalOrder;
            }
            case INCREMENTAL_RANDOM -> {
                // Shuffle the copy of the original list
                sortedCons = new ArrayList<>(order.originalOrder);
                Collections.shuffle(sortedCons);
            }
            case INCREMENTAL_GRAPH -> {
                System.out.println("SORTED CONS");
                // Clustering must run for this method before the clusters and cluster data for the
                // same method are read.
                manager.graphStandard.runClustering(method);

                // Get clusters and data from the graph
                List<List<ConstraintTracker>> clusters =
                        manager.graphStandard.getConstraintClusters(method);
                if (clusters == null) {
                    // With no clusters the original list is used as is, and break still reaches
                    // the permutation check.
                    sortedCons = order.originalOrder;
                    break;
                }

                // Sort the constraints based on the clusters
                sortedCons = manager.graphStandard.clusterToConOrder(clusters);

                // Store the cluster data
                manager.ass.put(
                        FinalizedRunData.DataType.CLUSTER_INC_DATA,
                        manager.graphStandard.getConstraintClusterData(method).toString());
            }
            case INCREMENTAL_RANDOM_ONE -> {
                sortedCons = new ArrayList<>(order.originalOrder);
                GHelpers.shuffleOne(sortedCons);
            }
            default -> throw new RuntimeException("Unexpected");
        }

        VHelpers.verifyPermutationNoDuplicates(sortedCons, order.originalOrder);

        return sortedCons;
    }
}
