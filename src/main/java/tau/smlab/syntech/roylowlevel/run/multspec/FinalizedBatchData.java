/*
 * Summarizes every run of one spec as a serializable record. The constructor groups the runs by
 * their RunConfig, aggregates each runtime stat type of each group into average, median and
 * variance, and then reorders the groups by ascending average TOTAL_TIME. getAggregatedData works
 * from the grouped runs, while getNormalizedTimes and the runtime getter read the sorted
 * aggregates. Both structures are filled once in the constructor, and every other method relies on
 * them.
 */
package tau.smlab.syntech.roylowlevel.run.multspec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.RuntimeStatType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

public class FinalizedBatchData implements Serializable {

	public enum RuntimeAgg {
		Average, Median, Variance
	}
	
	/**
	 * Pairs one run configuration with its aggregated runtime stats and labels the pair with the
	 * configuration's toString text.
	 */
	public static class RunTypeDetails {
		
		private RunConfig runConfig;
		private Map<RuntimeStatType, Map<RuntimeAgg, Double>> runtimeStats;
		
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
	 * After construction this is a LinkedHashMap whose iteration order runs from the lowest to the
	 * highest average TOTAL_TIME.
	 */
	private Map<RunConfig, Map<RuntimeStatType, Map<RuntimeAgg, Double>>> runtimesPerRunType; // Run type -> (Stat Type -> (Agg Type -> Stat Value)) 
	/**
	 * Backed by a HashMap, so the configuration order is unspecified, unlike runtimesPerRunType.
	 */
	public Map<RunConfig, List<FinalizedRunData>> groupedRunsByType;
	
	
	private List<FinalizedRunData> runDetails;
	
	
	public FinalizedBatchData(String specPath, String spec, List<FinalizedRunData> runDetails) {
		this.spec = spec;
		this.runDetails = runDetails;
		this.name = FHelpers.getFileNameFromPath(specPath);
		
		//first step is to group runs by their hyperparameter assignment, and only then aggregate their stats. 
		this.groupedRunsByType = groupStatsByRunType(runDetails);
		// Aggregation needs the complete group for each configuration, so the grouping step must
		// run first.
		this.runtimesPerRunType = groupRunStatsByHyperparam(groupedRunsByType);
		
		// Replaces the unordered aggregate map with a sorted copy, so every later reader sees
		// configurations in ascending total-time order.
		this.runtimesPerRunType = sortByTotalRuntime(this.runtimesPerRunType);
	}
	
	/**
	 * Builds the list in the map's iteration order, which is ascending total time when given the
	 * sorted field.
	 */
	private List<RunTypeDetails> createRuntimeStats(Map<RunConfig, Map<RuntimeStatType, Map<RuntimeAgg, Double>>> runtimesPerRunType) {
		return runtimesPerRunType.keySet().stream().map(runConfig -> new RunTypeDetails(runConfig, runtimesPerRunType.get(runConfig))).collect(Collectors.toList());
	}
	
	
	/**
	 * Runs whose RunConfig objects are equal share one list, and runs keep their input order
	 * inside it; an empty input gives an empty map.
	 */
	private Map<RunConfig, List<FinalizedRunData>> groupStatsByRunType(List<FinalizedRunData> stats) {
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
		return out;
		
	}
	
	private Map<RunConfig, Map<RuntimeStatType, Map<RuntimeAgg, Double>>> groupRunStatsByHyperparam(Map<RunConfig, List<FinalizedRunData>> groupedRunsByType) {
		Map<RunConfig, Map<RuntimeStatType, Map<RuntimeAgg, Double>>> runtimesPerRunType = new HashMap<>();
		
		
		for(var runConfig : groupedRunsByType.keySet()) {
			var runs = groupedRunsByType.get(runConfig);
			Map<RuntimeStatType, Map<RuntimeAgg, Double>> runTypeInfo = new HashMap<>();
			
			for(var runtimeStat : RuntimeStatType.values()) {
				// Holds one value per run of this configuration, in group order, for the current
				// stat type.
				var runtimes = runs.stream().map(run -> run.getRuntimeStats().get(runtimeStat)).collect(Collectors.toList());
				double average = GHelpers.calculateAverage(runtimes);
				double median = GHelpers.calculateMedian(runtimes);
				double variance = GHelpers.calculateVariance(runtimes);
				
				// Each inner map always receives all three aggregates, which getTotalRuntime
				// depends on.
				Map<RuntimeAgg, Double> aggregateMap = new HashMap<>();
				aggregateMap.put(RuntimeAgg.Average, average);
				aggregateMap.put(RuntimeAgg.Median, median);
				aggregateMap.put(RuntimeAgg.Variance, variance);
				runTypeInfo.put(runtimeStat, aggregateMap);
			}
			runtimesPerRunType.put(runConfig, runTypeInfo);
		}
		
		return runtimesPerRunType;
	}

	public Map<RunConfig, Map<DataType, String>> getAggregatedData() {
	    Map<RunConfig, List<FinalizedRunData>> groupedRunsByType = this.groupedRunsByType;
	    Map<RunConfig, Map<DataType, String>> statsPerRunType = new HashMap<>();

	    for (RunConfig runConfig : groupedRunsByType.keySet()) {
	        List<FinalizedRunData> runs = groupedRunsByType.get(runConfig);
	        // The TreeMap orders the data types by their enum declaration order.
	        Map<DataType, String> runTypeInfo = new TreeMap<>();

	        for (DataType dataType : DataType.values()) {
	            List<String> values = runs.stream().map(run -> run.getDataMap().get(dataType)).collect(Collectors.toList());

	            try {
	                // Try to parse values as Long for mean calculation
	                List<Long> numericValues = values.stream().map(Long::parseLong).collect(Collectors.toList());
	                double average = GHelpers.calculateAverage(numericValues);

	                // Add mean to the result map, rounded to 2 decimal places
	                runTypeInfo.put(dataType, String.format("%.2f", average));
	            } catch (NumberFormatException e) {
	                // If parsing fails, keep the shared value if all values are the same, else "--"
	                if (values.stream().distinct().count() == 1) {
	                    runTypeInfo.put(dataType, values.get(0));
	                } else {
	                    runTypeInfo.put(dataType, "--");
	                }
	            }
	        }

	        statsPerRunType.put(runConfig, runTypeInfo);
	    }
	    return statsPerRunType;
	}
	
	private Map<RunConfig, Map<RuntimeStatType, Map<RuntimeAgg, Double>>> sortByTotalRuntime(
			Map<RunConfig, Map<RuntimeStatType, Map<RuntimeAgg, Double>>> runtimesPerRunType) {
		
		// Sorts entries in ascending order of average total time; for example, configurations with
		// totals 5.0 and 2.0 come out with the 2.0 one first. The merge function only keeps the
		// first value, because the keys come from a map and are already distinct.
		return runtimesPerRunType.entrySet().stream()
				.sorted(Comparator.comparingDouble(entry -> getTotalRuntime(entry.getValue())))
	            .collect(Collectors.toMap(
	                    Map.Entry::getKey,
	                    Map.Entry::getValue,
	                    (e1, e2) -> e1,
	                    LinkedHashMap::new
	            ));
		
	}

	private double getTotalRuntime(Map<RuntimeStatType, Map<RuntimeAgg, Double>> runtimeStats) {
		// The entries for TOTAL_TIME and Average are always present for maps built by
		// groupRunStatsByHyperparam.
		return runtimeStats.get(RuntimeStatType.TOTAL_TIME).get(RuntimeAgg.Average);
	}


	public String getSpec() {
		return spec;
	}




	public Map<RunConfig, Map<RuntimeStatType, Map<RuntimeAgg, Double>>> getRuntimesPerRunType() {
		return runtimesPerRunType;
	}

	public List<FinalizedRunData> getRunDetails() {
		return runDetails;
	}


	public String getName() {
		return name;
	}


	/**
	 * Divides each configuration's chosen aggregate by the smallest value of that stat across all
	 * configurations, so the fastest configuration scores 1.0. For example, averages 2.0 and 3.0
	 * become 1.0 and 1.5. The result is a HashMap and does not keep the sorted order.
	 */
	public Map<RunConfig, Map<RuntimeStatType, Double>> getNormalizedTimes(RuntimeAgg agg) {
	    Map<RunConfig, Map<RuntimeStatType, Double>> out = new HashMap<>();
	    Map<RunConfig, Map<RuntimeStatType, Double>> temp = runtimesPerRunType.entrySet().stream()
	    	    .collect(Collectors.toMap(
	    	        Map.Entry::getKey,
	    	        e -> e.getValue().entrySet().stream()
	    	            .collect(Collectors.toMap(
	    	                Map.Entry::getKey,
	    	                v -> v.getValue().get(agg)
	    	            ))
	    	    ));

	    Map<RuntimeStatType, Double> minValues = new HashMap<>();
	    for (RuntimeStatType type : RuntimeStatType.values()) {
	        // When there are no configurations, min() is empty and getAsDouble throws
	        // NoSuchElementException.
	        double minimum = temp.values().stream()
	                .mapToDouble(map -> map.get(type))
	                .min()
	                .getAsDouble();
	        minValues.put(type, minimum);
	    }

	    for (Map.Entry<RunConfig, Map<RuntimeStatType, Double>> entry : temp.entrySet()) {
	    	Map<RuntimeStatType, Double> normalizedStats = new HashMap<>();

	        for (RuntimeStatType type : RuntimeStatType.values()) {
	            double value = entry.getValue().get(type);
	            double minValue = minValues.get(type);
	            // When the minimum is zero, every configuration gets 0 for that stat type, so no
	            // division by zero happens.
	            double normalizedValue = minValue != 0 ? value / minValue : 0;
	            normalizedStats.put(type, normalizedValue);
	        }

	        out.put(entry.getKey(), normalizedStats);
	    }

	    return out;
	}

}
