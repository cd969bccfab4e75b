/*
 * Gathers everything recorded about one run into a single Serializable object: option and
 * statistic enums, a dataMap keyed by DataType, runtime stats, variable orders with node counts, a
 * model tracker and BDD binaries. Fields are public and filled in from outside, and the getters
 * mostly return them or delegate to the tracker. The private order helpers turn each stored order
 * into text, splitting variables into blocks with separators. copy() builds an independent
 * instance from a serialize and deserialize round trip instead of copying fields.
 */
package tau.smlab.syntech.roylowlevel.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.general.VHelpers;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;

/**
 * Collects the relevant information of a run (configuration, spec, runtime
 * statistics, orders and BDD binaries) into one serializable class.
 */
public class FinalizedRunData implements Serializable {

	public static enum StaticOrderingMethod {
		KING, CUTHILL, REVERSE_CUTHILL, REVERSE_CUTHILL_GRAPH, NO_STATIC_ORDERING, Sloan, CUTHILL_CLUSTERED, CUTHILL_VARS,
		RANDOM,
	}

	/**
	 * Sorts by ordinal, which is declaration order, so reordering the enum constants changes sort
	 * order; it is Serializable because a serialized TreeMap also serializes its comparator.
	 */
	public static class RuntimeStatTypeComparator implements Comparator<RuntimeStatType>, Serializable {

		private static final long serialVersionUID = -4028147499037818530L;

		@Override
		public int compare(RuntimeStatType arg0, RuntimeStatType arg1) {
			// For example INITIAL_BDD (ordinal 0) sorts before TOTAL_TIME (ordinal 5).
			return Integer.compare(arg0.ordinal(), arg1.ordinal());
		}
	}

	public static enum RuntimeStatType {
		INITIAL_BDD, HEURISTICS, SECOND_STEP, PARALLEL_OVERHEAD, WORK_TIME, TOTAL_TIME
	}

	public static enum ReducedOption {
		TRUE, FALSE, PARTIAL,
	}

	public static enum PartitionedOption {
		SINGLE_FUNC, DECOMPOSED_FUNC, DECOMPOSED_FUNC_NEW, PARTIAL_DECOMPOSED_FUNC
	}

	public static class OrderTypesComparator implements Comparator<OrderTypes>, Serializable {

		private static final long serialVersionUID = -8212070558872706163L;

		@Override
		public int compare(OrderTypes arg0, OrderTypes arg1) {
			return Integer.compare(arg0.ordinal(), arg1.ordinal());
		}
	}

	public static enum OrderTypes {
		PRE_ROYBDD, POST_HEURISTICS, POST_SECOND_STEP, POST_WORK
	}

	public static enum IncrementalJusticesOption {
		NO_INCREMENTAL, INCREMENTAL_SAT, INCREMENTAL_RANDOM, INCREMENTAL_RANDOM_ONE, INCREMENTAL_KEEP_SAME,INCREMENTAL_GRAPH, INCREMENTAL_GRAPH_ARRAY
	}
	
	public static enum IncrementalAdditionOption{
		NO_INCREMENTAL, INCREMENTAL_OLD, INCREMENTAL_NEW,  INCREMENTAL_RANDOM, INCREMENTAL_GRAPH, INCREMENTAL_NEW_GRAPH, INCREMENTAL_RANDOM_ONE
	}

	public static class GroupOptionComparator implements Comparator<GroupOption>, Serializable {

		private static final long serialVersionUID = 194945214427702070L;

		@Override
		public int compare(GroupOption arg0, GroupOption arg1) {
			return Integer.compare(arg0.ordinal(), arg1.ordinal());
		}
	}

	public static enum GroupOption {
		GROUP_FIXED, GROUP_NOTFIXED, NO_GROUPING
	}

	public static enum GroupAux {
		NO_GROUPING, GROUP_DOM, GROUP_PAIR, GROUP_PAIR_SEPARATED
	}

	public static enum FactoryType {
		CUDD, JTLVJAVA,

		;

		/**
		 * Matches exact, case-sensitive names, and any other string throws RuntimeException; a
		 * null argument fails at the equals call with NullPointerException.
		 */
		public static FactoryType toFac(String facType) {
			if (facType.equals("CUDDFactory")) {
				return CUDD;
			} else if (facType.equals("JTLVJavaFactory")) {
				return JTLVJAVA;
			} else {
				throw new RuntimeException("Incorrect input: " + facType);
			}
		}
	}
	
	/**
	 * Keys of dataMap; since enum keys in a TreeMap sort by ordinal, the declaration order here is
	 * the iteration order of dataMap.
	 */
	public static enum DataType {
		ActionType, Result, CONFIG_TXT, 
		
		INITIAL_BDD_TIME, HEURISTICS_TIME,
		SECOND_STEP_TIME, PARALLEL_OVERHEAD_TIME, WORK_TIME, TOTAL_TIME,
		PRE_ROYBDD_ORDER, POST_HEURISTICS_ORDER, POST_SECOND_STEP_ORDER, POST_WORK_ORDER,
		PRE_ROYBDD_NODE_SIZE,POST_HEURISTICS_NODE_SIZE, POST_SECOND_STEP_NODE_SIZE, POST_WORK_NODE_SIZE,
		AVERAGE_AUX_SIZE,
		AVERAGE_SYS_DOM_IN_CONSTRAINT, AVERAGE_ENV_DOM_IN_CONSTRAINT,
		AVERAGE_SYS_DOM_SIZE, AVERAGE_ENV_DOM_SIZE,
		AVERAGE_CONSTRAINT_COMPLEXITY, INTERCONNECTNESS_INDEX,
		
		TOTAL_REORDER_TIME, REORDER_CALL_AMOUNT, AVERAGE_REORDER_TIME, AVERAGE_REORDER_GAIN,
		
		Z_FIXPOINTS, Y_FIXPOINTS, X_FIXPOINTS, W_FIXPOINTS,
		
		REAL_CASES, UNREAL_CASES, REAL_TIME, UNREAL_TIME,
		
		GRAPH_DATA, CLUSTER_INC_DATA, CLUSTER_VAR_DATA, DOMAIN_GRAPH_DATA, CONSTRAINT_GRAPH_DATA,
		
		JUST_STRING_COUNT, JUST_STRING_ENV_COUNT, TRANS_STRING_SYS_COUNT, TRANS_STRING_ENV_COUNT,
		INI_STRING_ENV_COUNT, INI_STRING_SYS_COUNT,
		
		TOTAL_VARS, SYS_VARS, ENV_VARS, AUX_VARS, UNUSED_CONS_VARS, 
		ARRAYS_INSTANCES,
		TOTAL_DOMS , SYS_DOMS , ENV_DOMS, AUX_DOMS,
		DOMS_NOT_QUANTIFIED,
		INI_SYS_CONSTRAINTS, INI_ENV_CONSTRAINTS,
		TRANS_ENV_CONSTRAINTS, TRANS_SYS_CONSTRAINTS,
		JUSTICE_SYS_AMOUNT, JUSTICE_ENV_AMOUNT,

		Z_SAT_COUNT, Z_SAT_COUNT_START_S0, TRANS_ENV_SAT, TRANS_SYS_SAT,
		JUSTS_SYS_SAT, JUSTS_ENV_SAT, INI_ENV_SAT, INI_SYS_SAT,
		
		TRANS_ENV_BINARY, TRANS_SYS_BINARY,
		JUSTS_SYS_BINARY, JUSTS_ENV_BINARY, INI_ENV_BINARY, INI_SYS_BINARY,Z_BINARY,
		
		FACTORY_TYPE, BDDPACKAGE,
		IMPORT,
		//PPLTL
		UNIQUE_PATTERNS, PATTERN_INSTANCES, TRIGGER_INSTANCES, MONITORS_INSTANCES, COUNTERS_INSTANCES, REDUCED_PATTERN,
		REDUCED_TRIGGER, SWAPPED_TO_ORIGINAL,
		//Additional
		ADDITIONAL
	}
	
	/**
	 * Each action is bound to one category at construction, and several actions share a category,
	 * such as the WELL_SEPARATED variants under WELL_SEPARATION.
	 */
	public static enum ActionType {
	    VACUITY_SYS_BEHAVIORS(ActionCategory.VACUITY),
	    VACUITY_ENV_BEHAVIORS(ActionCategory.VACUITY),
	    VACUITY_CHECK_SATISFIABILITY(ActionCategory.VACUITY),
	    VACUITY_ENV_REDUNDANT_VALS(ActionCategory.VACUITY),
	    VACUITY_CHECK_SINGLE_ITEM(ActionCategory.VACUITY),
	    VACUITY_SYS_REDUNDANT_VALS(ActionCategory.VACUITY),

	    CORES_SYS_VAR_CORE(ActionCategory.CORES),
	    CORES_ASM_CORE(ActionCategory.CORES),
	    CORES_ALL_ASM_CORE(ActionCategory.CORES),
	    CORES_GLOBAL_CORE(ActionCategory.CORES),
	    CORES_UNREALIZABLE_CORE(ActionCategory.CORES),
	    CORES_MAX_REAL(ActionCategory.CORES),
	    CORES_ALL_CORES(ActionCategory.CORES),

	    WELL_SEPARATED_WITH_GAR(ActionCategory.WELL_SEPARATION),
	    WELL_SEPARATED_NO_GAR(ActionCategory.WELL_SEPARATION),
	    NOTHING(ActionCategory.NOTHING),
	    REALIZABILITY(ActionCategory.REALIZABILITY),
	    KIND_REALIZABILITY(ActionCategory.KIND_REALIZABILITY),
	    WELL_SEPARATED_NO_GAR_CORE(ActionCategory.WELL_SEPARATION),
	    WELL_SEPARATED_WITH_GAR_CORE(ActionCategory.WELL_SEPARATION),
	    WELL_SEPARATED_NO_GAR_STRATEGY(ActionCategory.WELL_SEPARATION),
	    WELL_SEPARATED_WITH_GAR_STRATEGY(ActionCategory.WELL_SEPARATION),
	    SYNTHETIC_PATTERNS(ActionCategory.SYNTHETIC),
	    SYNTHETIC_TRIGGERS(ActionCategory.SYNTHETIC),
	    FILTER(ActionCategory.FILTER),
	    ;

	    private final ActionCategory category;

	    ActionType(ActionCategory category) {
	        this.category = category;
	    }

	    public ActionCategory getCategory() {
	        return category;
	    }
	}
	
	public static enum ActionCategory {
	    NOTHING,
	    REALIZABILITY,
	    WELL_SEPARATION,
	    CORES,
	    VACUITY,
	    SYNTHETIC,
	    FILTER,
	    KIND_REALIZABILITY,
	}

	private static final long serialVersionUID = 472415751821872012L;
	
	public String additional;
	
	/**
	 * The instance initializer of this anonymous TreeMap puts an empty string for every DataType,
	 * so a lookup by any DataType returns "" rather than null until a value is stored.
	 */
	public TreeMap<DataType, String> dataMap = new TreeMap<DataType, String>() {
		{
			for (DataType type : DataType.values()) {
				put(type, "");
			}
		}
	};
	public String creationDate;
	public RunConfig runConfig;
	public String spec;
	public String specFileName;
	public Map<RuntimeStatType, Long> runtimeStats;

	/**
	 * The variable order and its node count for each order type
	 */
	public Map<OrderTypes, Pair<int[] /** order */
			, Integer /** node count */
			>> orders;

	public ModelTracker tracker;

	/** the spec */
	public byte[] TRANS_ENV_BINARY;
	public byte[] TRANS_SYS_BINARY;
	public byte[] JUSTS_SYS_BINARY;
	public byte[] JUSTS_ENV_BINARY;
	public byte[] INI_ENV_BINARY;
	public byte[] INI_SYS_BINARY;
	public byte[] Z_BINARY;

	/**
	 * Walks OrderTypes in declaration order and needs an entry for each one, because a missing key
	 * makes get return null and getLeft throws; entries are joined with "<br>".
	 */
	private String getOrdersString(List<Set<Integer>> varBlocks, Map<OrderTypes, Pair<int[], Integer>> orders) {
		StringBuilder sb = new StringBuilder();
		for (OrderTypes type : OrderTypes.values()) {
			int[] order = orders.get(type).getLeft();
			String formattedOrder = arrayToString(order, varBlocks);
			sb.append(type.name() + ": " + formattedOrder + "<br>");
		}
		return sb.toString();
	}

	/**
	 * Checks for duplicates first, then writes the first variable and, for each consecutive pair,
	 * the second variable after ", " when areInSameDisjointSet reports the pair in one block, else
	 * after " || ".
	 */
	private String arrayToString(int[] order, List<Set<Integer>> blocks) {
		StringBuilder sb = new StringBuilder();

		VHelpers.verifyNoDuplicates(order);

		List<int[]> pairs = new ArrayList<>();

		// An order of length n gives n - 1 pairs, so an order with fewer than two entries leaves
		// pairs empty and pairs.get(0) below throws.
		for (int i = 0; i < order.length - 1; i++) {
			int[] pair = { order[i], order[i + 1] };
			pairs.add(pair);
		}

		// If areInSameDisjointSet groups 3 with 1 but not 1 with 4, order {3, 1, 4} yields "3, 1
		// || 4".
		sb.append(pairs.get(0)[0]);
		for (int[] pair : pairs) {
			if (GHelpers.areInSameDisjointSet(pair[0], pair[1], blocks)) {
				sb.append(", " + pair[1]);
			} else {
				sb.append(" || " + pair[1]);
			}
		}
		return sb.toString();
	}

	/**
	 * Read once when the class is initialized, so later changes to the user.dir property do not
	 * affect it.
	 */
	static final String DEFAULT_OUT = System.getProperty("user.dir") + "/output/";

	public Map<RuntimeStatType, Long> getRuntimeStats() {
		return runtimeStats;
	}

	public String getSpectraSpecContent() {
		return spec;
	}

	public RunConfig getRunConfig() {
		return runConfig;
	}

	/**
	 * Delegates to tracker, which must be set before this call or it throws NullPointerException;
	 * getAllDomainsAsMap has the same requirement.
	 */
	public DomainTracker getDom(String varName, boolean isPrime) {
		return tracker.getDom(varName, isPrime);
	}

	/**
	 * The copy comes from a round trip through FHelpers.serialize and deserialize, so every field
	 * added to this class must survive that round trip.
	 */
	public FinalizedRunData copy() {
		return FHelpers.deserialize(FHelpers.serialize(this), FinalizedRunData.class);
	}

	public String getFileName() {
		return specFileName;
	}
	
	/**
	 * Removes the eight-character ".spectra" suffix, so "arbiter.spectra" becomes "arbiter"; other
	 * names come back unchanged, and a null file name throws at endsWith.
	 */
	public String getFileNameWithoutSpectra() {
		String fileName = getFileName();
		if (fileName.endsWith(".spectra")) {
			return fileName.substring(0, fileName.length() - 8);
		}
		
		return fileName;
	}

	public TreeMap<DataType, String> getDataMap() {
		return dataMap;
	}

	public Map<String, Integer[]> getAllDomainsAsMap() {
		return tracker.getAllDomainsAsMap();
	}

}
