/*
 * Checks the four well-separation actions on four specs, each run with the reduced algorithm off
 * and on, and both must give the same result. The plain actions answer WEAK or NOT_WEAK with
 * guarantees, STRONG or NOT_STRONG without them. The core actions keep the positive answers but
 * replace a negative one with a message saying whether the assumptions can be violated from all
 * initial states or only from some reachable ones, and how large the core is.
 */
package tau.smlab.syntech.royrun.work;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.run.SpecRun;

class WellSeparationWorkTest {

	static final String DIR = "src/test/resources/wellseparation/";
	/**
	 * ALL and REACH are format strings whose %d is the number of core elements; ";" joins the two
	 * messages within one Result.
	 */
	static final String ALL = "The environment assumptions (in general and in the core) can be violated from all initial states.;"
			+ "Computed non-well-separated core with %d elements. See markers in specification file.";
	static final String REACH = "The environment assumptions (in general and in the core) can be violated from some reachable states.;"
			+ "Computed non-well-separated core with %d elements. See markers in specification file.";

	/** each spec's result, with REDUCED_ALGORITHM FALSE and TRUE */
	static void assertResults(ActionType type, Map<String, String> expected) {
		for (String reduced : new String[] { "FALSE", "TRUE" }) {
			RunConfig config = new RunConfig(type + "_" + reduced, type);
			config.setConfigParam(config, "REDUCED_ALGORITHM", reduced);
			// The spec name and reduced value label any failing assertion.
			expected.forEach((spec, result) -> assertEquals(result,
					new SpecRun(config).run(DIR + spec + ".spectra").getDataMap().get(DataType.Result), spec + " reduced " + reduced));
		}
	}

	@Test
	void withGar() {
		assertResults(ActionType.WELL_SEPARATED_WITH_GAR,
				Map.of("Blockable", "NOT_WEAK", "Separated", "WEAK", "GarKeeps", "WEAK", "Reach", "NOT_WEAK"));
	}

	@Test
	void noGar() {
		assertResults(ActionType.WELL_SEPARATED_NO_GAR,
				Map.of("Blockable", "NOT_STRONG", "Separated", "STRONG", "GarKeeps", "NOT_STRONG", "Reach", "NOT_STRONG"));
	}

	@Test
	void withGarCore() {
		assertResults(ActionType.WELL_SEPARATED_WITH_GAR_CORE, Map.of("Blockable", String.format(ALL, 2),
				"Separated", "WEAK", "GarKeeps", "WEAK", "Reach", String.format(REACH, 3)));
	}

	@Test
	void noGarCore() {
		// GarKeeps is weakly but not strongly separated: without guarantees its assumptions can be
		// violated from all initial states, with a 2-element core.
		assertResults(ActionType.WELL_SEPARATED_NO_GAR_CORE, Map.of("Blockable", String.format(ALL, 2),
				"Separated", "STRONG", "GarKeeps", String.format(ALL, 2), "Reach", String.format(REACH, 3)));
	}
}
