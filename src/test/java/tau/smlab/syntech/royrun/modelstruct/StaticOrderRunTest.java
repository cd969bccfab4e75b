package tau.smlab.syntech.royrun.modelstruct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.GroupAux;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.IncrementalAdditionOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.IncrementalJusticesOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.StaticOrderingMethod;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments.ConfigHyperparam;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.run.SpecRun;

/** Static orders, grouping and incremental options change how Patterns.spectra is built, not its result. */
class StaticOrderRunTest {

	private static FinalizedRunData run(ConfigHyperparam param, Object value) {
		RunConfig config = new RunConfig(param + "=" + value, ActionType.REALIZABILITY);
		config.set(param, value);
		if (value == StaticOrderingMethod.CUTHILL_CLUSTERED) {
			config.set(ConfigHyperparam.CREATE_GRAPH, true);
			config.VAR_METHOD_NAME = "unipartite_Girvan-Newman";
		}
		return new SpecRun(config).run("specs/Patterns.spectra");
	}

	private static void assertSameResult(FinalizedRunData base, FinalizedRunData data, String what) {
		assertEquals("SYS_REAL", data.dataMap.get(DataType.Result), what);
		assertEquals(base.dataMap.get(DataType.Z_SAT_COUNT), data.dataMap.get(DataType.Z_SAT_COUNT), what);
	}

	@Test
	void everyStaticOrderReordersAndKeepsTheResult() {
		FinalizedRunData base = run(ConfigHyperparam.STATIC_ORDER, StaticOrderingMethod.NO_STATIC_ORDERING);
		for (StaticOrderingMethod method : StaticOrderingMethod.values()) {
			FinalizedRunData data = run(ConfigHyperparam.STATIC_ORDER, method);
			assertSameResult(base, data, method.name());
			// RANDOM may draw the same order
			if (method != StaticOrderingMethod.NO_STATIC_ORDERING && method != StaticOrderingMethod.RANDOM) {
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
		options.forEach((param, values) -> values
				.forEach(value -> assertSameResult(base, run(param, value), param + "=" + value)));
	}
}
