package tau.smlab.syntech.royrun.createmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.run.SpecRun;

/** PARALLEL: true builds the model also in a ./parallel child; the run prints the child's order and node count. */
class ParallelIT {

	@Test
	void parallelRunPrintsTheChildsOrderAndFillsSwappedToOriginal() {
		RunConfig config = new RunConfig("parallel", ActionType.REALIZABILITY);
		config.setConfigParam(config, "PARALLEL", "true");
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
		assertTrue(text.matches("(?s).*Variable order OUTPUT: \\[\\d+(, \\d+)+\\], NodeCount: [1-9]\\d*\\].*"), text);
		assertEquals("SYS_REAL", run.getDataMap().get(DataType.Result));
		assertTrue(List.of("true", "false").contains(run.getDataMap().get(DataType.SWAPPED_TO_ORIGINAL)), run.getDataMap().toString());
	}
}
