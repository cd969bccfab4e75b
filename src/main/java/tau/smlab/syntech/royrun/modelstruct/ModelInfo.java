/*
 * Holds the per-run state shared by the sorters: the ModelTracker, an optional
 * BipartiteGraphStandard, and a map of recorded data strings keyed by data type. createTracker
 * must be called first, since the getters delegate to tracker.
 */
package tau.smlab.syntech.royrun.modelstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;
import tau.smlab.syntech.roylowlevel.tracker.complex.ComplexTrackerWithAux;

public class ModelInfo {
  public ModelTracker tracker;
  public BipartiteGraphStandard graphStandard;
  /**
   * Filled here with GRAPH_DATA and by ConstraintSorter with CLUSTER_INC_DATA; it holds one string
   * per data type, and a later put replaces an earlier one.
   */
  public Map<FinalizedRunData.DataType, String> ass = new HashMap<>();

  public void createTracker(
      GameInput gi, GameModel model, RunConfig config, boolean createGraph, boolean verify) {
    ModelTrackerBuilder builder = new ModelTrackerBuilder();
    tracker = builder.createTracker(gi, model, config);

    if (verify) {
      ModelTrackerVerify.verifyConstraintIDs(tracker, gi);
      ModelTrackerVerify.verifyTrackerFromGI(tracker, gi);
    }

    if (createGraph) {
      graphStandard = new BipartiteGraphStandard(this);
      // If computing metrics throws, GRAPH_DATA is not recorded, but graphStandard still keeps the
      // new instance.
      try {
        graphStandard.runGraphMetrics();
        ass.put(FinalizedRunData.DataType.GRAPH_DATA, graphStandard.getGraphLevelMetrics().toString());
      } catch (Exception exception) {
      }
    }
  }

  public Map<String, Integer[]> getAllDomainsAsMap() {
    return tracker.getAllDomainsAsMap();
  }

  public Set<DomainTrackerPair> getUnusedDomains() {
    return tracker.getUnusedDomains();
  }

  public Set<ComplexTrackerWithAux> getComplexTrackers() {
    return tracker.getComplexTrackers();
  }

  public ModelTracker getTracker() {
    return tracker;
  }
}
