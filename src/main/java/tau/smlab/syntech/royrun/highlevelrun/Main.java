/*
 * Runs the experiment without prompts, taking the config file path as the first command-line
 * argument and parsing it with ConfigParser. It then starts the Python process and sends it
 * "dummy" before any spec runs. Next, it batch-runs each spec folder with no isolation, exports
 * the results under the configured output folder, and verifies the exported data.
 */
package tau.smlab.syntech.royrun.highlevelrun;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedMultSpecsBatchDataLean;
import tau.smlab.syntech.royrun.modelstruct.PythonProcess;
import tau.smlab.syntech.royrun.verify.VerifyRuns;

public class Main {
    public static void main(String[] args)  {
        ConfigParser parser;
        try {
            // With no arguments, args[0] throws ArrayIndexOutOfBoundsException, which this catch
            // does not cover.
            parser = new ConfigParser(args[0]);
        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            throw new RuntimeException("FAILED TO TRANSLATE FILE");
        }
        
        // Any startup failure ends the program with status 1 before any spec folder is processed.
        try {
            PythonProcess.start();
            PythonProcess.execute("dummy");
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        for (String srcPath : parser.getSpecFolderPaths()) {
            FinalizedMultSpecsBatchDataLean batchData = MultipleSpecsBatchRun.runFromFolder(
                srcPath, 
                parser.getRunsPerConfig(), 
                parser.getConfigs(), 
                SpecBatchRun.Isolation.NO_ISOLATION);
            
            String outFolderPath = Paths.get(parser.getOutFolderPath())
                .toAbsolutePath()
                .toString();

    
            String folderName = FHelpers.getFileNameFromPath(srcPath);
            Pair<String, Path> out = batchData.export(
                folderName,
                parser.getName(), 
                outFolderPath 
            );
            
    
            // Only a RuntimeException is caught here, so a failed check is reported and the loop
            // continues with the next folder.
            try{
                VerifyRuns.verifyCorrectnessRuns("serialized_data_" + out.getLeft(), out.getRight().toAbsolutePath().toString());
            } catch (RuntimeException e) {
                System.out.println("FAILED VERIFY");
            }
        }
    }
}
