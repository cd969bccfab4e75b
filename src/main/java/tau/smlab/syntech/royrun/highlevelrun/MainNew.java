/*
 * Interactive variant of the experiment runner. It walks the CONFIGS folder, which is resolved
 * against the working directory, for .txt config files and lists them numbered. The user picks
 * one, then enters a timeout and an isolation mode. One Scanner on System.in is shared by every
 * prompt and closed only after all runs end. The timeout is stored statically in SpecBatchRun
 * before any run starts. Each spec folder from the config is then run, exported and verified in
 * turn by runOneTest.
 */
package tau.smlab.syntech.royrun.highlevelrun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedMultSpecsBatchDataLean;
import tau.smlab.syntech.royrun.verify.VerifyRuns;

public class MainNew {
    public static void main(String[] args) {
        System.out.println("============================");
        System.out.println("Setting the Experiment");
        System.out.println("");
        // Specify the folder containing the config files
        Path configsFolder = Paths.get("CONFIGS");
        // Holds every matching file in the order Files.walk yields them; the menu numbers and the
        // user's choice both index into this list.
        List<Path> configFiles = new ArrayList<>();

        // List all .txt files in the CONFIGS folder and its subfolders
        try (Stream<Path> paths = Files.walk(configsFolder)) {
            // Files.walk descends into subfolders, so nested configs are offered too, shown by
            // their path relative to CONFIGS.
            paths
                 .filter(path -> Files.isRegularFile(path))
                 .filter(x -> x.toString().endsWith(".txt"))
                 .forEach(configFiles::add);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to list config files in CONFIGS folder.");
        }

        // Check if there are any .txt files
        if (configFiles.isEmpty()) {
            System.out.println("No config files found in CONFIGS folder.");
            // An empty folder is not treated as an error, so the program exits with status 0.
            System.exit(0);
        }

        // Prompt the user to pick a config file
        Scanner scanner = new Scanner(System.in);
        // Always returns a value from 1 to the list size, so choice - 1 below is a valid index.
        int choice = getUserConfigChoice(configFiles, configsFolder, scanner);

        // Get the chosen config file
        Path selectedConfig = configFiles.get(choice - 1);

        // Create ConfigParser instance with the selected config file
        ConfigParser parser;
        try {
            // A malformed config file stops the program here, before the timeout or isolation
            // prompts are shown.
            parser = new ConfigParser(selectedConfig.toAbsolutePath().toString());
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("FAILED TO TRANSLATE FILE");
        }


        // Prompt the user for TIME_OUT
        long timeOut = getTimeOutValue(scanner);

        // Prompt the user for process isolation option
        SpecBatchRun.Isolation isolation = getIsolationOption(scanner);

        // Set before the loop so every spec folder in this run uses the same timeout value,
        // including -1.
        SpecBatchRun.setProcessTimeoutSeconds(timeOut); // Set the timeout in SpecBatchRun

        System.out.println("");
        System.out.println("============================");
        System.out.println("Running the Experiment");

        // Run tests for each spec folder path
        for (String srcPath : parser.getSpecFolderPaths()) {
            runOneTest(srcPath,parser,isolation);
        }
        
        scanner.close();
    }

    /**
     * Runs all specs under one folder with the parsed run count and configs. It then exports the
     * combined results into the output folder, named by the folder's file name and the config
     * NAME, and verifies the exported data.
     */
    private static void runOneTest(String srcPath, ConfigParser parser, SpecBatchRun.Isolation isolation) {
        FinalizedMultSpecsBatchDataLean batchData = MultipleSpecsBatchRun.runFromFolder(
            srcPath, 
            parser.getRunsPerConfig(), 
            parser.getConfigs(), 
            isolation);

            
        System.out.println("");
        System.out.println("============================");
        System.out.println("Finalizing Results");
        // A relative OUT_PATH is resolved against the working directory.
        String outFolderPath = Paths.get(parser.getOutFolderPath())
        .toAbsolutePath()
        .toString();


        String folderName = FHelpers.getFileNameFromPath(srcPath);
        Pair<String, Path> out = batchData.export(
            folderName,
            parser.getName(), 
            outFolderPath 
        );

            

        // Verification failures are caught so that the remaining spec folders still run.
        try{
            VerifyRuns.verifyCorrectnessRuns("serialized_data_" + out.getLeft(), out.getRight().toAbsolutePath().toString());
        } catch (RuntimeException e) {
            System.out.println("FAILED VERIFY");
        }
        
    }

    /**
     * Prints the menu and keeps prompting until an in-range integer is entered. For example, with
     * 3 files, typing 0 or 4 re-prompts, and typing 2 returns 2.
     */
    private static int getUserConfigChoice(List<Path> configFiles, Path configsFolder, Scanner scanner) {
        System.out.println("Available configs:");
        for (int i = 0; i < configFiles.size(); i++) {
            System.out.println((i + 1) + ": " + configsFolder.relativize(configFiles.get(i)));
        }

        int choice = -1;
        while (true) {
            System.out.print("Please enter the number of the config you want to use: ");
            try {
                // On non-numeric input, nextInt throws without consuming the token; the nextLine
                // in the catch discards it so the loop does not spin on the same input.
                choice = scanner.nextInt();
                scanner.nextLine(); // Consume the newline character
                if (choice >= 1 && choice <= configFiles.size()) {
                    break;
                } else {
                    System.out.println("Invalid choice. Please enter a number between 1 and " + configFiles.size());
                }
            } catch (Exception e) {
                scanner.nextLine(); // Consume invalid input
                System.out.println("Invalid input. Please enter a number between 1 and " + configFiles.size());
            }
        }

        return choice;
    }

    /**
     * Accepts any long value without a range check, so 0 or other negative values pass through
     * alongside the documented -1.
     */
    private static long getTimeOutValue(Scanner scanner) {
        while (true) {
            System.out.print("Please enter the TIME_OUT in seconds (enter -1 for no timeout): ");
            try {
                long timeOut = scanner.nextLong();
                scanner.nextLine(); // Consume the newline character
                return timeOut;
            } catch (Exception e) {
                scanner.nextLine(); // Consume invalid input
                System.out.println("Invalid input. Please enter a valid number for TIME_OUT.");
            }
        }
    }

    /**
     * Maps the menu numbers 1 to 3 onto SpecBatchRun.Isolation values. Any other number falls to
     * the default branch and the menu is shown again.
     */
    private static SpecBatchRun.Isolation getIsolationOption(Scanner scanner) {
        while (true) {
            System.out.println("Please select the process isolation option:");
            System.out.println("1: NO_ISOLATION");
            System.out.println("2: THREAD_ISOLATION");
            System.out.println("3: PROCESS_ISOLATION_JAR");
            System.out.print("Enter your choice (1-3): ");
            try {
                int isolationChoice = scanner.nextInt();
                scanner.nextLine(); // Consume the newline character

                switch (isolationChoice) {
                    case 1:
                        return SpecBatchRun.Isolation.NO_ISOLATION;
                    case 2:
                        return SpecBatchRun.Isolation.THREAD_ISOLATION;
                    case 3:
                        return SpecBatchRun.Isolation.PROCESS_ISOLATION_JAR;
                    default:
                        System.out.println("Invalid isolation choice. Please enter 1, 2, or 3.");
                }
            } catch (Exception e) {
                scanner.nextLine(); // Consume invalid input
                System.out.println("Invalid input. Please enter 1, 2, or 3.");
            }
        }
    }

    
    /**
     * Repeats until the trimmed, lower-cased line is exactly "yes" or "no", so " YES " counts as
     * yes but "y" does not.
     */
    private static boolean getStartPythonProcessChoice(Scanner scanner) {
        while (true) {
            System.out.print("Do you want to start the Python process? (yes/no): ");
            String userResponse = scanner.nextLine().trim().toLowerCase();

            if (userResponse.equals("yes")) {
                return true;
            } else if (userResponse.equals("no")) {
                return false;
            } else {
                System.out.println("Invalid input. Please enter 'yes' or 'no'.");
            }
        }
    }
}
