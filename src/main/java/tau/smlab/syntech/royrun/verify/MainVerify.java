package tau.smlab.syntech.royrun.verify;

import java.nio.file.Path;

public class MainVerify {
	/** verifies one export folder written by MainNew or Main: MainVerify <export folder> */
	public static void main(String[] args) {
		Path folder = Path.of(args[0]).toAbsolutePath();
		VerifyRuns.verifyCorrectnessRuns("serialized_data_" + folder.getFileName(), folder.toString());
	}
}
