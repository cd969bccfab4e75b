/*
 * Holds one run's settings: a value for each ConfigHyperparam, plus an ID, a name, an action type
 * and a few free-form fields that sit outside the hyperparam map. Instances are built from a full
 * map, from built-in defaults, or by parsing a comma-separated string, and generateConfigurations
 * enumerates every combination of hyperparam options. Values change through set or setConfigParam,
 * which parse text into Boolean or enum values according to each hyperparam's option type. The
 * REORDER_METHOD value is turned into a BDD factory reorder method through ConfigReorderMethod.
 * Equality compares name and assignments, and hashCode uses only the name.
 */
package tau.smlab.syntech.roylowlevel.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.javabdd.BDDFactory;
import net.sf.javabdd.BDDFactory.ReorderMethod;

import tau.smlab.syntech.jtlv.BDDPackage;
import tau.smlab.syntech.jtlv.BDDPackage.BBDPackageVersion;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.GroupAux;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.GroupOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.IncrementalAdditionOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.IncrementalJusticesOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.PartitionedOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ReducedOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.StaticOrderingMethod;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments.ConfigHyperparam;

/**
 * This class represents a configuration for a run, containing different
 * hyper-parameters and methods.
 * 
 * Every config is identified by its ID.
 *
 */
public class RunConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Assignments for different hyperparams
	 */
	private HyperparamAssignments assignments;

	/**
	 * An internal ID of the configuration
	 */
	private int ID;

	/**
	 * Choices for the REORDER_METHOD hyperparam, each mapped to one BDDFactory constant by
	 * toReorderMethod; LAZY_GROUP_SIFT maps to REORDER_LAZY_SIFT.
	 */
	public enum ConfigReorderMethod {
		NONE,
		WIN2,
		WIN2ITE,
		WIN3,
		WIN3ITE,
		SIFT,
		SIFTITE,
		RANDOM,
		SYMM_SIFT,
		SYMM_SIFT_CONV,
		GROUP_SIFT,
		GROUP_SIFT_CONV,
		LAZY_GROUP_SIFT;

		/**
		 * Maps this option to the corresponding reorder method of the BDD factory
		 */
		public ReorderMethod toReorderMethod() {
			switch (this) {
			case NONE:
				return BDDFactory.REORDER_NONE;
			case WIN2:
				return BDDFactory.REORDER_WIN2;
			case WIN2ITE:
				return BDDFactory.REORDER_WIN2ITE;
			case WIN3:
				return BDDFactory.REORDER_WIN3;
			case WIN3ITE:
				return BDDFactory.REORDER_WIN3ITE;
			case SIFT:
				return BDDFactory.REORDER_SIFT;
			case SIFTITE:
				return BDDFactory.REORDER_SIFTITE;
			case RANDOM:
				return BDDFactory.REORDER_RANDOM;
			case SYMM_SIFT:
				return BDDFactory.REORDER_SYMM_SIFT;
			case SYMM_SIFT_CONV:
				return BDDFactory.REORDER_SYMM_SIFT_CONV;
			case GROUP_SIFT:
				return BDDFactory.REORDER_GROUP_SIFT;
			case GROUP_SIFT_CONV:
				return BDDFactory.REORDER_GROUP_SIFT_CONV;
			case LAZY_GROUP_SIFT:
				return BDDFactory.REORDER_LAZY_SIFT;
			// Reached only if a constant is added without a case, since all thirteen current
			// constants are handled above.
			default:
				throw new IllegalArgumentException("Unknown reorder method: " + this);
			}
		}
	}

	/**
	 * Fixed per instance rather than stored as hyperparams, so they never vary across generated
	 * configurations and are not compared by equals.
	 */
	private final BDDPackage PACKAGE_TYPE = BDDPackage.CUDD;
	private final BBDPackageVersion PACKAGE_VERSION = BBDPackageVersion.CUDD_3_0;
	
	/**
	 * Kept outside the assignments map, so equals ignores them; setConfigParam and copy are where
	 * they are written and carried over.
	 */
	public boolean aggressive = false;
	public double maxGrowth = 1.2;
	
	private final boolean IS_IN_C = true;

	/**
	 *  method type
	 */
	public ActionType type;
	
	/**
	 * additional info for configuration
	 */
	public String name = "";
	public String temp1 = "";
	public String TRANS_METHOD_NAME = "";
	public String VAR_METHOD_NAME = "";
	public String patternFilePath;
	


	/**
	 * Stores exactly one entry per ConfigHyperparam, in enum order: a key missing from
	 * assignmentsMap gets a null value and keys not in ConfigHyperparam.values() are dropped. type
	 * stays null unless the four-argument constructor sets it.
	 */
	public RunConfig(TreeMap<ConfigHyperparam, Object> assignmentsMap, int ID, String name) {
	    TreeMap<ConfigHyperparam, Object> assignments = new TreeMap<>();
	    
	    for (ConfigHyperparam param : ConfigHyperparam.values()) {
	        assignments.put(param, assignmentsMap.get(param));
	    }
	    
	    this.ID = ID;
	    this.name = name;
	    this.assignments = new HyperparamAssignments(assignments);
	}

	public RunConfig(TreeMap<ConfigHyperparam, Object> assignmentsMap, int ID, ActionType type, String name) {
	    this(assignmentsMap, ID, name);
	    this.type = type;
	}

	/**
	 * Built from getDefaultAssignments with ID 1.
	 */
	public RunConfig(String name) {
		this(getDefaultAssignments(), 1, name);
	}
	
	public RunConfig(String name,ActionType actionType) {
		this(name);
		this.type = actionType;
	}

	
	/**
	 * Any ConfigHyperparam constant without a put here ends up with a null value once the
	 * constructor copies the map.
	 */
	private static TreeMap<ConfigHyperparam, Object> getDefaultAssignments() {
		TreeMap<ConfigHyperparam, Object> assignmentsMap = new TreeMap<>();
		assignmentsMap.put(ConfigHyperparam.INCREMENTAL_ADDITION, IncrementalAdditionOption.NO_INCREMENTAL);
		assignmentsMap.put(ConfigHyperparam.INCREMENTAL_JUSTICES, IncrementalJusticesOption.NO_INCREMENTAL);
		assignmentsMap.put(ConfigHyperparam.TEMP, false);
		assignmentsMap.put(ConfigHyperparam.USE_RABIN, false);
		assignmentsMap.put(ConfigHyperparam.GROUP_OPTION, GroupOption.NO_GROUPING);
		assignmentsMap.put(ConfigHyperparam.SORT_AFTERWARDS, false);
		assignmentsMap.put(ConfigHyperparam.GROUP_AUX, GroupAux.NO_GROUPING);
		assignmentsMap.put(ConfigHyperparam.ROY_SIFT_MARKER, false);
		assignmentsMap.put(ConfigHyperparam.MAKE_LAST, false);
		assignmentsMap.put(ConfigHyperparam.MEMORYLESS, false);
		assignmentsMap.put(ConfigHyperparam.REORDER_METHOD, ConfigReorderMethod.SIFT);
		assignmentsMap.put(ConfigHyperparam.VERIFICATION, true);
		assignmentsMap.put(ConfigHyperparam.STATIC_ORDER, StaticOrderingMethod.NO_STATIC_ORDERING);
		assignmentsMap.put(ConfigHyperparam.NEW_PATTERN, false);
		assignmentsMap.put(ConfigHyperparam.NEW_TRIGGER, false);
		assignmentsMap.put(ConfigHyperparam.PARTITIONED, PartitionedOption.SINGLE_FUNC);
		assignmentsMap.put(ConfigHyperparam.REDUCED_ALGORITHM, ReducedOption.FALSE);
		assignmentsMap.put(ConfigHyperparam.ORIGINAL, false);
		assignmentsMap.put(ConfigHyperparam.PARALLEL, false);
		assignmentsMap.put(ConfigHyperparam.CREATE_GRAPH, false);
		assignmentsMap.put(ConfigHyperparam.BUCHI_INTERSECTION, false);
		return assignmentsMap;
	}
	
	
	/**
	 * Expects one part per hyperparam in ConfigHyperparam.values() order, then the ID: with N
	 * hyperparams, parts[0..N-1] are values and parts[N] is the ID. Fewer than N+1 parts throws
	 * ArrayIndexOutOfBoundsException, a non-integer ID throws NumberFormatException, extra parts
	 * are ignored, and the name stays empty.
	 */
	public static RunConfig createFromConfigString(String configString) {
		RunConfig con = new RunConfig("");
		String[] parts = configString.split(",");
		int partIndex = 0;

		// All parameters must be set otherwise the config is not valid
		for (ConfigHyperparam param : ConfigHyperparam.values()) {
			// Parts are not trimmed, so input like "a, b" passes " b", which Boolean.parseBoolean
			// reads as false and Enum.valueOf rejects.
			Object value = parseValue(parts[partIndex++], param.getOptionType());
			
			con.assignments.put(param, value);
		}
		con.ID = Integer.parseInt(parts[partIndex]);
		return con;
	}
	
		/**
		 * Boolean.parseBoolean yields true only for case-insensitive "true" and false for anything
		 * else; enum values must match a constant name exactly or Enum.valueOf throws
		 * IllegalArgumentException.
		 */
		public static Object parseValue(String value, Class<?> type) {
			  if (type == Boolean.class) {
				    return Boolean.parseBoolean(value);
				  } else if (type.isEnum()) {
					  return Enum.valueOf((Class<Enum>) type, value);
				  } else
					  throw new RuntimeException("Unsupported type: " + type.getName());
		}

	

	/**
	 * internal get for hyper parameter assignment of the current configuration
	 */
	public Object getAssignment(ConfigHyperparam param) {
		return assignments.getAssignment(param);
	}

	public int getID() {
		return this.ID;
	}

	
	public BDDPackage getPACKAGE_TYPE() {
		return PACKAGE_TYPE;
	}

	public BBDPackageVersion getPACKAGE_VERSION() {
		return PACKAGE_VERSION;
	}

	/**
	 * Throws ClassCastException if the stored value is not a ConfigReorderMethod and
	 * NullPointerException if it is null.
	 */
	public ReorderMethod getREORDER_METHOD() {
		return ((ConfigReorderMethod) getAssignment(ConfigHyperparam.REORDER_METHOD)).toReorderMethod();
	}

	/**
	 * Generate valid configurations
	 * 
	 * @param optionalAssignments assignments which need to be included in the output
	 *                           config (probably not all the assignments)
	 * @param howMany            how many configurations to generate from each
	 *                           assignment
	 */
	public static List<RunConfig> generateConfigurations(TreeMap<ConfigHyperparam, Object> optionalAssignments, int howMany) {
		// One option list per hyperparam in enum order, so index j of every combination belongs to
		// ConfigHyperparam.values()[j]; the filter and the map building below both rely on that
		// alignment. Two boolean hyperparams and one three-option enum give 2*2*3 = 12
		// combinations.
		List<List<Object>> product = Arrays.stream(ConfigHyperparam.values())
				.map(param -> new ArrayList<>(param.getOptions()))
				.collect(Collectors.toList());

		List<List<Object>> combinations = GHelpers.getCartesianProduct(product);

		List<RunConfig> configurations = combinations.stream()
				.filter(combination -> matchesOptionalAssignments(combination, optionalAssignments))
				.flatMap(combination -> {
					TreeMap<ConfigHyperparam, Object> assignmentsMap = new TreeMap<>();
					IntStream.range(0, ConfigHyperparam.values().length)
							.forEach(j -> assignmentsMap.put(ConfigHyperparam.values()[j], combination.get(j)));

					// Each kept combination yields howMany configs with IDs 0 to howMany-1, each
					// holding its own TreeMap; howMany of 0 yields none.
					return IntStream.range(0, howMany)
							.mapToObj(id -> new RunConfig(new TreeMap<>(assignmentsMap), id, "copy"));
				})
				.collect(Collectors.toList());

		// All copies of one combination share the name "copy" and equal assignment maps, differing
		// only in ID, which equals does not compare.
		if (GHelpers.hasDuplicates(configurations)) {
			throw new IllegalArgumentException("Duplicate configurations generated");
		}

		return configurations;
	}
	

	/**
	 * A hyperparam absent from optionalAssignments matches any option, so an empty map keeps every
	 * combination; a null value stored for a present key throws NullPointerException.
	 */
	private static boolean matchesOptionalAssignments(List<Object> combination, TreeMap<ConfigHyperparam, Object> optionalAssignments) {
	    return IntStream.range(0, ConfigHyperparam.values().length).allMatch(i -> {
	        ConfigHyperparam param = ConfigHyperparam.values()[i];
	        if (optionalAssignments.containsKey(param) && !optionalAssignments.get(param).equals(combination.get(i))) {
	            return false;
	        }
	        return true;
	    });
	}

	/**
	 * 
	 * @return a comma-seperated string from all the assignment
	 */
	public String toConfigString() {
		// Produces "Name: n, PARAM: value," with a trailing comma, leaving out the name part when
		// the name is empty; createFromConfigString reads bare values, not this labelled form.
		StringBuilder sb = new StringBuilder();
		if (!"".equals(name)) {
			sb.append("Name: " + name + ", ");
		}
		for (ConfigHyperparam param : ConfigHyperparam.values()) {
			sb.append(param.name() + ": " + assignments.getAssignment(param)).append(",");
		}
		return sb.toString();
	}

	public HyperparamAssignments getAssignments() {
		return assignments;
	}

	/**
	 * Rejects values outside param's option list with a RuntimeException, which is not an
	 * IllegalArgumentException and so passes through setConfigParam's catch unwrapped.
	 */
	public void set(ConfigHyperparam param, Object val) {
		if (!param.getOptions().contains(val)) {
			throw new RuntimeException("bad hyperparam");
		}
		assignments.put(param, val);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(this.ID + ", ");
		sb.append(assignments.toString());

		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		RunConfig other = (RunConfig) obj;
		// ID, type and the free-form fields are not compared, so two configs differing only in ID
		// are equal.
		if (name.equals(other.name)&&assignments.equals(other.assignments))
			return true;
		else
			return false;
	}

	/**
	 * Starts from the defaults and overwrites every field; the assignments come from a new TreeMap
	 * built from the original's entries, so set on the copy changes that new map, not the
	 * original's.
	 */
	public RunConfig copy() {
		RunConfig copy = new RunConfig(this.name);
	    copy.ID = this.ID;
	    copy.type = this.type;
	    copy.assignments = new HyperparamAssignments(new TreeMap<>(assignments.getAssignmentsMap()));
	    copy.name = this.name;
	    copy.type = this.type;
	    copy.aggressive = this.aggressive;
	    copy.maxGrowth = this.maxGrowth;
	    copy.temp1 = this.temp1;
	    copy.TRANS_METHOD_NAME = this.TRANS_METHOD_NAME;
	    copy.VAR_METHOD_NAME = this.VAR_METHOD_NAME;
	    copy.patternFilePath = this.patternFilePath;
	    return copy;
	}
	/**
	 * 
	 * @param param represents the parameter's name
	 * @param value represents the value it is being given
	 * @throws IllegalArgumentException if parameter or value is empty
	 */
	public void setConfigParam(RunConfig config, String param, String value) throws IllegalArgumentException {
	    if (param.isEmpty() || value.isEmpty()) {
	    	throw new IllegalArgumentException("Parameter or value cannot be empty");
	    }
	    try {
	    	switch (param) {
	    	case "type":
	        case "ACTION_TYPE":
	            config.type = ActionType.valueOf(value);
	            break;
	        case "temp1":
	            config.temp1 = String.valueOf(value);
	            break;
	        case "TRANS_METHOD_NAME":
	            config.TRANS_METHOD_NAME = String.valueOf(value);
	            break;
	        case "VAR_METHOD_NAME":
	            config.VAR_METHOD_NAME = String.valueOf(value);
	            break;
	        case "aggressive":
	            config.aggressive = Boolean.parseBoolean(value);
	            break;
	        case "maxGrowth":
	            config.maxGrowth = Double.parseDouble(value);
	            break;
	        default:
	            // Parses like parseValue, then goes through set, which also checks the parsed
	            // value against the hyperparam's option list.
	            ConfigHyperparam configParam = ConfigHyperparam.valueOf(param);
	            Class<?> optionType = configParam.getOptionType();
	            Object parsedValue;
	            if (optionType == Boolean.class) {
	                parsedValue = Boolean.parseBoolean(value);
	            } else if (optionType.isEnum()) {
	                parsedValue = Enum.valueOf((Class<Enum>) optionType, value);
	            } else {
	                throw new IllegalArgumentException("Unsupported option type: " + optionType);
	            }
	            config.set(configParam, parsedValue);
	    	}
	    } catch (IllegalArgumentException e) {
	        throw new IllegalArgumentException("Error setting parameter " + param + ": " + e.getMessage(), e);
	    }
	}


	
	

	@Override
	public int hashCode() {
		// Uses only the name, which stays consistent with equals because equal configs share a
		// name; every generated "copy" config therefore has the same hash.
		return Objects.hash(name);
	}
}
