/*
 * Holds finished batch results for several specifications, keyed by a string identifier, behind a
 * read-only view, and exports them. export creates one timestamped folder, writes a per-run CSV
 * that marks timed-out runs, then writes a Java-serialized copy of this object, and returns the
 * name suffix with the folder path. Only per-run rows are written; no aggregated or time tables
 * are produced.
 */
package tau.smlab.syntech.roylowlevel.run.multspec;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunDataTimeOut;

public class FinalizedMultSpecsBatchDataLean implements Serializable {
    private final Map<String, FinalizedBatchDataLean> data;
    private final String creationDate;

    /**
     * Wraps the given map in an unmodifiable view rather than copying it: callers of the getter
     * cannot change it, yet changes made to the original map still show through.
     */
    public FinalizedMultSpecsBatchDataLean(Map<String, FinalizedBatchDataLean> data) {
        this.data = Collections.unmodifiableMap(data);
        creationDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public Map<String, FinalizedBatchDataLean> getBatchDataMap() {
        return data;
    }

    /**
     * The folder and file suffix combine folderName, uniqueName and a second-resolution timestamp,
     * so repeated exports with the same names within one second land in the same folder and
     * overwrite its files. CSV or serialization failures are printed and rethrown as
     * UncheckedIOException.
     */
    public Pair<String, Path> export(String folderName, String uniqueName, String outParentFolderPath)
    {
        String timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
        String suffix = folderName + "_" + uniqueName + "_" + timeStamp;
        String newFolderName = folderName + "_" + uniqueName + "_" + timeStamp;
        Path absoluteParentPath = Paths.get(outParentFolderPath).toAbsolutePath().normalize();
        Path absoluteFolderPath = absoluteParentPath.resolve(newFolderName);

        try {
            Files.createDirectories(absoluteFolderPath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


        // Non-binary data types in enum declaration order; the same set fills the header and each
        // full row, so columns line up.
        Set<FinalizedRunData.DataType> allDataTypes = List.of(FinalizedRunData.DataType.values()).stream()
                .filter(dataType -> !isBinaryDataType(dataType))
                .collect(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparingInt(FinalizedRunData.DataType::ordinal))));

        Path serializationFile = absoluteFolderPath.resolve("serialized_data_" + suffix + ".ser");
        Path allRunsFile = absoluteFolderPath.resolve("all_runs_new_" + suffix + ".csv");
        // Open the file for writing using try-with-resources
        try (BufferedWriter writer = Files.newBufferedWriter(allRunsFile);
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            // Print the header
            List<String> header = new ArrayList<>(Arrays.asList("Spec", "RunConfig", "UniqueIdentifier","TIMEOUT"));
            allDataTypes.forEach(dataType -> header.add(dataType.name()));
            csvPrinter.printRecord(header);
            // Iterate through the data map and write each FinalizedRunData entry
            for (Map.Entry<String, FinalizedBatchDataLean> entry : data.entrySet()) {
                String uniqueId = entry.getKey();
                FinalizedBatchDataLean batch = entry.getValue();
                for (FinalizedRunData run : batch.getRunDetails()) {
                    List<String> record = new ArrayList<>();
                    record.add(run.getFileNameWithoutSpectra());
                    record.add(run.getRunConfig().name);
                    record.add(uniqueId);
                    // A timed-out run gets TIMEOUT 1 and no data-type cells, so its row stops
                    // after four columns. Any other run gets 0 followed by one cell per data type,
                    // with N/A where the run recorded none.
                    if (run instanceof FinalizedRunDataTimeOut) {
                        record.add(String.valueOf(1));
                    }
                    else {
                        record.add(String.valueOf(0));
                        Map<FinalizedRunData.DataType, String> dataMap = run.getDataMap();
                        allDataTypes.forEach(dataType -> record.add(dataMap.getOrDefault(dataType, "N/A")));
                    }
                    csvPrinter.printRecord(record);
                }
            }

            System.out.println("CSV result file has been created at: " + allRunsFile);

        } catch (IOException e) {
            System.out.println("An error occurred while writing the all runs CSV file.");
            throw new UncheckedIOException("Failed to write the all runs CSV file", e);
        }

        // Runs after the CSV is closed and stores the whole object, so every batch and run
        // reachable from data must be Serializable or writeObject throws.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(serializationFile.toFile()))) {
            oos.writeObject(this);
            System.out.println("Serialized data file has been created at: " + serializationFile);
        } catch (IOException e) {
            System.out.println("An error occurred while serializing the data.");
            throw new UncheckedIOException("Failed to serialize the data", e);
        }

        return Pair.of(suffix, absoluteFolderPath);
    }

    /**
     * Excludes the six *_BINARY types and Z_BINARY, so types such as INI_ENV_SAT remain CSV
     * columns here.
     */
    private boolean isBinaryDataType(FinalizedRunData.DataType dataType) {
        return dataType == FinalizedRunData.DataType.INI_ENV_BINARY ||
                dataType == FinalizedRunData.DataType.INI_SYS_BINARY ||
                dataType == FinalizedRunData.DataType.TRANS_ENV_BINARY ||
                dataType == FinalizedRunData.DataType.TRANS_SYS_BINARY ||
                dataType == FinalizedRunData.DataType.JUSTS_ENV_BINARY ||
                dataType == FinalizedRunData.DataType.JUSTS_SYS_BINARY ||
                dataType == FinalizedRunData.DataType.Z_BINARY;
    }

}
