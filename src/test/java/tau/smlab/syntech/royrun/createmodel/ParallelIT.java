/*
 * Runs the PARALLEL option through SpecRun and GameModelGenerator. The tests check the printed
 * order line, the realizability verdict and that SWAPPED_TO_ORIGINAL is filled with a boolean
 * string.
 */
package tau.smlab.syntech.royrun.createmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;
import tau.smlab.syntech.royrun.run.SpecRun;
import tau.smlab.syntech.spectragameinput.SpectraInputProviderNoIDE;

/** PARALLEL: true builds the model also in a ./parallel child; the run prints the child's order and node count. */
class ParallelIT {

	@Test
	void parallelRunPrintsTheChildsOrderAndFillsSwappedToOriginal() {
		RunConfig config = new RunConfig("parallel", ActionType.REALIZABILITY);
		config.setConfigParam(config, "PARALLEL", "true");
		// Swaps stdout for a buffer to capture what the run prints; the finally block restores it
		// so a failing run does not leave later tests writing into the buffer.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		FinalizedRunData run;
		try {
			run = new SpecRun(config).run("specs/Patterns.spectra");
		} finally {
			System.setOut(stdout);
		}
		String text = printed.toString();
		// The pattern needs at least two comma-separated numbers and a nonzero node count without
		// a leading zero, e.g. "Variable order OUTPUT: [3, 0, 1], NodeCount: 42]".
		assertTrue(text.matches("(?s).*Variable order OUTPUT: \\[\\d+(, \\d+)+\\], NodeCount: [1-9]\\d*\\].*"), text);
		assertEquals("SYS_REAL", run.getDataMap().get(DataType.Result));
		// Either value passes; the test checks only that the entry was recorded.
		assertTrue(List.of("true", "false").contains(run.getDataMap().get(DataType.SWAPPED_TO_ORIGINAL)), run.getDataMap().toString());
	}

	@Test
	void aChildOrderLongerThanThePipeBufferIsRead(@TempDir Path dir) throws Exception {
		// 600 variables of 10 bits: the child's order line (12002 BDD variables) is about 70 KB, more than a pipe holds
		Path spec = Files.writeString(dir.resolve("Wide.spectra"), "module Wide\nenv Int(0..1023)[600] a;\nsys boolean b;\ngar alw b | a[0] = 0;\n");
		// Env is static and shared by the tests of the JVM, so it is reset before this spec's
		// variables are created.
		Env.resetEnv();
		GameInput gi = new SpectraInputProviderNoIDE(true).getGameInput(spec.toString());
		RunConfig config = new RunConfig("parallel", ActionType.NOTHING);
		config.setConfigParam(config, "PARALLEL", "true");
		// Aborts the build after 60 seconds, so a child left blocked on a full pipe makes the test
		// fail instead of hang.
		ModelInfo info = assertTimeoutPreemptively(Duration.ofSeconds(60),
				() -> new GameModelGenerator(false, true).run(gi, Env.getFactory(), config, false).getRight());
		assertTrue(List.of("true", "false").contains(info.ass.get(DataType.SWAPPED_TO_ORIGINAL)), info.ass.toString());
	}
}
