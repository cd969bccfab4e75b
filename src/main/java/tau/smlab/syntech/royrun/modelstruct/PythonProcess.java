package tau.smlab.syntech.royrun.modelstruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Runs the project's Python helper (graph metrics and clustering, networkx).
 * The script ships in the jar as the resource /python/graph_helper.py and is copied
 * once per JVM to a temporary file; it runs in the current working directory, where it
 * reads INPUT.txt and writes its JSON results. The interpreter is "python3" from PATH.
 */
public class PythonProcess {

	/** The process of the last {@link #execute(String)}. */
	public static Process pythonProcess;

	private static File script;

	private static synchronized File script() throws IOException {
		if (script == null) {
			try (InputStream in = PythonProcess.class.getResourceAsStream("/python/graph_helper.py")) {
				File file = File.createTempFile("graph_helper", ".py");
				file.deleteOnExit();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				script = file;
			}
		}
		return script;
	}

	/** Checks that the interpreter runs and has networkx, and that the script is available. */
	public static void start() throws IOException, InterruptedException {
		script();
		Process check = new ProcessBuilder("python3", "-c", "import networkx").redirectErrorStream(true).start();
		String out = new String(check.getInputStream().readAllBytes());
		if (check.waitFor() != 0)
			throw new IllegalStateException("python3 without networkx (install python3-networkx and put /usr/bin first on PATH): " + out.trim());
	}

	/**
	 * Starts the script with the given method (info, cluster, dummy) in the current working
	 * directory and returns; its stderr is left to the caller, its stdout goes to ours.
	 */
	public static void execute(String method) throws IOException {
		pythonProcess = new ProcessBuilder("python3", script().getPath(), method)
				.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
	}
}
