/*
 * Checks realizability verdicts on the three specs in REAL: GR(1) and Rabin runs through
 * MultipleSpecsBatchRun, kind realizability through SpecRun, and the complementarity check of
 * VerifyRuns. The batch test exports its data and passes the exported file to VerifyRuns,
 * capturing stdout to count passed complementary checks. The last test builds two FinalizedRunData
 * by hand over a two-variable Env, so VerifyResult must report one overlap and one gap.
 */
package tau.smlab.syntech.royrun.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.javabdd.BDD;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedMultSpecsBatchDataLean;
import tau.smlab.syntech.royrun.highlevelrun.MultipleSpecsBatchRun;
import tau.smlab.syntech.royrun.highlevelrun.SpecBatchRun;
import tau.smlab.syntech.royrun.run.SpecRun;
import tau.smlab.syntech.royrun.verify.VerifyResult;
import tau.smlab.syntech.royrun.verify.VerifyRuns;

class RealizabilityKindsTest {

	static final Map<String, Boolean> REAL = Map.of("Arbiter.spectra", true, "Unreal.spectra", false, "Patterns.spectra", true);

	/**
	 * params are read as name/value pairs, two at a time; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	static RunConfig config(String name, ActionType type, String... params) {
		RunConfig config = new RunConfig(name, type);
		for (int i = 0; i < params.length; i += 2) {
			config.setConfigParam(config, params[i], params[i + 1]);
		}
		return config;
	}

	/**
	 * The suffix goes on both verdicts, so kind runs expect SYS_REAL_KIND or SYS_UNREAL_KIND. Each
	 * run covers one spec, so its real and unreal case counts are 1 and 0 or 0 and 1. Z_FIXPOINTS
	 * must parse as a positive long.
	 */
	static void assertRun(FinalizedRunData run, boolean real, String suffix) {
		Map<DataType, String> map = run.getDataMap();
		assertEquals(real ? "SYS_REAL" + suffix : "SYS_UNREAL" + suffix, map.get(DataType.Result), run.specFileName);
		assertTrue(Long.parseLong(map.get(DataType.Z_FIXPOINTS)) > 0, run.specFileName);
		assertEquals(real ? "1" : "0", map.get(DataType.REAL_CASES), run.specFileName);
		assertEquals(real ? "0" : "1", map.get(DataType.UNREAL_CASES), run.specFileName);
	}

	@Test
	void rabinGivesTheGr1VerdictsAndTheComplementOfItsRegion(@TempDir Path out) {
		String[] names = REAL.keySet().toArray(new String[0]);
		String[] specs = Arrays.stream(names).map(name -> "specs/" + name).toArray(String[]::new);
		// Every spec gets both the gr1 and the rabin config and runs inside this JVM; results are
		// keyed by the names array, e.g. "Unreal.spectra".
		FinalizedMultSpecsBatchDataLean data = MultipleSpecsBatchRun.runFromSpec(specs, 1, names,
				List.of(config("gr1", ActionType.REALIZABILITY), config("rabin", ActionType.REALIZABILITY, "USE_RABIN", "true")),
				SpecBatchRun.Isolation.NO_ISOLATION);
		// Both runs of a spec must give the verdict REAL holds for it.
		REAL.forEach((spec, real) -> data.getBatchDataMap().get(spec).getRunDetails().forEach(run -> assertRun(run, real, "")));

		Pair<String, Path> exported = data.export("specs", "rabin", out.toString());
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// verifyCorrectnessRuns reports by printing, so stdout goes to a buffer and is restored in
		// finally even if the check throws.
		System.setOut(new PrintStream(printed, true));
		// errorList is static and shared with the other test, so it is emptied before use.
		VerifyRuns.errorList.clear();
		try {
			VerifyRuns.verifyCorrectnessRuns("serialized_data_" + exported.getLeft(), exported.getRight().toString());
		} finally {
			System.setOut(stdout);
		}
		assertEquals(List.of(), VerifyRuns.errorList);
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the
		// occurrences, which must equal the three specs in REAL.
		assertEquals(3, printed.toString().split("PASSED COMPLEMENTARY CHECK", -1).length - 1, printed.toString());
	}

	@Test
	void kindRealizabilityGivesKindVerdicts() {
		REAL.forEach((spec, real) -> assertRun(new SpecRun(config("kind", ActionType.KIND_REALIZABILITY)).run("specs/" + spec), real, "_KIND"));
	}

	@Test
	void complementCheckRejectsOverlapsAndGaps() {
		// A fresh Env first, so x and y and the BDDs dumped below belong to its factory.
		VerifyRuns.resetEnv();
		Env.newVar("x", List.of("false", "true"));
		Env.newVar("y", List.of("false", "true"));
		BDD z = Env.getBDDValue("x", "true");
		BDD y = Env.getBDDValue("y", "true");
		// With z as x=true, the first region ¬x∨y also holds at x=true,y=true, which overlaps z;
		// the second, ¬x∧y, leaves x=false,y=false in neither region, a gap. Each case must yield
		// exactly one error.
		for (BDD rabin : List.of(z.not().or(y), z.not().and(y))) {
			VerifyRuns.errorList.clear();
			VerifyResult.verifyResult(List.of(run("gr1", z, false), run("rabin", rabin, true)), "b", null);
			assertEquals(1, VerifyRuns.errorList.size());
			assertTrue(VerifyRuns.errorList.get(0).contains("are not complementary"), VerifyRuns.errorList.get(0));
		}
	}

	/**
	 * The hand-made run carries only what the check reads here: the USE_RABIN flag in its config,
	 * Z as dumped BDD nodes and a Z_SAT_COUNT of 0.
	 */
	private static FinalizedRunData run(String name, BDD z, boolean rabin) {
		FinalizedRunData run = new FinalizedRunData();
		run.runConfig = config(name, ActionType.REALIZABILITY, "USE_RABIN", String.valueOf(rabin));
		run.dataMap.put(DataType.Z_BINARY, Arrays.toString(Env.getFactory().dumpBDD(z)));
		run.dataMap.put(DataType.Z_SAT_COUNT, "0");
		return run;
	}
}
