/*
 * Runs IsolatedRunner in a separate JVM and checks the file round trip: a RunConfig serialized
 * with FHelpers goes in as a file, and the FinalizedRunData the child writes is read back. The
 * result must carry the bare spec file name, a config equal to the one sent and the SYS_UNREAL
 * verdict.
 */
package tau.smlab.syntech.royrun.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

/** IsolatedRunner reads a config written by FHelpers.serialize and writes a result that FHelpers reads back. */
class IsolatedRunnerIT {

	@Test
	void isolatedRunnerRoundTripsConfigAndResult(@TempDir Path dir) throws Exception {
		RunConfig config = new RunConfig("win2_decomposed", ActionType.REALIZABILITY);
		config.setConfigParam(config, "REORDER_METHOD", "WIN2");
		config.setConfigParam(config, "PARTITIONED", "DECOMPOSED_FUNC");
		Path configFile = Files.writeString(dir.resolve("config.txt"), FHelpers.serialize(config));
		Path output = dir.resolve("result.txt"), log = dir.resolve("log.txt");

		// The child gets the spec path, config file and output file as arguments, with run.jar
		// resolved against the working directory; stdout and stderr both go to log.txt.
		Process child = new ProcessBuilder("java", "-cp", "run.jar", IsolatedRunner.class.getName(), "specs/Unreal.spectra",
				configFile.toString(), output.toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// A non-zero exit fails the test with the child's whole log as the message.
		assertEquals(0, child.waitFor(), Files.readString(log));

		FinalizedRunData result = FHelpers.deserialize(Files.readString(output), FinalizedRunData.class);
		// Only the file name comes back, without the specs/ directory.
		assertEquals("Unreal.spectra", result.getFileName());
		assertEquals(config, result.getRunConfig());
		assertEquals("SYS_UNREAL", result.getDataMap().get(DataType.Result));
	}
}
