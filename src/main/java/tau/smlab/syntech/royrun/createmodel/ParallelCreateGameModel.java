/*
 * Builds a BDD game model in a separate JVM and reports back the variable order and node count
 * that build produced. The parent side serializes the run configuration and game input into
 * ./parallel, starts a child java process there, and later reads the child's combined output to
 * parse two marker lines. main is the child side: it reads those files, builds the model with
 * console output captured, and prints only the marker lines. Calls must go run, then waitEnd;
 * orderOutput, nodenum and out are set only during waitEnd.
 */
package tau.smlab.syntech.royrun.createmodel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import net.sf.javabdd.BDDFactory;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.jtlv.BDDPackage;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

public class ParallelCreateGameModel {

    private final RunConfig runConfig;
    private final GameInput gameInput;
    private final StringBuilder outputBuffer;
    /**
     * Stays null if no "Variable order OUTPUT:" line arrives; nodenum likewise stays 0 without a
     * "NodeCount:" line.
     */
    public int[] orderOutput;
    public int nodenum;
    private BufferedReader reader;
    private Process process;
    public String out;

    public ParallelCreateGameModel(RunConfig runConfig, GameInput gameInput) {
        this.runConfig = runConfig;
        this.gameInput = gameInput;
        this.outputBuffer = new StringBuilder(); // Initialize outputBuffer
    }

    public void run() {
        try {
            // Serialize objects
            serializeObject(runConfig, "./parallel/runConfig.ser");
            // These paths resolve against the parent's working directory, while the child runs
            // inside ./parallel, so main reads the same files by bare name.
            serializeObject(gameInput, "./parallel/gameInput.ser");

            // Set up ProcessBuilder
            File parallelDir = new File("./parallel").getAbsoluteFile();
            // The classpath "run.jar" is resolved against the child's working directory, so the
            // jar must sit inside ./parallel.
            ProcessBuilder pb = new ProcessBuilder("java", "-cp","run.jar", "tau.smlab.syntech.royrun.createmodel.ParallelCreateGameModel");
            pb.directory(parallelDir);
            // Merging stderr into stdout puts any child stack trace in the same buffer that
            // processOutput scans, and out then holds it for diagnosis.
            pb.redirectErrorStream(true);
            // Start the process
            process = pb.start();
            // This stream is read only in waitEnd, through readOutput.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to start the parallel model creation", e);
        }
    }

    private void readOutput() {
        try {
            String line;
            // The loop ends only when the child closes its output, normally at exit, so this call
            // blocks until the child is nearly done.
            while ((line = reader.readLine()) != null) {
                outputBuffer.append(line).append("\n"); // Append each line to the buffer
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void serializeObject(Object obj, String fileName) {
        try {
            Path fullPath = Paths.get(fileName);
            Files.createDirectories(fullPath.getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(fullPath))) {
                out.writeObject(obj);
            }
            System.out.println("Object serialized and saved to: " + fullPath.toAbsolutePath());
        } catch (Exception e) {
            System.err.println("Error saving file: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void waitEnd() {
        try {
            readOutput(); // to the end of the output, so the child never blocks on a full pipe
            process.waitFor();
            processOutput();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt ends the whole JVM with status 1 rather than returning partial results.
            System.out.println("FAILED WAITING FOR");
            System.exit(1);
        }
    }

    private void processOutput() {
        // Process the output to extract data
        out = outputBuffer.toString();

        String[] lines = out.split("\n");
        System.out.println(Arrays.toString(lines));
        for (String line : lines ) {
            // Every matching line overwrites earlier values, so the last occurrence wins.
            if (line.startsWith("Variable order OUTPUT:")) {
                // Extract the array string and convert it to an int array
                orderOutput = parseIntArray(line.substring(line.indexOf("[") + 1, line.lastIndexOf("]")));
            } else if (line.startsWith("NodeCount:")) {
                // Extract the node count as an integer
                nodenum = Integer.parseInt(line.split(":")[1].trim());
            }
        }
    }

    private int[] parseIntArray(String arrayString) {
        // An empty string splits into one empty element, so an empty order makes parseInt throw
        // NumberFormatException.
        return Arrays.stream(arrayString.split(","))
                .map(String::trim)
                .mapToInt(Integer::parseInt)
                .toArray();
    }

    public static void main(String[] args) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream customOut = new PrintStream(baos);
            PrintStream oldOut = System.out;
            // Everything printed during model creation goes into this buffer instead of the pipe,
            // so the parent sees only the filtered marker lines.
            System.setOut(customOut);
            try {
                // Load the serialized files
                byte[] runConfigBytes = Files.readAllBytes(Paths.get("runConfig.ser"));
                byte[] gameInputBytes = Files.readAllBytes(Paths.get("gameInput.ser"));

                // Deserialize the objects
                RunConfig config = (RunConfig) FHelpers.deserializeObject(runConfigBytes);
                GameInput gameInput = (GameInput) FHelpers.deserializeObject(gameInputBytes);

                // Initialize the environment
                Env.resetEnv();
                // The environment is reset and the package chosen before getFactory, so the
                // factory matches the configured package type and version.
                BDDPackage.setCurrPackage(config.getPACKAGE_TYPE(), config.getPACKAGE_VERSION());
                BDDFactory fac = Env.getFactory();
                // Create the game model
                CreateGameModel gen = new CreateGameModel(gameInput, fac, config);
                gen.setCreateGraph(false);
                gen.run();

                // Capture the results
                int[] varOrder = fac.getVarOrder();
                int nodecount = fac.getNodeNum();

                // Print the results
                System.out.println("Variable order OUTPUT: " + Arrays.toString(varOrder));
                System.out.println("NodeCount: " + nodecount);
            } finally {
                // Restore the original System.out
                System.setOut(oldOut);
            }

            // Parse the captured output
            String capturedOutput = baos.toString();
            String[] lines = capturedOutput.split("\n");
            for (String line : lines) {
                // Only the two marker lines are forwarded to the real stdout, which is the pipe
                // the parent parses.
                if (line.startsWith("Variable order OUTPUT:") || line.startsWith("NodeCount:")) {
                    System.out.println(line);
                }
            }
            // Exit status 0 means success; any exception prints a trace, which reaches the parent
            // through the merged stream, and exits with status 1.
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

    }



}
