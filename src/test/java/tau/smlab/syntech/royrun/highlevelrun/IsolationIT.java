/*
 * Runs the same two specs with the configs of CONFIGS/example.txt under no isolation, thread
 * isolation and a run.jar child process. For each mode it compares sorted verdict lines read back
 * from the exported CSV and checks that the exported serialized data verify with no errors. A
 * second test checks that a thread-isolated run writes GR1GameImplC's static flag in a class copy
 * other than the one this test sees.
 */
package tau.smlab.syntech.royrun.highlevelrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tau.smlab.syntech.games.gr1.GR1GameImplC;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.highlevelrun.SpecBatchRun.Isolation;
import tau.smlab.syntech.royrun.verify.VerifyRuns;

/** MainNew's isolation choices 2 (a thread) and 3 (a run.jar child process) give the CSV verdicts of choice 1. */
class IsolationIT {

	/**
	 * Builds the CSV path as all_runs_new_<left>.csv inside the folder on the right of the pair
	 * that export returns, and reads it with its first line as the header. TimeoutIT reuses this
	 * helper.
	 */
	static List<CSVRecord> csvRows(Pair<String, Path> exported) throws Exception {
		Path csv = exported.getRight().resolve("all_runs_new_" + exported.getLeft() + ".csv");
		return CSVFormat.DEFAULT.builder().setHeader().build().parse(new FileReader(csv.toFile())).getRecords();
	}

	@Test
	void threadAndProcessIsolationGiveTheVerdictsOfNoIsolation(@TempDir Path dir) throws Exception {
		Path specs = Files.createDirectories(dir.resolve("specs"));
		Files.copy(Path.of("specs/Arbiter.spectra"), specs.resolve("Arbiter.spectra"));
		Files.copy(Path.of("specs/Unreal.spectra"), specs.resolve("Unreal.spectra"));
		ConfigParser parser = new ConfigParser("CONFIGS/example.txt");
		// Each entry is "Spec RunConfig TIMEOUT Result", two specs times two configs. The list is
		// given already sorted because the collected verdicts are sorted before the comparison.
		List<String> expected = List.of("Arbiter sift_single 0 SYS_REAL", "Arbiter win2_decomposed 0 SYS_REAL",
				"Unreal sift_single 0 SYS_UNREAL", "Unreal win2_decomposed 0 SYS_UNREAL");
		// The process timeout is static and TimeoutIT also changes it, so it is set here before
		// any isolated run rather than left at whatever an earlier test wrote.
		SpecBatchRun.setProcessTimeoutSeconds(-1);
		for (Isolation isolation : List.of(Isolation.NO_ISOLATION, Isolation.THREAD_ISOLATION, Isolation.PROCESS_ISOLATION_JAR)) {
			// as MainNew runs a FOLDER_PATH folder, exports and verifies it
			Pair<String, Path> exported = MultipleSpecsBatchRun.runFromFolder(specs.toString(), 1, parser.getConfigs(), isolation)
					.export("specs", isolation.name(), dir.resolve("out").toString());
			List<String> verdicts = csvRows(exported).stream()
					.map(row -> row.get("Spec") + " " + row.get("RunConfig") + " " + row.get("TIMEOUT") + " " + row.get("Result"))
					.sorted().toList();
			// The isolation name is the failure message, so a mismatch shows which mode differed.
			assertEquals(expected, verdicts, isolation.name());
			// errorList is static and collects errors across calls, so it is cleared before each
			// mode's verification.
			VerifyRuns.errorList.clear();
			// Verifies the serialized_data file written by this mode's export, found through the
			// same name part and folder as the CSV.
			VerifyRuns.verifyCorrectnessRuns("serialized_data_" + exported.getLeft(), exported.getRight().toString());
			assertEquals(List.of(), VerifyRuns.errorList, isolation.name());
		}
	}

	@Test
	void aThreadIsolatedRunSetsItsStaticsInItsOwnClasses() throws Exception {
		// Starting from false means the assertion below passes only if the run's write to this
		// flag went into a different copy of the class.
		GR1GameImplC.DETECT_FIX_POINT_EARLY = false;
		FinalizedRunData run = SpecBatchRun.runConfigurationIsolated("specs/Arbiter.spectra",
				new RunConfig("real", ActionType.REALIZABILITY), Isolation.THREAD_ISOLATION);
		assertEquals("SYS_REAL", run.getDataMap().get(DataType.Result));
		// every run sets this flag to true, but in the isolated run's own copy of the class
		assertFalse(GR1GameImplC.DETECT_FIX_POINT_EARLY);
	}
}
