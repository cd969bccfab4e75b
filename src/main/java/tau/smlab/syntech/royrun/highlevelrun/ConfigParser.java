package tau.smlab.syntech.royrun.highlevelrun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import tau.smlab.syntech.roylowlevel.run.RunConfig;

/**
 * Parses a run file whose non-comment lines must come in this order: NAME, FOLDER_PATH, OUT_PATH,
 * RUNS_PER_CONFIG, then CONFIG_1, CONFIG_2, ... blocks. Each header reader consumes exactly the
 * next line, so any reordering fails.
 */
public class ConfigParser {
    private List<String> specFolderPath;
    private String outFolderPath;
    private int runsPerConfig;
    private List<RunConfig> configs;
    private final ListIterator<String> lineIterator;
    private String name;
    public String useIsolation;
    public String useProcessIsolation;

    /**
     * Creates a ConfigParser instance by reading and validating the configuration file.
     * @param inputFilePath Path to the configuration file.
     * @throws IOException If there is an error reading the file.
     * @throws IllegalArgumentException If the file format is invalid.
     */
    public ConfigParser(String inputFilePath) throws IOException, IllegalArgumentException {
        // Lines are trimmed here, so all later prefix checks see lines without leading or trailing
        // blanks.
        List<String> lines = readAndFilterLines(inputFilePath);
        this.lineIterator = lines.listIterator();
        parseInputFile();
        validateConfigs();
    }

    /**
     * Reads and filters lines from the input file, ignoring empty lines and comments.
     * @param inputFilePath Path to the configuration file.
     * @return A list of relevant lines from the file.
     * @throws IOException If there is an error reading the file.
     */
    private List<String> readAndFilterLines(String inputFilePath) throws IOException {
        return Files.readAllLines(Paths.get(inputFilePath)).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#")) // Remove empty lines and comments
                    .collect(Collectors.toList());
    }

    /**
     * Parses the input file to extract name, spec folder paths, output folder path, runs per config and configurations.
     * @throws IllegalArgumentException If the file format is invalid.
     */
    private void parseInputFile() throws IllegalArgumentException {
        configs = new ArrayList<>();
    
        // Read NAME
        this.name = parseValueFromLine("NAME");

        // Read FOLDER_PATH
        String folders = parseValueFromLine("FOLDER_PATH");

        // Spec folders are separated by single spaces, so a folder path cannot itself contain a
        // space.
        this.specFolderPath = Arrays.asList(folders.split(" "));
    
        // Read OUT_PATH
        this.outFolderPath = parseValueFromLine("OUT_PATH");
    
        // Read RUNS_PER_CONFIG
        this.runsPerConfig = parseIntValueFromLine("RUNS_PER_CONFIG");
    
        // Read configurations
        String line;
        // Parsing stops at the first line that is not a CONFIG_ header; that line and everything
        // after it are ignored.
        while (lineIterator.hasNext() && (line=lineIterator.next()).startsWith("CONFIG_")) {
            configs.add(readConfig(line));
        }

        if (configs.isEmpty()) {
            throw new IllegalArgumentException("No configurations defined in the input file");
        }
    }

    /**
     * Reads and parses a single configuration block.
     * @param currLine The current line being processed, starting with "CONFIG_".
     * @return The parsed RunConfig object.
     * @throws IllegalArgumentException If the configuration is invalid.
     */
    private RunConfig readConfig(String currLine) throws IllegalArgumentException {
        validateConfigNumber(currLine);
        // The line right after a CONFIG_ header is the config's name. A header on the last line
        // makes next() throw NoSuchElementException, not IllegalArgumentException.
        String name = lineIterator.next();
        RunConfig config = new RunConfig(name);

        // Starting from "" keeps the check below false when the input ends without any parameter
        // line.
        String line = "";
        // A block ends at "*", at the next CONFIG_ header, or at end of input. A block with no
        // parameters is allowed.
        while (lineIterator.hasNext() && !(line = lineIterator.next()).equals("*") && !(line.startsWith("CONFIG_"))) {
            // The limit of 2 lets values contain colons: "a: b:c" gives param "a" and value "b:c".
            String[] parts = line.split(":", 2);
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid parameter format: " + line);
            }
            String param = parts[0].trim();
            String value = parts[1].trim();
            if (param.isEmpty() || value.isEmpty()) {
                throw new IllegalArgumentException("Parameter or value cannot be empty: " + line);
            }
            config.setConfigParam(config, param,value);
        }
        if (line.startsWith("CONFIG_")) {
            lineIterator.previous(); // a block without "*" ends at the next block's header, which parseInputFile reads
        }

        return config;
    }

    /**
     * Validates the CONFIG_ numbering sequence.
     * @param currLine The current line being checked.
     * @throws IllegalArgumentException If the numbering is incorrect.
     */
    private void validateConfigNumber(String currLine) throws IllegalArgumentException {
        // Blocks must be numbered 1, 2, 3, ... in file order. This runs before the block is added,
        // so the first block must be CONFIG_1.
        int expectedConfigNumber = configs.size() + 1;
        try {
            // "CONFIG_ 2" is accepted after trimming. "CONFIG_2a" or a bare "CONFIG_" is rejected.
            int configNumber = Integer.parseInt(currLine.substring("CONFIG_".length()).trim());
            if (configNumber != expectedConfigNumber) {
                throw new IllegalArgumentException("Invalid CONFIG numbering. Expected CONFIG_" + expectedConfigNumber + ", but found " + currLine);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid CONFIG number format", e);
        }
    }

    /**
     * Parses a value from a line with a given prefix.
     * 
     * This method expects the line to start with the given prefix followed by a colon. It returns
     * the trimmed value following the indicator. If the line is missing or the value is empty, an
     * IllegalArgumentException is thrown.
     *
     * @param prefix The indicator to look for at the start of the line.
     * @return The parsed value as a String.
     * @throws IllegalArgumentException If the line is missing, the format is incorrect, or the value is empty.
     */
    private String parseValueFromLine(String prefix) throws IllegalArgumentException {
        if (!lineIterator.hasNext()) {
            throw new IllegalArgumentException("Missing " + prefix);
        }
        String line = lineIterator.next();
        // The colon must follow the prefix directly and the match is case-sensitive, so "NAME : x"
        // or "name:x" is rejected.
        if (!line.startsWith(prefix + ":")) {
            throw new IllegalArgumentException(prefix + " line is missing or in incorrect format");
        }
        String value = line.substring((prefix + ":").length()).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(prefix + " cannot be empty");
        }
        return value;
    }

    /**
     * Parses an integer value from a line with a given prefix, ensuring the value is a positive integer.
     * 
     * This method extracts the substring following the specified prefix in the line, trims it, and
     * attempts to parse it as an integer. If the parsing fails or the integer is not positive, an
     * IllegalArgumentException is thrown.
     *
     * @param prefix The indicator to look for at the start of the line.
     * @return The parsed integer value.
     * @throws IllegalArgumentException If the line is missing, the format is incorrect, the value is empty, or the value is not a positive integer.
     */
    private int parseIntValueFromLine(String prefix) throws IllegalArgumentException {
        String value = parseValueFromLine(prefix);
        try {
            int intValue = Integer.parseInt(value);
            // NumberFormatException extends IllegalArgumentException, but this exception is not a
            // NumberFormatException, so the catch below lets it pass unchanged.
            if (intValue <= 0) {
                throw new IllegalArgumentException(prefix + " must be a positive integer");
            }
            return intValue;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid " + prefix + " value", e);
        }
    }


    private void validateConfigs() 
    {
        System.out.println("Number of Run Configs: " + configs.size());
        // Duplicate names raise a plain RuntimeException, not IllegalArgumentException, so callers
        // catching only IllegalArgumentException and IOException do not catch it.
        if ( configs.stream().map(x -> x.name).distinct().count() != configs.size() ) {
            throw new RuntimeException("Configs cannot have the same name");
        }
    }

    /**
     * Gets the paths to the spec folders.
     * @return Spec folder paths.
     */
    public List<String> getSpecFolderPaths() {
        return specFolderPath;
    }

    /**
     * Gets the path to the output folder.
     * @return Output folder path.
     */
    public String getOutFolderPath() {
        return outFolderPath;
    }

    /**
     * Gets the number of runs per configuration.
     * @return Number of runs per configuration.
     */
    public int getRunsPerConfig() {
        return runsPerConfig;
    }

    /**
     * Gets a copy of the list of run configurations.
     * @return List of run configurations.
     */
    public List<RunConfig> getConfigs() {
        // Only the list is copied. The RunConfig objects are the same instances the parser holds.
        return new ArrayList<>(configs); // Return a copy
    }

    public String getName() {
        return name;
    }

    /**
     * Boolean.valueOf(String) is true only for "true", ignoring case. Null or any other text gives
     * false.
     */
    public boolean getUseIsolation() {
        return Boolean.valueOf(useIsolation);
    }


    public boolean getUseProcessIsolation() {
        return Boolean.valueOf(useProcessIsolation);
    }
}
