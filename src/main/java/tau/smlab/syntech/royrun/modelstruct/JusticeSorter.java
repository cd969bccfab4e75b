/*
 * Reorders the environment and system justice lists of the GameModel according to an
 * IncrementalJusticesOption. The two random variants work on the lists returned by getJustList.
 * The graph variant ranks each justice by eigenvector centrality and writes the new orders back
 * with setJusticeList. It also replaces manager.graphStandard with a fresh BipartiteGraphStandard,
 * so a later ConstraintSorter graph sort clusters on that new graph.
 */
package tau.smlab.syntech.royrun.modelstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDD;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.royrun.createmodel.CreateGameModel;

public class JusticeSorter {
    private final ModelInfo manager;
    private final GameModel model;
    private final CreateGameModel.ConstraintOrderNew order;

    public JusticeSorter(ModelInfo manager, GameModel model, CreateGameModel.ConstraintOrderNew order) {
        this.manager = manager;
        this.order = order;
        this.model = model;
    }

    public void sort(FinalizedRunData.IncrementalJusticesOption optJust, List<ConstraintTracker> originalOrder) {
        switch (optJust) {
            case NO_INCREMENTAL -> {
                return;
            }
            case INCREMENTAL_RANDOM -> {
                sortRandom();
            }
            case INCREMENTAL_RANDOM_ONE -> {
                sortOneRandom();
            }
            case INCREMENTAL_GRAPH -> {
                System.out.println("SORTED JUST");
                sortByEigenvectorCentrality();
            }
            // INCREMENTAL_GRAPH_ARRAY is accepted but leaves both lists unchanged.
            case INCREMENTAL_GRAPH_ARRAY -> {}
            default ->
                    throw new IllegalArgumentException(
                            "Unsupported IncrementalJusticesOption: " + optJust);
        }
    }

    private void sortOneRandom() {
        System.out.println("RANDOM INC!!");
        List<BDD> envBDD = model.getEnv().getJustList();
        List<BDD> sysBDD = model.getSys().getJustList();

        GHelpers.shuffleOne(envBDD);
        GHelpers.shuffleOne(sysBDD);
    }

    private void sortRandom() {
        System.out.println("RANDOM INC!!");
        List<BDD> envBDD = model.getEnv().getJustList();
        List<BDD> sysBDD = model.getSys().getJustList();

        Collections.shuffle(envBDD);
        Collections.shuffle(sysBDD);
    }

    private void sortByEigenvectorCentrality() {
        List<Pair<BDD, ConstraintTracker>> zippedList = new ArrayList<>();
        List<BDD> envBDD = model.getEnv().getJustList();
        List<BDD> sysBDD = model.getSys().getJustList();
        List<ConstraintTracker> envOrder = order.envJOrderUnsorted;
        List<ConstraintTracker> sysOrder = order.sysJOrderUnsorted;

        // Pairs each justice with its tracker by index, so envJOrderUnsorted must hold at least as
        // many entries as the environment justice list, in the same order; the same holds for the
        // system lists below.
        for (int i = 0; i < envBDD.size(); i++) {
            zippedList.add(Pair.of(envBDD.get(i), envOrder.get(i)));
        }

        for (int i = 0; i < sysBDD.size(); i++) {
            zippedList.add(Pair.of(sysBDD.get(i), sysOrder.get(i)));
        }

        manager.graphStandard = new BipartiteGraphStandard(manager);
        manager.graphStandard.computeEigenvectorCentralityJGraphT();
        Map<ConstraintTracker, Map<String, Double>> constraintMetrics =
                manager.graphStandard.getConstraintMetrics();

        if (constraintMetrics == null) {
            throw new RuntimeException("EMPTY");
        }

        String method = "eigenvector_centrality_jgrapht";
        // Sorts by descending centrality, so values 0.2, 0.7 and 0.5 give the order 0.7, 0.5, 0.2.
        // Every tracker must have metrics under this key, or the lookup throws. List.sort is
        // stable, so ties keep environment justices before system ones and keep their original
        // relative order.
        zippedList.sort(
                (pairA, pairB) -> {
                    Double centralityA = constraintMetrics.get(pairA.getRight()).get(method);
                    Double centralityB = constraintMetrics.get(pairB.getRight()).get(method);
                    return centralityB.compareTo(centralityA);
                });

        List<BDD> sortedOrderSys = new ArrayList<>();
        List<BDD> sortedOrderEnv = new ArrayList<>();
        for (Pair<BDD, ConstraintTracker> pair : zippedList) {
            // Splits the pairs back by membership in the environment tracker list (using equals),
            // so a tracker also present in the system list would be counted as environment and
            // fail the size checks.
            if (envOrder.contains(pair.getRight())) {
                sortedOrderEnv.add(pair.getLeft());
            } else {
                sortedOrderSys.add(pair.getLeft());
            }
        }

        // Checks that the split gives each side exactly as many justices as the model had before
        // they are written back.
        if (sortedOrderEnv.size() != model.getEnv().getJustices().length) {
            throw new RuntimeException("env just should be same");
        }

        if (sortedOrderSys.size() != model.getSys().getJustices().length) {
            throw new RuntimeException("sys just should be same");
        }

        model.getEnv().setJusticeList(sortedOrderEnv);
        model.getSys().setJusticeList(sortedOrderSys);
    }
}
