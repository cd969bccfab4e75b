/*
 * Exercises the experiment layer end to end. It covers MainNew's interactive prompts,
 * ConfigParser's block splitting, folder and spec-list batch runs with their exports and
 * verification, SpecRun under other action types and builders, and comparison of winning regions
 * by function through VerifyResult and VerifyGameModel. It also covers CSV exports with a missing
 * config and the RunConfig string round trip. The config, result and run helpers build configs and
 * minimal run data shared by the tests.
 */
package tau.smlab.syntech.royrun.highlevelrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments.ConfigHyperparam;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedBatchData;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedBatchDataLean;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedMultSpecsBatchData;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedMultSpecsBatchDataLean;
import tau.smlab.syntech.royrun.run.SpecRun;
import tau.smlab.syntech.royrun.verify.VerifyGameModel;
import tau.smlab.syntech.royrun.verify.VerifyResult;
import tau.smlab.syntech.royrun.verify.VerifyRuns;

class RealizabilityExperimentTest {

	/**
	 * Reads params as name/value pairs at even indexes; for example config("x", REALIZABILITY,
	 * "REORDER_METHOD", "WIN2") sets one parameter. An odd count makes params[i + 1] go past the
	 * end of the array.
	 */
	static RunConfig config(String name, ActionType type, String... params) {
		RunConfig config = new RunConfig(name, type);
		for (int i = 0; i < params.length; i += 2) {
			config.setConfigParam(config, params[i], params[i + 1]);
		}
		return config;
	}

	/**
	 * Runs the spec once under the config and returns only the Result entry of the run's data map.
	 */
	static String result(String spec, RunConfig config) {
		return new SpecRun(config).run(spec).getDataMap().get(DataType.Result);
	}

	@Test
	void mainNewAsksAgainRunsTheConfigAndVerifies() {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// "abc" is not a number and "99" is out of range, so both error messages must appear
		// before a valid "1" is accepted. The last two lines answer the later prompts.
		System.setIn(new ByteArrayInputStream("abc\n99\n1\n-1\n1\n".getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			MainNew.main(new String[0]);
		} finally {
			// Both streams are restored in finally so that a failing MainNew does not leave later
			// tests reading this fake input.
			System.setIn(in);
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("Invalid input. Please enter a number between 1 and"), text);
		assertTrue(text.contains("Invalid choice. Please enter a number between 1 and"), text);
		assertTrue(text.contains("Please enter the TIME_OUT"), text);
		assertTrue(text.contains("Please select the process isolation option"), text);
		assertTrue(text.contains("Verification completed successfully with no errors."), text);
	}

	@Test
	void aConfigBlockWithoutItsStarEndsAtTheNextBlock(@TempDir Path dir) throws Exception {
		// The first block has no "*" line, so the CONFIG_2 line has to close it for both names to
		// appear.
		Path file = Files.writeString(dir.resolve("two.txt"), "NAME: two\nFOLDER_PATH: specs\nOUT_PATH: OUT\nRUNS_PER_CONFIG: 1\n"
				+ "CONFIG_1\nsift\nREORDER_METHOD: SIFT\nCONFIG_2\nwin2\nREORDER_METHOD: WIN2\n*\n");
		assertEquals(List.of("sift", "win2"), new ConfigParser(file.toString()).getConfigs().stream().map(c -> c.name).toList());
	}

	@Test
	void specsOfTheSameNameInTwoSubfoldersAreRefused(@TempDir Path dir) throws Exception {
		for (String sub : List.of("a", "b")) {
			Files.copy(Path.of("specs/Unreal.spectra"), Files.createDirectories(dir.resolve(sub)).resolve("Unreal.spectra"));
		}
		// Batch results are looked up by file name, as the getBatchDataMap calls in this class
		// show, so two Unreal.spectra files would share one key. The folder run must throw
		// instead.
		assertThrows(RuntimeException.class, () -> MultipleSpecsBatchRun.runFromFolder(dir.toString(), 1,
				List.of(config("real", ActionType.REALIZABILITY)), SpecBatchRun.Isolation.NO_ISOLATION));
	}

	@Test
	void experimentGivesVerdictsAndItsExportVerifies(@TempDir Path out) {
		List<RunConfig> configs = List.of(
				config("sift_single", ActionType.REALIZABILITY, "REORDER_METHOD", "SIFT", "PARTITIONED", "SINGLE_FUNC"),
				config("win2_decomposed", ActionType.REALIZABILITY, "REORDER_METHOD", "WIN2", "PARTITIONED", "DECOMPOSED_FUNC"));
		// The first array holds paths to run, 2 is the runs per config, and the second array holds
		// the names the results are stored under.
		FinalizedMultSpecsBatchDataLean data = MultipleSpecsBatchRun.runFromSpec(
				new String[] { "specs/Arbiter.spectra", "specs/Unreal.spectra" }, 2,
				new String[] { "Arbiter.spectra", "Unreal.spectra" }, configs, SpecBatchRun.Isolation.NO_ISOLATION);

		Map<String, String> expected = Map.of("Arbiter.spectra", "SYS_REAL", "Unreal.spectra", "SYS_UNREAL");
		expected.forEach((spec, verdict) -> {
			List<FinalizedRunData> runs = data.getBatchDataMap().get(spec).getRunDetails();
			// Two configs run twice each give four runs per spec.
			assertEquals(4, runs.size());
			runs.forEach(run -> assertEquals(verdict, run.getDataMap().get(DataType.Result)));
			// Reordering and partitioning change how the game is built but not the winning region,
			// so all four runs must report one Z_SAT_COUNT.
			assertEquals(1, runs.stream().map(run -> run.getDataMap().get(DataType.Z_SAT_COUNT)).distinct().count());
		});

		// The left part of the returned pair names the exported files and the right part is their
		// folder; both feed the verification below.
		Pair<String, Path> exported = data.export("specs", "test", out.toString());
		VerifyRuns.errorList.clear();
		VerifyRuns.verifyCorrectnessRuns("serialized_data_" + exported.getLeft(), exported.getRight().toString());
		assertEquals(List.of(), VerifyRuns.errorList);
	}

	@Test
	void otherBuildersAndActionsKeepTheVerdicts() {
		String spec = "specs/Unreal.spectra";
		// The plain realizability run gives the baseline Z_SAT_COUNT that each variant below must
		// match.
		String z = new SpecRun(config("plain", ActionType.REALIZABILITY)).run(spec).getDataMap().get(DataType.Z_SAT_COUNT);
		assertEquals("NOTHING", result(spec, config("nothing", ActionType.NOTHING)));
		// Each array is one name/value pair; its name doubles as the config name and as the
		// failure message.
		for (String[] param : List.of(new String[] { "ORIGINAL", "true" }, new String[] { "MEMORYLESS", "true" },
				new String[] { "VERIFICATION", "false" })) {
			FinalizedRunData run = new SpecRun(config(param[0], ActionType.REALIZABILITY, param)).run(spec);
			assertEquals("SYS_UNREAL", run.getDataMap().get(DataType.Result), param[0]);
			assertEquals(z, run.getDataMap().get(DataType.Z_SAT_COUNT), param[0]);
		}
	}

	@Test
	void brokenSpecsAreLoggedAndTheOthersRun(@TempDir Path dir) throws Exception {
		Files.copy(Path.of("specs/Arbiter.spectra"), dir.resolve("Arbiter.spectra"));
		// The header imports the pattern library and declares only a and b. SyntaxError then has a
		// dangling "&" and Undeclared refers to an undeclared c.
		String header = "import \"DwyerPatternsNew.spectra\"\nmodule Broken\nenv boolean a;\nsys boolean b;\n";
		Files.writeString(dir.resolve("SyntaxError.spectra"), header + "gar alw b & ;\n");
		Files.writeString(dir.resolve("Undeclared.spectra"), header + "gar alw b | c;\n");

		FinalizedMultSpecsBatchDataLean data = MultipleSpecsBatchRun.runFromFolder(dir.toString(), 1,
				List.of(config("real", ActionType.REALIZABILITY)), SpecBatchRun.Isolation.NO_ISOLATION);

		Map<String, FinalizedBatchDataLean> batches = data.getBatchDataMap();
		assertEquals("SYS_REAL", batches.get("Arbiter.spectra").getRunDetails().get(0).getDataMap().get(DataType.Result));
		// A broken spec still gets a batch entry, but with no runs in it.
		assertTrue(batches.get("SyntaxError.spectra").getRunDetails().isEmpty());
		assertTrue(batches.get("Undeclared.spectra").getRunDetails().isEmpty());
		// failed_specs.txt is read from the working directory, not the temp folder, and may hold
		// lines from earlier runs, so only containment is checked.
		String failed = Files.readString(Path.of("failed_specs.txt"));
		assertTrue(failed.contains("SyntaxError.spectra: Failed for config"), failed);
		assertTrue(failed.contains("Undeclared.spectra: Failed for config"), failed);
	}

	@Test
	void winningRegionsCompareByFunctionNotByOrder() {
		// Resetting first leaves the factory with only x and y, so the dumps below depend on this
		// test alone.
		Env.resetEnv();
		Env.newVar("x", List.of("0", "1", "2"));
		Env.newVar("y", List.of("false", "true"));
		BDDFactory factory = Env.getFactory();
		// z is x=1 or primed y=true, so the function involves both current and next-state
		// variables.
		BDD z = Env.getBDDValue("x", "1").or(Env.getBDDValue("y'", "true"));
		String dumped = Arrays.toString(factory.dumpBDD(z));
		// Reverses the order in place by swapping index i with length-1-i over the first half; for
		// length 5, 0 and 4 swap, then 1 and 3, and 2 stays. The same z then dumps with a
		// different layout.
		int[] reversed = factory.getVarOrder().clone();
		for (int i = 0; i < reversed.length / 2; i++) {
			int var = reversed[i];
			reversed[i] = reversed[reversed.length - 1 - i];
			reversed[reversed.length - 1 - i] = var;
		}
		factory.setVarOrder(reversed);
		String reordered = Arrays.toString(factory.dumpBDD(z));
		// This function is z restricted to y=false, so it is a different function from z and must
		// fail the comparison.
		String other = Arrays.toString(factory.dumpBDD(z.and(Env.getBDDValue("y", "false"))));

		VerifyRuns.resetEnv();
		VerifyRuns.errorList.clear();
		VerifyResult.verifyResult(List.of(run("a", dumped), run("b", reordered)), "same", null);
		assertEquals(List.of(), VerifyRuns.errorList);
		VerifyResult.verifyResult(List.of(run("a", dumped), run("c", other)), "different", null);
		// Exactly one error is expected, for the one differing pair.
		assertEquals(1, VerifyRuns.errorList.size());
		assertTrue(VerifyRuns.errorList.get(0).contains("GR1 Z_BINARY not equal"), VerifyRuns.errorList.get(0));
	}

	@Test
	void anUnreadableGameModelFailsTheVerificationInsteadOfEndingTheProgram() {
		VerifyRuns.resetEnv();
		// INI_ENV_BINARY holds the text "null", which the game-model check cannot read back as a
		// BDD.
		FinalizedRunData unreadable = run("a", "[]");
		unreadable.dataMap.put(DataType.INI_ENV_BINARY, "null");
		// assertThrows returns the exception, so its message is checked as well; the failure
		// surfaces as a RuntimeException to the caller.
		assertEquals("BDD serialized as string of null", assertThrows(RuntimeException.class,
				() -> VerifyGameModel.verifyGameModel(List.of(unreadable, unreadable), "unreadable", null)).getMessage());
	}

	/**
	 * Builds just enough run data for a winning-region comparison: a named config, a Z_BINARY dump
	 * and a Z_SAT_COUNT of "0", set directly on the fields.
	 */
	private static FinalizedRunData run(String name, String z) {
		FinalizedRunData run = new FinalizedRunData();
		run.runConfig = config(name, ActionType.REALIZABILITY);
		run.dataMap.put(DataType.Z_BINARY, z);
		run.dataMap.put(DataType.Z_SAT_COUNT, "0");
		return run;
	}

	@Test
	void runWithConfigsExportsItsCsvFilesAndFindsTheBestConfig(@TempDir Path out) throws Exception {
		List<RunConfig> configs = List.of(config("sift", ActionType.REALIZABILITY),
				config("win2", ActionType.REALIZABILITY, "REORDER_METHOD", "WIN2"));
		// The arguments are the spec path, one run per config, the batch name, the configs, the
		// isolation mode and a flag set to false.
		FinalizedBatchData batch = SpecBatchRun.runWithConfigs("specs/Arbiter.spectra", 1, "arbiter", configs,
				SpecBatchRun.Isolation.NO_ISOLATION, false);
		FinalizedMultSpecsBatchData data = new FinalizedMultSpecsBatchData(new HashMap<>(Map.of("Arbiter.spectra", batch)));

		Path folder = data.export("specs", "deprecated", out.toString()).getRight();
		List<String> files = Files.list(folder).map(path -> path.getFileName().toString()).toList();
		// A deprecated-style export must write each of these five file kinds, matched by name
		// prefix.
		for (String prefix : List.of("all_runs_new_", "agg_", "total_time_", "work_time_", "serialized_data_")) {
			assertTrue(files.stream().anyMatch(file -> file.startsWith(prefix)), prefix + " in " + files);
		}

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// aggRunTime prints its summary to standard output, so the stream is captured to check
			// the best-config line.
			data.aggRunTime(FinalizedRunData.RuntimeStatType.TOTAL_TIME);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("Best performing configuration across all batches for TOTAL_TIME"), printed.toString());
	}

	@Test
	void exportWritesTheTimesOfASpecThatLacksAConfig(@TempDir Path out) throws Exception {
		List<RunConfig> configs = List.of(config("sift", ActionType.REALIZABILITY),
				config("win2", ActionType.REALIZABILITY, "REORDER_METHOD", "WIN2"));
		HashMap<String, FinalizedBatchData> batches = new HashMap<>(Map.of(
				"Arbiter.spectra", SpecBatchRun.runWithConfigs("specs/Arbiter.spectra", 1, "arbiter", configs,
						SpecBatchRun.Isolation.NO_ISOLATION, false),
				"Unreal.spectra", SpecBatchRun.runWithConfigs("specs/Unreal.spectra", 1, "unreal", configs.subList(0, 1),
						SpecBatchRun.Isolation.NO_ISOLATION, false)));

		// Unreal ran only the first config, so its batch lacks win2 times, while Arbiter has both
		// configs.
		Path folder = new FinalizedMultSpecsBatchData(batches).export("specs", "partial", out.toString()).getRight();
		// The regex requires a digit right after total_time_, so the file is picked by that name
		// pattern.
		Path totalTimes = Files.list(folder).filter(path -> path.getFileName().toString().matches("total_time_\\d.*"))
				.findFirst().orElseThrow();
		String unreal = Files.readAllLines(totalTimes).stream().filter(line -> line.startsWith("Unreal.spectra")).findFirst().orElseThrow();
		// The config missing for Unreal must appear as an N/A cell rather than break the export.
		assertTrue(unreal.contains(",N/A"), unreal);
	}

	@Test
	void configStringsOfEveryHyperparamTypeParse() {
		RunConfig config = config("any", ActionType.REALIZABILITY, "REORDER_METHOD", "WIN2", "STATIC_ORDER", "KING");
		// Joins every hyperparameter's value in enum order with commas; String.valueOf writes an
		// unset value as "null".
		String values = Arrays.stream(ConfigHyperparam.values()).map(param -> String.valueOf(config.getAssignment(param)))
				.collect(Collectors.joining(","));
		// The trailing ",7" follows every hyperparameter value, and the parsed config reads it as
		// its ID.
		RunConfig parsed = RunConfig.createFromConfigString(values + ",7");
		assertEquals(config.getAssignments(), parsed.getAssignments());
		assertEquals(7, parsed.getID());
	}
}
