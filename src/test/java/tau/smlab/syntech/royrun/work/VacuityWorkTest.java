/*
 * Runs each vacuity action of SpecRun on small specs and compares the Result string exactly, with
 * REDUCED_ALGORITHM set to FALSE, TRUE or PARTIAL. Implied, Contradict and Redundant each show the
 * kind of vacuity tested, while Clean must give that action's no-vacuity answer.
 */
package tau.smlab.syntech.royrun.work;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.run.SpecRun;

class VacuityWorkTest {

	static final String DIR = "src/test/resources/vacuity/";
	static final String NO_CORE = "No core computation";

	/**
	 * The config is named after the action and carries only the REDUCED_ALGORITHM value.
	 */
	static String result(String spec, ActionType type, String reduced) {
		RunConfig config = new RunConfig(type.name(), type);
		config.setConfigParam(config, "REDUCED_ALGORITHM", reduced);
		return new SpecRun(config).run(DIR + spec).getDataMap().get(DataType.Result);
	}

	@Test
	void sysBehaviorsImpliedByOthersAreReportedWithTheirLines() {
		// 13 by 12 (safety), 14 by 12-13 (initial), 15 by next(h) of 12 (justice), 17 by 16 (justice)
		String expected = String.join(" | ", Stream.of(13, 14, 15, 17)
				.map(l -> NO_CORE + "Found vacuity in line " + l + ". " + NO_CORE).toList());
		assertEquals(expected, result("Implied.spectra", ActionType.VACUITY_SYS_BEHAVIORS, "FALSE"));
		// Sys behaviors answer NO_VAC with an underscore, whereas the other actions below answer
		// NO VAC with a space.
		assertEquals("NO_VAC", result("Clean.spectra", ActionType.VACUITY_SYS_BEHAVIORS, "FALSE"));
	}

	@Test
	void envBehaviorsImpliedByOthersAreReportedWithTheirLines() {
		// The env message ends in a colon rather than a period, and it must be the same with and
		// without the reduced algorithm.
		String expected = NO_CORE + "Found vacuity in line 11: " + NO_CORE;
		for (String reduced : new String[] { "FALSE", "TRUE" }) {
			assertEquals(expected, result("Implied.spectra", ActionType.VACUITY_ENV_BEHAVIORS, reduced), reduced);
		}
		assertEquals("NO VAC", result("Clean.spectra", ActionType.VACUITY_ENV_BEHAVIORS, "FALSE"));
	}

	@Test
	void satisfiabilityGivesSatOrTheCoreLines() {
		// An unsatisfiable spec gives its core lines first, then the verdict after " | ".
		assertEquals("Core is in lines 8, 10 | NOT SAT",
				result("Contradict.spectra", ActionType.VACUITY_CHECK_SATISFIABILITY, "FALSE"));
		assertEquals("SAT", result("Clean.spectra", ActionType.VACUITY_CHECK_SATISFIABILITY, "FALSE"));
	}

	@Test
	void sysRedundantValsNameTheValuesNeverTaken() {
		// x (BDD vars 4, 5, least significant first) stays below 2: x = 2 and x = 3
		assertEquals("Found vacuity <x:2>.  | Found vacuity <x:3>. ",
				result("Redundant.spectra", ActionType.VACUITY_SYS_REDUNDANT_VALS, "FALSE"));
		assertEquals("NO VAC", result("Clean.spectra", ActionType.VACUITY_SYS_REDUNDANT_VALS, "FALSE"));
	}

	@Test
	void envRedundantValsNameTheValuesNeverTaken() {
		// e (BDD vars 0, 1): e = 3 by the assumption, e = 1 by the guarantee unless the reduced run drops it
		assertEquals("Found vacuity <e:1>.  | Found vacuity <e:3>. ",
				result("Redundant.spectra", ActionType.VACUITY_ENV_REDUNDANT_VALS, "FALSE"));
		// Both reduced modes lose the e = 1 finding, leaving only the value the assumption rules
		// out.
		for (String reduced : new String[] { "TRUE", "PARTIAL" }) {
			assertEquals("Found vacuity <e:3>. ",
					result("Redundant.spectra", ActionType.VACUITY_ENV_REDUNDANT_VALS, reduced), reduced);
		}
		assertEquals("NO VAC", result("Clean.spectra", ActionType.VACUITY_ENV_REDUNDANT_VALS, "FALSE"));
	}
}
