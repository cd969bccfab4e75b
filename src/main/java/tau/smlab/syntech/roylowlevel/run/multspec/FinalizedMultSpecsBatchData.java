/*
 * Holds finished batch results for several specifications, keyed by a string identifier, and turns
 * them into reports. aggRunTime takes each batch's average normalized time per run configuration,
 * averages those values across batches, and prints them along with the configuration that has the
 * lowest average. export creates one timestamped folder and writes, in this order: a per-run CSV,
 * a per-configuration aggregated CSV, total-time and work-time tables with their cut variants, and
 * finally a Java-serialized copy of this object. It returns the shared name suffix and the folder
 * path. Both paths only read the map, which is held as passed in and shared with callers through
 * getBatchDataMap.
 */
package tau.smlab.syntech.roylowlevel.run.multspec;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.RuntimeStatType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

public class FinalizedMultSpecsBatchData implements Serializable {
    /**
     * Map from an identifier string to one batch; the key fills the UniqueIdentifier column of the
     * per-run CSV and the Spec column of the time tables.
     */
    private final HashMap<String, FinalizedBatchData> data;
    private final String creationDate;

    /**
     * Keeps the given map itself, not a copy, so later changes by the caller show up in every
     * report; the creation time is captured once, to the second.
     */
    public FinalizedMultSpecsBatchData(HashMap<String, FinalizedBatchData> data) {
        this.data = data;
        creationDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Returns the live map, so edits through it change what aggRunTime and export see.
     */
    public HashMap<String, FinalizedBatchData> getBatchDataMap() {
        return data;
    }

    /**
     * Runs four steps in order: collect per-batch values, average them per configuration, pick the
     * minimum, print. For example, if config A has normalized averages 1.0 and 3.0 in two batches
     * and config B has 1.5 in one, A averages 2.0 and B 1.5, so B is reported as best. With no
     * configurations at all, the minimum search throws NoSuchElementException.
     */
    public void aggRunTime(RuntimeStatType runType) {
        Map<RunConfig, List<Double>> normalizedTimesByConfig = new HashMap<>();
        collectNormalizedTimes(runType, normalizedTimesByConfig);
        Map<RunConfig, Double> avgNormalizedTimes = calculateAverageNormalizedTimes(normalizedTimesByConfig);
        RunConfig bestConfig = findBestConfiguration(avgNormalizedTimes);
        printResults(runType, avgNormalizedTimes, bestConfig);
    }


    /**
     * Fills the caller's map in place. For each batch it adds one value per configuration that
     * batch contains, taken from the batch's Average-aggregated normalized times for runType; a
     * configuration absent from some batches simply collects fewer values.
     */
    private void collectNormalizedTimes(RuntimeStatType runType, Map<RunConfig, List<Double>> normalizedTimesByConfig) {
        for (FinalizedBatchData batchData : data.values()) {
            Map<RunConfig, Map<RuntimeStatType, Double>> normalizedTimes = batchData.getNormalizedTimes(FinalizedBatchData.RuntimeAgg.Average);

            for (RunConfig config : normalizedTimes.keySet()) {
                Double normalizedTime = normalizedTimes.get(config).get(runType);
                normalizedTimesByConfig.computeIfAbsent(config, k -> new ArrayList<>()).add(normalizedTime);
            }
        }
    }

    /**
     * Each list holds at least one value, because entries are only created when a value is added,
     * so getAsDouble never meets an empty average here.
     */
    private Map<RunConfig, Double> calculateAverageNormalizedTimes(Map<RunConfig, List<Double>> normalizedTimesByConfig) {
        Map<RunConfig, Double> avgNormalizedTimes = new HashMap<>();
        for (RunConfig config : normalizedTimesByConfig.keySet()) {
            List<Double> times = normalizedTimesByConfig.get(config);
            double avgNormalizedTime = times.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
            avgNormalizedTimes.put(config, avgNormalizedTime);
        }
        return avgNormalizedTimes;
    }

    private RunConfig findBestConfiguration(Map<RunConfig, Double> avgNormalizedTimes) {
        // Compares entries by value only; on equal averages the winner depends on HashMap
        // iteration order, which is not fixed.
        return Collections.min(avgNormalizedTimes.entrySet(), (e1, e2) -> Double.compare(e1.getValue(), e2.getValue())).getKey();
    }

    private void printResults(RuntimeStatType runType, Map<RunConfig, Double> avgNormalizedTimes, RunConfig bestConfig) {
        System.out.println("Average normalized times for each configuration (" + runType + "):");
        // Iterates a HashMap, so configurations print in no fixed order; values use four decimal
        // places.
        for (RunConfig config : avgNormalizedTimes.keySet()) {
            System.out.printf("%s: %.4f\n", config, avgNormalizedTimes.get(config));
        }

        System.out.println("\nBest performing configuration across all batches for " + runType + ":");
        System.out.printf("%s with average normalized time: %.4f\n", bestConfig, avgNormalizedTimes.get(bestConfig));
    }

    /**
     * The folder name and file suffix both combine folderName, uniqueName and a second-resolution
     * timestamp. Two exports with the same names in the same second therefore resolve to the same
     * folder and overwrite its files. Any CSV write or serialization failure is printed and
     * rethrown unchecked, leaving earlier files in place.
     */
    public Pair<String, Path> export(String folderName, String uniqueName, String outParentFolderPath)
    {
        String timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String suffix = folderName + "_" + uniqueName + "_" + timeStamp;
        String newFolderName = folderName + "_" + uniqueName + "_" + timeStamp;
        // Resolving against the working directory and normalizing makes the printed file paths and
        // the returned folder path absolute.
        Path absoluteParentPath = Paths.get(outParentFolderPath).toAbsolutePath().normalize();
        Path absoluteFolderPath = absoluteParentPath.resolve(newFolderName);

        try {
            // Creates missing parent folders too and does not fail if the folder already exists;
            // any failure is wrapped in RuntimeException before a file is written.
            Files.createDirectories(absoluteFolderPath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String folder = absoluteFolderPath.toAbsolutePath().toString();


        // Keeps every non-binary data type in enum declaration order via an ordinal comparator;
        // the same set drives both headers and every row, so value columns line up with their
        // names.
        Set<FinalizedRunData.DataType> allDataTypes = List.of(FinalizedRunData.DataType.values()).stream()
                .filter(dataType -> !isBinaryDataType(dataType))
                .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparingInt(FinalizedRunData.DataType::ordinal))));

        Path serializationFile = absoluteFolderPath.resolve("serialized_data_" + suffix + ".ser");
        Path allRunsFile = absoluteFolderPath.resolve("all_runs_new_" + suffix + ".csv");
        // Open the file for writing using try-with-resources
        try (BufferedWriter writer = Files.newBufferedWriter(allRunsFile);
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            // Print the header
            List<String> header = new ArrayList<>(Arrays.asList("Spec", "RunConfig", "UniqueIdentifier"));
            allDataTypes.forEach(dataType -> header.add(dataType.name()));
            csvPrinter.printRecord(header);
            // Iterate through the data map and write each FinalizedRunData entry
            for (Map.Entry<String, FinalizedBatchData> entry : data.entrySet()) {
                String uniqueId = entry.getKey();
                FinalizedBatchData batch = entry.getValue();
                for (FinalizedRunData run : batch.getRunDetails()) {
                    List<String> record = new ArrayList<>();
                    record.add(run.getFileNameWithoutSpectra());
                    record.add(run.getRunConfig().name);
                    record.add(uniqueId);

                    Map<FinalizedRunData.DataType, String> dataMap = run.getDataMap();
                    // A data type the run did not record becomes the literal N/A, keeping every
                    // row as wide as the header.
                    allDataTypes.forEach(dataType -> record.add(dataMap.getOrDefault(dataType, "N/A")));

                    csvPrinter.printRecord(record);
                }
            }

            System.out.println("All runs CSV file has been created at: " + allRunsFile);

        } catch (IOException e) {
            System.out.println("An error occurred while writing the all runs CSV file.");
            throw new UncheckedIOException("Failed to write the all runs CSV file", e);
        }

        // One row per batch and configuration, holding the batch's aggregated values instead of
        // single runs.
        Path aggregatedFile = absoluteFolderPath.resolve("agg_" + suffix + ".csv");
        try (BufferedWriter writer = Files.newBufferedWriter(aggregatedFile);
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {

            List<String> header = new ArrayList<>(Arrays.asList("Spec", "RunConfig", "Action"));
            allDataTypes.forEach(dataType -> header.add(dataType.name()));
            csvPrinter.printRecord(header);

            for (Map.Entry<String, FinalizedBatchData> entry : data.entrySet()) {
                String uniqueId = entry.getKey();
                FinalizedBatchData batch = entry.getValue();
                Map<RunConfig, Map<FinalizedRunData.DataType, String>> map = batch.getAggregatedData();
                // The Spec column for every row of a batch is the file name of its first run, so a
                // batch with an empty run list makes get(0) throw.
                String name = batch.getRunDetails().get(0).getFileNameWithoutSpectra();
                for (Map.Entry<RunConfig, Map<FinalizedRunData.DataType, String>> configEntry : map.entrySet()) {
                    RunConfig con = configEntry.getKey();
                    Map<FinalizedRunData.DataType, String> dataMap = configEntry.getValue();
                    List<String> record = new ArrayList<>();
                    record.add(name);
                    record.add(con.name);
                    record.add(con.type.toString());
                    allDataTypes.forEach(dataType -> record.add(dataMap.getOrDefault(dataType, "N/A")));
                    csvPrinter.printRecord(record);
                }
            }

            System.out.println("Aggregated data CSV file has been created at: " + aggregatedFile);

        } catch (IOException e) {
            System.out.println("An error occurred while writing the aggregated data CSV file.");
            throw new UncheckedIOException("Failed to write the aggregated data CSV file", e);
        }

        // Time tables are named only by the timestamp, without folderName or uniqueName, and the
        // cut names have no underscore before it.
        File totalTimeFile = new File(folder, "total_time_" + timeStamp  + ".csv");
        File totalTimeFileCut = new File(folder, "total_time_cut" + timeStamp  + ".csv");
        exportTimeData(totalTimeFile, totalTimeFileCut, RuntimeStatType.TOTAL_TIME);
        File workTimeFile = new File(folder, "work_time_" + timeStamp  + ".csv");
        File workTimeCut = new File(folder, "work_time_cut" + timeStamp  + ".csv");
        exportTimeData(workTimeFile, workTimeCut, RuntimeStatType.WORK_TIME);


        // Runs last, after all CSVs, and stores the whole object including data, so every object
        // reachable from it must be Serializable or writeObject throws NotSerializableException,
        // which is handled as an IOException below.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(serializationFile.toFile()))) {
            oos.writeObject(this);
            System.out.println("");
            System.out.println("Serialized data file has been created at: " + serializationFile);
        } catch (IOException e) {
            System.out.println("An error occurred while serializing the data.");
            throw new UncheckedIOException("Failed to serialize the data", e);
        }

        return Pair.of(suffix, absoluteFolderPath);
    }

    /**
     * Writes a spec-by-configuration table of Average timeType runtimes to file, and the same
     * header plus only the rows of slow specs to cutFile. Columns are the union of configurations
     * seen in any batch. allConfigs is not modified after it is built, so its iteration order is
     * the same for the header and for each row.
     */
    private void exportTimeData(File file, File cutFile, RuntimeStatType timeType) {
        try (FileWriter writer = new FileWriter(file);
             FileWriter cutWriter = new FileWriter(cutFile)) {
            Set<RunConfig> allConfigs = data.values().stream()
                    .flatMap(batch -> batch.getRuntimesPerRunType().keySet().stream())
                    .collect(Collectors.toSet());

            
            // Both files are already opened and truncated before this check, so an empty dataset
            // leaves them empty and escapes as IllegalStateException, which the IOException
            // handler does not catch.
            if (allConfigs.isEmpty()) {
                throw new IllegalStateException("No configurations found in the data");
            }

            // Build header
            StringBuilder header = new StringBuilder("Spec");
            for (RunConfig config : allConfigs) {
                if (config == null || config.name == null) {
                    throw new IllegalStateException("Invalid configuration found: " + config);
                }
                header.append(",").append(config.name);
            }
            header.append("\n");
            writer.append(header);
            cutWriter.append(header);

            // Write data for each specification
            for (Map.Entry<String, FinalizedBatchData> entry : data.entrySet()) {
                String specName = entry.getKey();
                FinalizedBatchData batch = entry.getValue();

                StringBuilder row = new StringBuilder(specName);
                // Each cell is the Average of timeType for this configuration, with two decimals;
                // for example, 1234.567 becomes 1234.57.
                for (RunConfig config : allConfigs) {
                    Map<RuntimeStatType, Map<FinalizedBatchData.RuntimeAgg, Double>> runtimeStats = 
                            batch.getRuntimesPerRunType().get(config);
                    if (runtimeStats == null) { // this spec's batch has no run of this configuration
                        row.append(",N/A");
                        continue;
                    }
                    Map<FinalizedBatchData.RuntimeAgg, Double> timeStats = runtimeStats.get(timeType);
                    double time = timeStats.get(FinalizedBatchData.RuntimeAgg.Average);
                    row.append(String.format(",%.2f", time));
                }
                row.append("\n");
                writer.append(row);
                // Check if any configuration has a total time > 10000
                double maxTotalTime = allConfigs.stream()
                        .filter(config -> batch.getRuntimesPerRunType().containsKey(config))
                        .mapToDouble(config -> batch.getRuntimesPerRunType().get(config)
                                .get(RuntimeStatType.TOTAL_TIME)
                                .get(FinalizedBatchData.RuntimeAgg.Average)).max().orElseThrow();

                // The cut test always uses TOTAL_TIME, even when timeType is WORK_TIME, taking the
                // largest Average over the configurations this batch has. With maxima 12000 and
                // 800 the row is kept; with 9000 it is left out. A batch with no configurations
                // makes orElseThrow fail before this point.
                if (maxTotalTime > 10000) {
                    cutWriter.append(row);
                }
            }
            System.out.println(timeType + " CSV file has been created at: " + file.getAbsolutePath());
            System.out.println(timeType + " Cut CSV file has been created at: " + cutFile.getAbsolutePath());
        } catch (IOException e) {
            System.out.println("An error occurred while writing the " + timeType + " CSV files.");
            throw new RuntimeException("Failed to write " + timeType + " CSV files", e);
        }
    }

    /**
     * Lists the six *_SAT types and Z_BINARY; export drops these columns from both CSVs.
     */
    private boolean isBinaryDataType(FinalizedRunData.DataType dataType) {
        return dataType == FinalizedRunData.DataType.INI_ENV_SAT ||
                dataType == FinalizedRunData.DataType.INI_SYS_SAT ||
                dataType == FinalizedRunData.DataType.TRANS_ENV_SAT ||
                dataType == FinalizedRunData.DataType.TRANS_SYS_SAT ||
                dataType == FinalizedRunData.DataType.JUSTS_ENV_SAT ||
                dataType == FinalizedRunData.DataType.JUSTS_SYS_SAT ||
                dataType == FinalizedRunData.DataType.Z_BINARY;
    }

}
