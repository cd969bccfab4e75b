/*
 * Collects the .spectra files under a folder and runs each one with every given config through
 * SpecBatchRun. It keys each spec's result by the spec's file name and returns all results bundled
 * into one FinalizedMultSpecsBatchDataLean. runFromFolder builds the path and name arrays and
 * delegates to runFromSpec, which requires them to be index-aligned.
 */
package tau.smlab.syntech.royrun.highlevelrun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import tau.smlab.syntech.roylowlevel.general.VHelpers;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedBatchDataLean;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedMultSpecsBatchDataLean;

public class MultipleSpecsBatchRun {
    public static FinalizedMultSpecsBatchDataLean runFromFolder(String specFolderPath, int howMany, List<RunConfig> configs, SpecBatchRun.Isolation isolation) {
        try (Stream<Path> paths =  Files.walk(Paths.get(specFolderPath))) {
            // Walks subfolders too, skipping files whose names start with "DwyerPatterns".
            String[] specPaths = paths.filter(path -> Files.isRegularFile(path))
                .filter(path -> path.toString().endsWith(".spectra"))
                .filter(path -> !path.getFileName().toString().startsWith("DwyerPatterns"))
                .map(Path::toString)
                .toArray(i -> new String[i]);

            // Names are bare file names without folders, so "a/x.spectra" and "b/x.spectra" both
            // become "x.spectra" and are rejected below.
            String[] names =  Arrays.stream(specPaths).map(s -> Paths.get(s))
                    .map(Path::getFileName).map(Path::toString).toArray(i -> new String[i]);

            return runFromSpec(specPaths, howMany, names, configs, isolation);
        } catch (IOException e){
            // An unreadable folder ends the whole program with status 1; the return only satisfies
            // the compiler.
            e.printStackTrace();
            System.exit(1);
            return null;
        }
    }

    public static FinalizedMultSpecsBatchDataLean runFromSpec(String[] specPaths, int howMany, String[] names, List<RunConfig> configs, SpecBatchRun.Isolation isolation) {
        HashMap<String, FinalizedBatchDataLean> out = new HashMap<>();
        
        // Results are stored in a map keyed by name, so a duplicate name would overwrite an
        // earlier spec's data.
        if (Arrays.stream(names).distinct().count() != names.length) {
            throw new RuntimeException("Specs cannot have the same name (results are kept per name): " + Arrays.toString(names));
        }
   
        for (int i=0; i < specPaths.length; ++i) {
            String specPath = specPaths[i];
            String name = names[i];

            System.out.println();
            System.out.println("Reading new file: " + name + ";number "+ i);
            // Always true for paths from runFromFolder; the check matters for direct callers.
            if (!specPath.endsWith(".spectra")) {
                throw new RuntimeException("file must end with .spectra:" + name);
            }

            // The label is built from the loop index, so the first spec is "0th Spec".
            FinalizedBatchDataLean dataPoint = SpecBatchRun.runWithConfigsLean(specPath, howMany, i + "th Spec", configs, isolation);
            out.put(name, dataPoint);
        }

        // Builds one list of run file names per spec and hands them to
        // VHelpers.verifyDontIntersect before the results are bundled.
        List<List<String>> allRunNames = out.values().stream().map(x -> x.getRunDetails().stream().map(a -> a.getFileName()).toList()).toList();
        VHelpers.verifyDontIntersect(allRunNames);
        return new FinalizedMultSpecsBatchDataLean(out);
    }
}
