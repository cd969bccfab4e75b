/*
 * Runs the isolation resource folder twice per config with a one-second TIME_OUT, once in a child
 * process and once in a thread. The export must then hold just one row: the Slow spec's real
 * config marked TIMEOUT 1. Getting one row from two runs per config shows that the second run was
 * skipped.
 */
package tau.smlab.syntech.royrun.highlevelrun;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedMultSpecsBatchDataLean;
import tau.smlab.syntech.royrun.highlevelrun.SpecBatchRun.Isolation;

/** Isolation 2 or 3 with a TIME_OUT shorter than a spec's run: that run is TIMEOUT 1, the config's later runs of the spec are skipped. */
class TimeoutIT {

	@Test
	void aRunPastTheTimeoutIsMarkedAndTheConfigsLaterRunsAreSkipped(@TempDir Path out) throws Exception {
		for (Isolation isolation : List.of(Isolation.PROCESS_ISOLATION_JAR, Isolation.THREAD_ISOLATION)) {
			FinalizedMultSpecsBatchDataLean data;
			// The timeout is static, so it is set just before the run and reset to 10 in finally,
			// so a failure does not leave a one-second timeout for other tests.
			SpecBatchRun.setProcessTimeoutSeconds(1);
			try {
				// Two runs per config; a single row in the export shows the second run was skipped
				// after the first timed out.
				data = MultipleSpecsBatchRun.runFromFolder("src/test/resources/isolation", 2,
						List.of(new RunConfig("real", ActionType.REALIZABILITY)), isolation);
			} finally {
				SpecBatchRun.setProcessTimeoutSeconds(10);
			}
			List<CSVRecord> rows = IsolationIT.csvRows(data.export("isolation", isolation.name(), out.toString()));
			assertEquals(1, rows.size(), isolation.name());
			// The expected values are the whole row in column order, ending in the TIMEOUT value
			// 1.
			assertEquals(List.of("Slow", "real", "Slow.spectra", "1"), rows.get(0).toList(), isolation.name());
		}
	}
}
