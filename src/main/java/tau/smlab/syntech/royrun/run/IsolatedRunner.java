package tau.smlab.syntech.royrun.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

/**
 * Runs a single spec with a configuration read from a file, and writes the
 * serialized result to an output file.
 */
public class IsolatedRunner {
    public static void main(String[] args) {
        if (args.length < 1 || args.length > 3) {
            System.err.println("Usage: IsolatedRunner <specPath> [configFilePath] [outputFilePath]");
            System.exit(1);
        }

        String specPath = args[0];
        String configFilePath = args.length > 1 ? args[1] : null;
        String outputFilePath = args.length > 2 ? args[2] : null;

        if (configFilePath == null || outputFilePath == null) {
            throw new RuntimeException("Missing in IsolatedRunner");
        }

        try {
            // Load configuration if provided
            RunConfig config;
            if (configFilePath != null) {
                String serializedConfig = new String(Files.readAllBytes(Paths.get(configFilePath)));
                config = FHelpers.deserialize(serializedConfig, RunConfig.class);
            } else {
                config = new RunConfig("default");
            }

            // Create and execute the SpecRun
            SpecRun singleRun = new SpecRun(config);
            FinalizedRunData result = singleRun.run(specPath);

            // Serialize the result
            String serializedResult = FHelpers.serialize(result);

            // Write the result to the output file or to a default location if not provided
            Path outputPath;
            if (outputFilePath != null) {
                outputPath = Paths.get(outputFilePath);
            } else {
                // Default location in the same directory as the JAR with name output.txt
                Path jarPath = Paths.get(IsolatedRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                outputPath = jarPath.resolveSibling("output.txt");
            }
            Files.write(outputPath, serializedResult.getBytes());

            // Print success message
            System.out.println("Result written to: " + outputPath.toString());

        } catch (Exception e) {
            // Print error message
            System.err.println("Error in IsolatedRunner: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        }
    }
}
