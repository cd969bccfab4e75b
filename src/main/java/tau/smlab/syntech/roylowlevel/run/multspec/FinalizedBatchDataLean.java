/*
 * Holds the results of one batch of runs on a single spec. The constructor keeps the run list as
 * an unmodifiable view and groups it by run configuration, checking that grouping lost no run.
 * RunTypeDetails pairs a configuration with aggregated runtime figures for each statistic type.
 */
package tau.smlab.syntech.roylowlevel.run.multspec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.RuntimeStatType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

public class FinalizedBatchDataLean implements Serializable {

	public enum RuntimeAgg {
		Average, Median, Variance
	}
	
	public static class RunTypeDetails {
		
		private final RunConfig runConfig;
		/**
		 * For each statistic type, one value per aggregation kind. The map is stored as given, not
		 * copied.
		 */
		private final Map<RuntimeStatType, Map<RuntimeAgg, Double>> runtimeStats;
		
		public RunTypeDetails(RunConfig runConfig, Map<RuntimeStatType, Map<RuntimeAgg, Double>> runtimeStats) {
			this.runConfig = runConfig;
			this.runtimeStats = runtimeStats;
		}

		public Map<RuntimeStatType, Map<RuntimeAgg, Double>> getRuntimeStats() {return runtimeStats;}
		
		public String getRunTypeString() {return runConfig.toString();}
		
	}
	
	
	private final String name; // Unique identifier, equals the spec's file name
	private final String spec; // The full spec text
	
	/**
	 * Only the outer map is unmodifiable; each group is an ArrayList. Grouping relies on RunConfig
	 * equality and hashing.
	 */
	public final Map<RunConfig, List<FinalizedRunData>> groupedRunsByConfig;
	
	
	private final List<FinalizedRunData> runDetails;
		
	public FinalizedBatchDataLean(String specPath, String spec, List<FinalizedRunData> runDetails) {
		this.spec = spec;
		// A view, not a copy, so later changes the caller makes to its list still show here.
		this.runDetails = Collections.unmodifiableList(runDetails);
		this.name = FHelpers.getFileNameFromPath(specPath);
		
		//group runs by their run configuration
		this.groupedRunsByConfig = Collections.unmodifiableMap(groupStatsByConfig(runDetails));
		
	}
	
	/**
	 * Groups runs in input order, e.g. configs A, B, A give A to [run1, run3] and B to [run2]; an
	 * empty input gives an empty map.
	 */
	private Map<RunConfig, List<FinalizedRunData>> groupStatsByConfig(List<FinalizedRunData> stats) {
		Map<RunConfig, List<FinalizedRunData>> out = new HashMap<>();
		for (FinalizedRunData stat : stats) {
			var thisAssignment = stat.getRunConfig();
			if (!out.containsKey(thisAssignment)) {
				var ls = new ArrayList<FinalizedRunData>();
				ls.add(stat);
				out.put(thisAssignment, ls);
			}
			else {
				out.get(thisAssignment).add(stat);
			}
		}
		// sanity check: every run must end up in exactly one group
		var col = out.values().stream().flatMap(x -> x.stream()).toList();
		// Throws an unchecked exception with no message if the grouped total differs from the
		// input count.
		if(col.size() != stats.size()) {
			throw new RuntimeException();
		}
		return out;
		
	}


	public String getName() {
		return name;
	}


	public List<FinalizedRunData> getRunDetails() {
		return runDetails;
	}


}
