/*
 * Assembles one FinalizedRunData record for a finished synthesis run, holding the spec text, run
 * configuration, timing and variable-order helpers, and a map from DataType keys to string values.
 * Both build overloads first run the shared steps, then add input statistics either from the
 * GameInput and GameModel or from a ModelTracker, which is also stored on the record. The record
 * is created once per builder and returned by reference, so a second build call on the same
 * builder writes into the same object. Several steps read fields set by earlier steps, so the
 * order of calls in the shared step matters.
 */
package tau.smlab.syntech.royrun.run;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;
import net.sf.javabdd.CUDDFactory;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;

public class FinalizedRunDataBuilder {
	/**
	 * The single record every add and place method writes into; both build overloads return this
	 * same instance.
	 */
	private final FinalizedRunData data = new FinalizedRunData();
	private final RunConfig config;
	/**
	 * Supplies variable order, domains, fixpoint counters and BDD dumps; the reordering step casts
	 * it to CUDDFactory, so a factory of any other class throws ClassCastException there.
	 */
	private final BDDFactory factory;
	/**
	 * Read for pattern and trigger statistics; the tracker path still takes UNIQUE_PATTERNS from
	 * here.
	 */
	private final GameInput input;

	public FinalizedRunDataBuilder(RunConfig config, GameInput input, BDDFactory factory) {
		this.config = config;
		this.factory = factory;
		this.input = input;
	}

	// builds run data with input information taken from the game input
	public FinalizedRunData build(String specPath, String tempSpecPath, SpecRun.TimeHelper timeHelper,
			SpecRun.OrderHelper orderHelper, GameModel model, String result,
			Map<FinalizedRunData.DataType, String> assignments) {
		createCommonFinalizedRunData(specPath, tempSpecPath, timeHelper, orderHelper, model,
				result, assignments);
		// Runs after the common step, so its entries replace any entries with the same key that
		// came in through the assignments map.
		addInputData(model);
		return data;
	}

	// builds run data with input information taken from the model tracker
	public FinalizedRunData build(String specPath, String tempSpecPath, ModelTracker tracker,
			SpecRun.TimeHelper timeHelper, SpecRun.OrderHelper orderHelper, GameModel model, String result,
			Map<FinalizedRunData.DataType, String> assignments) {
		createCommonFinalizedRunData(specPath, tempSpecPath, timeHelper, orderHelper, model,
				result, assignments);
		// Tracker counts are written after the common step, so they override same-key assignment
		// entries, and the tracker itself is then kept on the record.
		addInputWithTracker(tracker);
		addTracker(tracker);
		return data;
	}

	// creates finalized run data with fields shared across both run types
	private void createCommonFinalizedRunData(String specPath, String tempSpecPath, SpecRun.TimeHelper timeHelper,
			SpecRun.OrderHelper orderHelper, GameModel model, String result,
			Map<FinalizedRunData.DataType, String> assignments) {
		// The order here matters: addHelpers must run before placeDataMapRuntime and
		// placeDataMapSizes, which read data.runtimeStats and data.orders, and addAssignments runs
		// before the place steps, so their puts win over assignments with the same key.
		addMetaData(specPath, tempSpecPath);
		addFacInfo();
		addHelpers(timeHelper, orderHelper);
		addJusticeInfo(model);
		addResult(result);
		addConfig();
		addBDDStrings(model);
		addAssignments(assignments);
		// add maps
		placeDataMapReordering();
		placeDataMapRuntime();
		placeDataMapSizes();
		// The check is a case-sensitive substring match, so any result text containing "vac"
		// anywhere skips the satisfying-assignment counts.
		if (!result.contains("vac"))
			placeDataMapGMSat(model);
		placeDataMapMisc(tempSpecPath);
		// Fixpoint counters and BDD dumps are added only for the two realizability action types;
		// after this the creation date is stamped in the pattern yyyy-MM-dd HH:mm:ss.
		if (config.type == FinalizedRunData.ActionType.REALIZABILITY || config.type == FinalizedRunData.ActionType.KIND_REALIZABILITY)
			addRealizabilityData(model);
		// add date
		data.creationDate = LocalDateTime.now()
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	private void placePartitionInfo(GameModel model) {

	}

	private void placeDataMapGMSat(GameModel model) {
		// satCount returns a double because counts grow exponentially with the number of
		// variables; the justice sum adds each justice separately, so two justices each satisfied
		// by 4 assignments give 8.0 even if those assignments overlap.
		double sumSatCountEnvJ = model.getEnv().getJustList().stream().mapToDouble(x -> x.satCount()).sum();
		double sumSatCountSysJ = model.getSys().getJustList().stream().mapToDouble(x -> x.satCount()).sum();
		double satCountSysTrans = model.getSys().trans().satCount();
		double satCountEnvTrans = model.getEnv().trans().satCount();
		double satCountEnvIni = model.getEnv().initial().satCount();
		double satCountSysIni = model.getSys().initial().satCount();
		// GHelpers.toBigNumStr renders the double counts as strings, keeping values too large for
		// a long readable.
		data.dataMap.put(FinalizedRunData.DataType.INI_ENV_SAT, GHelpers.toBigNumStr(satCountEnvIni));
		data.dataMap.put(FinalizedRunData.DataType.INI_SYS_SAT, GHelpers.toBigNumStr(satCountSysIni));
		data.dataMap.put(FinalizedRunData.DataType.TRANS_ENV_SAT, GHelpers.toBigNumStr(satCountEnvTrans));
		data.dataMap.put(FinalizedRunData.DataType.TRANS_SYS_SAT, GHelpers.toBigNumStr(satCountSysTrans));
		data.dataMap.put(FinalizedRunData.DataType.JUSTS_ENV_SAT, GHelpers.toBigNumStr(sumSatCountEnvJ));
		data.dataMap.put(FinalizedRunData.DataType.JUSTS_SYS_SAT, GHelpers.toBigNumStr(sumSatCountSysJ));
	}

	private void addMetaData(String specPath, String tempSpecPath) {
		data.spec = FHelpers.readFileContentInHTML(specPath);
		// getFileName keeps only the last path element, so a spec at dir/sub/spec.spectra is
		// recorded as spec.spectra.
		data.specFileName = Paths.get(specPath).getFileName().toString();
	}

	private void addFacInfo() {
		// The factory name reported by Env is mapped through the FactoryType enum before being
		// stored.
		String factoryType = FinalizedRunData.FactoryType.toFac(Env.getFactoryName()).toString();

		data.dataMap.put(FinalizedRunData.DataType.FACTORY_TYPE, factoryType);
		data.dataMap.put(FinalizedRunData.DataType.BDDPACKAGE, Env.getBDDPackageInfo());
	}

	// add information from loading specs
	private void addInputData(GameModel model) {
		data.dataMap.put(FinalizedRunData.DataType.PATTERN_INSTANCES, String.valueOf(input.getPatterns().size()));
		data.dataMap.put(FinalizedRunData.DataType.TRIGGER_INSTANCES, String.valueOf(input.getTriggers().size()));
		// Pattern names are deduplicated, sorted and joined with commas, so instances named B, A,
		// B give "A,B"; no patterns gives an empty string.
		data.dataMap.put(FinalizedRunData.DataType.UNIQUE_PATTERNS,
				input.getPatterns().stream()
						.map(x -> x.getPatternName())
						.distinct()
						.sorted()
						.collect(Collectors.joining(",")));

		// TOTAL_VARS counts every variable in the factory's order, which can exceed SYS_VARS plus
		// ENV_VARS.
		data.dataMap.put(FinalizedRunData.DataType.TOTAL_VARS, String.valueOf(factory.getVarOrder().length));
		// Counts BDD variables rather than fields: each field adds the length of its domain's
		// variable array, so a field whose domain uses 3 variables adds 3.
		data.dataMap.put(FinalizedRunData.DataType.SYS_VARS, String
				.valueOf(model.getSys().getAllFields().stream()
						.flatMapToInt(field -> Arrays.stream(field.getDomain().vars()))
						.toArray().length));
		data.dataMap.put(FinalizedRunData.DataType.ENV_VARS, String
				.valueOf(model.getEnv().getAllFields().stream()
						.flatMapToInt(field -> Arrays.stream(field.getDomain().vars()))
						.toArray().length));

		data.dataMap.put(FinalizedRunData.DataType.TOTAL_DOMS, String.valueOf(factory.getAllDomains().size()));
		// Sums the auxiliary fields of both players into one count.
		data.dataMap.put(FinalizedRunData.DataType.AUX_DOMS,
				String.valueOf(model.getSys().getAuxFields().size() + model.getEnv().getAuxFields().size()));
	}

	// add information from the tracker
	private void addInputWithTracker(ModelTracker tracker) {
		data.dataMap.put(FinalizedRunData.DataType.PATTERN_INSTANCES, String.valueOf(tracker.patterns.size()));
		data.dataMap.put(FinalizedRunData.DataType.TRIGGER_INSTANCES, String.valueOf(tracker.triggers.size()));
		data.dataMap.put(FinalizedRunData.DataType.UNIQUE_PATTERNS,
				input.getPatterns().stream()
						.map(x -> x.getPatternName())
						.distinct()
						.sorted()
						.collect(Collectors.joining(",")));
		data.dataMap.put(FinalizedRunData.DataType.TOTAL_VARS, String.valueOf(factory.getVarOrder().length));
		data.dataMap.put(FinalizedRunData.DataType.AUX_DOMS, String.valueOf(tracker.getAuxDomains().size()));
		data.dataMap.put(FinalizedRunData.DataType.TOTAL_DOMS, String.valueOf(tracker.getAllDomainsAsString().size()));

		// Every domain whose player is not ENV lands in SYS_DOMS, so a domain of any other
		// OfPlayer value is listed as a system domain.
		data.dataMap.put(FinalizedRunData.DataType.SYS_DOMS,
				String.join(",",
						tracker.domains.stream()
								.filter(x -> x.varOf != DomainTracker.OfPlayer.ENV)
								.map(a -> a.getName()).toList().toArray(new String[0])));

		data.dataMap.put(FinalizedRunData.DataType.ENV_DOMS,
				String.join(",",
						tracker.domains.stream()
								.filter(x -> x.varOf == DomainTracker.OfPlayer.ENV)
								.map(a -> a.getName())
								.toList()
								.toArray(new String[0])));

		// Flattens the reduced lists of all tracked patterns and sorts them with duplicates kept;
		// List.toString renders them like "[a, a, b]".
		List<String> patternReducedTypes = tracker.patterns.stream().flatMap(x -> x.reduced.stream())
				.sorted()
				.toList();
		List<String> triggerReducedTypes = tracker.triggers.stream().flatMap(x -> x.reduced.stream())
				.sorted()
				.toList();
		data.dataMap.put(FinalizedRunData.DataType.REDUCED_PATTERN, patternReducedTypes.toString());
		data.dataMap.put(FinalizedRunData.DataType.REDUCED_TRIGGER, triggerReducedTypes.toString());
		// These three keys hold "true" or "false" for whether any instance was tracked, not the
		// instance counts.
		data.dataMap.put(FinalizedRunData.DataType.ARRAYS_INSTANCES, String.valueOf(tracker.arrays.size() != 0));
		data.dataMap.put(FinalizedRunData.DataType.MONITORS_INSTANCES, String.valueOf(tracker.monitors.size() != 0));
		data.dataMap.put(FinalizedRunData.DataType.COUNTERS_INSTANCES, String.valueOf(tracker.counters.size() != 0));
	}

	private void addHelpers(SpecRun.TimeHelper timeHelper, SpecRun.OrderHelper orderHelper) {
		// Stores references to the helpers' maps; the runtime and size place steps iterate these
		// fields.
		data.runtimeStats = timeHelper.runtimeStats;
		data.orders = orderHelper.orders;
	}

	private void addJusticeInfo(GameModel model) {
		data.dataMap.put(FinalizedRunData.DataType.JUSTICE_ENV_AMOUNT, String.valueOf(model.getEnv().justiceNum()));
		data.dataMap.put(FinalizedRunData.DataType.JUSTICE_SYS_AMOUNT, String.valueOf(model.getSys().justiceNum()));
	}

	private void addResult(String result) {
		data.dataMap.put(FinalizedRunData.DataType.Result, result);
	}

	private void addConfig() {
		data.runConfig = config;
	}

	private void addBDDStrings(GameModel model) {
		// Constraint names are joined with semicolons, one key per player and constraint kind.
		data.dataMap.put(FinalizedRunData.DataType.INI_STRING_ENV_COUNT, String.join(";", model.getEnv().iniNames));
		data.dataMap.put(FinalizedRunData.DataType.INI_STRING_SYS_COUNT, String.join(";", model.getSys().iniNames));
		data.dataMap.put(FinalizedRunData.DataType.TRANS_STRING_ENV_COUNT, String.join(";", model.getEnv().transNames));
		data.dataMap.put(FinalizedRunData.DataType.TRANS_STRING_SYS_COUNT, String.join(";", model.getSys().transNames));
		// Only the system player's justice names are recorded under this key.
		data.dataMap.put(FinalizedRunData.DataType.JUST_STRING_COUNT, String.join(";", model.getSys().justNames));
	}

	private String bddListToString(List<BDD> bddList) {
		// Each BDD is rendered by Env.toNiceString and the renderings are joined with semicolons.
		return bddList.stream()
				.map(Env::toNiceString)
				.collect(Collectors.joining(";"));
	}

	private void addAssignments(Map<FinalizedRunData.DataType, String> assignments) {
		// Keys already in the map are overwritten by the assignments, and later puts for the same
		// key overwrite them in turn.
		data.dataMap.putAll(assignments);
	}

	private void addTracker(ModelTracker tracker) {
		data.tracker = tracker;
	}

	// information only added for realizability runs
	private void addRealizabilityData(GameModel model) {
		addFixpointData();
		addBinaries(model);
	}

	private void addFixpointData() {
		// The totals are read from counters kept on the factory, so they reflect every fixpoint
		// computation made with this factory.
		data.dataMap.put(FinalizedRunData.DataType.W_FIXPOINTS, String.valueOf(factory.getTotalWFixpoints()));
		data.dataMap.put(FinalizedRunData.DataType.X_FIXPOINTS, String.valueOf(factory.getTotalXFixpoints()));
		data.dataMap.put(FinalizedRunData.DataType.Y_FIXPOINTS, String.valueOf(factory.getTotalYFixpoints()));
		data.dataMap.put(FinalizedRunData.DataType.Z_FIXPOINTS, String.valueOf(factory.getTotalZFixpoints()));
	}

	private void addBinaries(GameModel model) {
		// Each dump is an array rendered with Arrays.toString in "[x, y, ...]" form; the justice
		// keys dump all justices of a player as one array.
		data.dataMap.put(FinalizedRunData.DataType.TRANS_ENV_BINARY,
				Arrays.toString(factory.dumpBDD(model.getEnv().trans())));
		data.dataMap.put(FinalizedRunData.DataType.TRANS_SYS_BINARY,
				Arrays.toString(factory.dumpBDD(model.getSys().trans())));
		data.dataMap.put(FinalizedRunData.DataType.JUSTS_SYS_BINARY,
				Arrays.toString(factory.dumpBDDArray(model.getSys().getJustices())));
		data.dataMap.put(FinalizedRunData.DataType.JUSTS_ENV_BINARY,
				Arrays.toString(factory.dumpBDDArray(model.getEnv().getJustices())));
		data.dataMap.put(FinalizedRunData.DataType.INI_ENV_BINARY,
				Arrays.toString(factory.dumpBDD(model.getEnv().initial())));
		data.dataMap.put(FinalizedRunData.DataType.INI_SYS_BINARY,
				Arrays.toString(factory.dumpBDD(model.getSys().initial())));
	}

	private void placeDataMapReordering() {
		List<CUDDFactory.ReorderInfo> reorderInfo = ((CUDDFactory) factory).getReorderInfoList();
		data.dataMap.put(FinalizedRunData.DataType.REORDER_CALL_AMOUNT,
				String.valueOf(reorderInfo.size()));
		// An empty list short-circuits to 0.0 without calling the average helper; otherwise each
		// time is cast to long before averaging, while the total below sums the uncast values as
		// doubles.
		data.dataMap.put(FinalizedRunData.DataType.AVERAGE_REORDER_TIME,
				String.valueOf(reorderInfo.isEmpty() ? 0.0
						: GHelpers
								.calculateAverage(reorderInfo.stream()
										.map(x -> (long) x.time)
										.toList())));
		data.dataMap.put(FinalizedRunData.DataType.AVERAGE_REORDER_GAIN,
				String.valueOf(reorderInfo.isEmpty() ? 0.0
						: GHelpers
								.calculateAverage(reorderInfo.stream()
										.map(x -> (long) x.sizeDelta)
										.toList())));
		data.dataMap.put(FinalizedRunData.DataType.TOTAL_REORDER_TIME,
				String.valueOf(reorderInfo.stream()
						.mapToDouble(x -> x.time).sum()));
	}

	private void placeDataMapRuntime() {
		// Only these six runtime stat types have a DataType key here; map.get returns null for any
		// other type found in runtimeStats.
		Map<FinalizedRunData.RuntimeStatType, FinalizedRunData.DataType> map = Map.of(
				FinalizedRunData.RuntimeStatType.INITIAL_BDD, FinalizedRunData.DataType.INITIAL_BDD_TIME,
				FinalizedRunData.RuntimeStatType.PARALLEL_OVERHEAD, FinalizedRunData.DataType.PARALLEL_OVERHEAD_TIME,
				FinalizedRunData.RuntimeStatType.HEURISTICS, FinalizedRunData.DataType.HEURISTICS_TIME,
				FinalizedRunData.RuntimeStatType.SECOND_STEP, FinalizedRunData.DataType.SECOND_STEP_TIME,
				FinalizedRunData.RuntimeStatType.WORK_TIME, FinalizedRunData.DataType.WORK_TIME,
				FinalizedRunData.RuntimeStatType.TOTAL_TIME, FinalizedRunData.DataType.TOTAL_TIME);
		data.runtimeStats.forEach((key, value) -> {
			data.dataMap.put(map.get(key), String.valueOf(value));
		});
	}

	private void placeDataMapSizes() {
		data.orders.forEach((orderType, orderData) -> {
			// The key name is built from the order type's name plus a suffix, so an order type
			// named T writes T_ORDER and T_NODE_SIZE; DataType.valueOf throws
			// IllegalArgumentException if no such constant exists.
			data.dataMap.put(FinalizedRunData.DataType.valueOf(orderType.name() + "_ORDER"),
					Arrays.toString(orderData.getLeft()));
			data.dataMap.put(FinalizedRunData.DataType.valueOf(orderType.name() + "_NODE_SIZE"),
					orderData.getRight().toString());
		});
	}

	private void placeDataMapMisc(String tempSpecPath) {
		data.dataMap.put(FinalizedRunData.DataType.ActionType, config.type.getCategory().toString());
		data.dataMap.put(FinalizedRunData.DataType.CONFIG_TXT, getRunType());
		// Records the first non-empty line of the temporary spec file.
		data.dataMap.put(FinalizedRunData.DataType.IMPORT, SpecRun.getFirstNonEmptyLine(tempSpecPath));
		data.dataMap.put(FinalizedRunData.DataType.ADDITIONAL, String.valueOf(data.additional));
		// These eight keys always get the fixed placeholder string NOT_IMPLEMENTED, overwriting
		// any value set earlier for them.
		List.of(FinalizedRunData.DataType.AUX_VARS,
				FinalizedRunData.DataType.AVERAGE_AUX_SIZE,
				FinalizedRunData.DataType.AVERAGE_SYS_DOM_IN_CONSTRAINT,
				FinalizedRunData.DataType.AVERAGE_ENV_DOM_IN_CONSTRAINT,
				FinalizedRunData.DataType.AVERAGE_SYS_DOM_SIZE,
				FinalizedRunData.DataType.AVERAGE_ENV_DOM_SIZE,
				FinalizedRunData.DataType.AVERAGE_CONSTRAINT_COMPLEXITY,
				FinalizedRunData.DataType.INTERCONNECTNESS_INDEX)
				.forEach(type -> data.dataMap.put(type, "NOT_IMPLEMENTED"));
	}

	private String getRunType() {
		StringBuilder runTypeBuilder = new StringBuilder();
		// Builds "KEY: value, " for each configured assignment, in the iteration order of the
		// assignments map.
		for (var entry : config.getAssignments().getAssignmentsMap()
				.entrySet()) {
			runTypeBuilder.append(entry.getKey().name()).append(": ").append(entry.getValue()).append(", ");
		}
		// Remove the trailing comma and space
		if (runTypeBuilder.length() > 0) {
			// A single entry A mapped to 1 first gives "A: 1, " and is cut to "A: 1"; with no
			// entries the builder stays empty and "" is returned.
			runTypeBuilder.setLength(runTypeBuilder.length() - 2);
		}
		return runTypeBuilder.toString();

	}
}
