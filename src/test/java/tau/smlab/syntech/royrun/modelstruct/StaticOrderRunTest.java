/*
 * Runs specs/Patterns.spectra once for each value of several build options and compares each run
 * against a NO_STATIC_ORDERING baseline: the result must be SYS_REAL and Z_SAT_COUNT must be
 * unchanged. Another part builds the array graph of a copy of Arbiter.spectra, through parsing and
 * GameModelGenerator, to check the length of a cluster order and that a failing helper call
 * throws.
 */
package tau.smlab.syntech.royrun.modelstruct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.GroupAux;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.IncrementalAdditionOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.IncrementalJusticesOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.StaticOrderingMethod;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments.ConfigHyperparam;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.run.SpecRun;
import tau.smlab.syntech.spectragameinput.SpectraInputProviderNoIDE;

/** Static orders, grouping and incremental options change how Patterns.spectra is built, not its result; the array graph that clustered orders read. */
class StaticOrderRunTest {

	/**
	 * Names the config "PARAM=value" so that failures say which option broke. CUTHILL_CLUSTERED
	 * also needs the graph built and a variable clustering method, so these are set only for that
	 * value.
	 */
	private static FinalizedRunData run(ConfigHyperparam param, Object value) {
		RunConfig config = new RunConfig(param + "=" + value, ActionType.REALIZABILITY);
		config.set(param, value);
		if (value == StaticOrderingMethod.CUTHILL_CLUSTERED) {
			config.set(ConfigHyperparam.CREATE_GRAPH, true);
			config.VAR_METHOD_NAME = "unipartite_Girvan-Newman";
		}
		return new SpecRun(config).run("specs/Patterns.spectra");
	}

	/**
	 * Matching Z_SAT_COUNT means the winning region has the same size as in the baseline run.
	 */
	private static void assertSameResult(FinalizedRunData base, FinalizedRunData data, String what) {
		assertEquals("SYS_REAL", data.dataMap.get(DataType.Result), what);
		assertEquals(base.dataMap.get(DataType.Z_SAT_COUNT), data.dataMap.get(DataType.Z_SAT_COUNT), what);
	}

	@Test
	void everyStaticOrderReordersAndKeepsTheResult() {
		FinalizedRunData base = run(ConfigHyperparam.STATIC_ORDER, StaticOrderingMethod.NO_STATIC_ORDERING);
		// The loop also runs NO_STATIC_ORDERING itself, so the baseline is compared with a second
		// run of the same option.
		for (StaticOrderingMethod method : StaticOrderingMethod.values()) {
			FinalizedRunData data = run(ConfigHyperparam.STATIC_ORDER, method);
			assertSameResult(base, data, method.name());
			// RANDOM may draw the same order
			if (method != StaticOrderingMethod.NO_STATIC_ORDERING && method != StaticOrderingMethod.RANDOM) {
				// A real static order must change the variable order between the state before
				// RoyBDD and the state after the heuristics.
				assertNotEquals(data.dataMap.get(DataType.PRE_ROYBDD_ORDER),
						data.dataMap.get(DataType.POST_HEURISTICS_ORDER), method.name());
			}
		}
	}

	@Test
	void groupingAndIncrementalOptionsKeepTheResult() {
		FinalizedRunData base = run(ConfigHyperparam.STATIC_ORDER, StaticOrderingMethod.NO_STATIC_ORDERING);
		Map<ConfigHyperparam, List<?>> options = Map.of(
				ConfigHyperparam.GROUP_AUX, List.of(GroupAux.values()),
				ConfigHyperparam.INCREMENTAL_ADDITION, List.of(IncrementalAdditionOption.INCREMENTAL_RANDOM,
						IncrementalAdditionOption.INCREMENTAL_RANDOM_ONE),
				ConfigHyperparam.INCREMENTAL_JUSTICES, List.of(IncrementalJusticesOption.INCREMENTAL_RANDOM,
						IncrementalJusticesOption.INCREMENTAL_RANDOM_ONE, IncrementalJusticesOption.INCREMENTAL_GRAPH_ARRAY));
		// Every listed value of every option is checked against the same baseline, with
		// "param=value" as the failure message.
		options.forEach((param, values) -> values
				.forEach(value -> assertSameResult(base, run(param, value), param + "=" + value)));
	}

	/** The array graph of Arbiter.spectra (req, grant: boolean[2]; prio; owner: Int(0..2)). */
	private static BipartiteGraphArrays arbiterArrayGraph(Path dir) throws Exception {
		Path spec = dir.resolve("Arbiter.spectra");
		// The import line is stripped so the copy parses in the temp folder without the pattern
		// library next to it.
		Files.writeString(spec, Files.readString(Path.of("specs/Arbiter.spectra")).replace("import \"DwyerPatternsNew.spectra\"", ""));
		// Resetting first leaves the factory with only this spec's variables, which fixes the
		// variable count behind the expected order length.
		Env.resetEnv();
		GameInput gi = new SpectraInputProviderNoIDE(true).getGameInput(spec.toString());
		// Builds the model with ActionType.NOTHING only to get the model info on the right of the
		// returned pair, which the graph is made from.
		ModelInfo info = new GameModelGenerator(false, false).run(gi, Env.getFactory(), new RunConfig("arrays", ActionType.NOTHING), false).getRight();
		return new BipartiteGraphArrays(info);
	}

	@Test
	void arrayGraphClusterOrderKeepsSingleDomainClusters(@TempDir Path dir) throws Exception {
		BipartiteGraphArrays graph = arbiterArrayGraph(dir);
		graph.runGraphMetrics();
		// Each domain pair becomes its own one-element cluster.
		List<List<DomainTrackerPair>> clusters = graph.manager.tracker.domainsPair.stream().map(List::of).toList();
		// req[0], req[1], prio, grant[0], grant[1]: 2 BDD variables each, owner 4
		assertEquals(14, graph.clusterToVarOrder(clusters).length);
	}

	@Test
	void failingGraphHelperFailsItsCaller(@TempDir Path dir) throws Exception {
		// An unknown method name makes the helper fail, and execute must pass that failure on as
		// an IOException.
		assertThrows(IOException.class, () -> arbiterArrayGraph(dir).execute("no_such_method"));
	}
}
