/*
 * Reads a specification file from the pattern_reduce folder under the working directory, hands its
 * whole text to HandlePatterns.processContentAndReduce, and writes the returned text to a second
 * file in the same folder.
 */
package tau.smlab.syntech.royrun.patterns;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MainReduce {

    private static String getPath(String fileName) {
        Path currentRelativePath = Paths.get("");
        String basePath = currentRelativePath.toAbsolutePath().toString();
        // The path is resolved against the current working directory, so the program must be
        // started from the folder that contains pattern_reduce.
        return basePath + "/pattern_reduce/" + fileName;
    }

    private static String getContent(String filePath) throws IOException {
        Path path = Paths.get(filePath);
        // Bytes are decoded with the platform default charset.
        return new String(Files.readAllBytes(path));
    }

    public static void main(String[] args) {
        System.out.println("X");
        String inputPath = getPath("DwyerPatternsNew.spectra");
        String outputPath = getPath("DwyerPatternsNewReduced.spectra");

        try {
            String content = getContent(inputPath);
            String out = HandlePatterns.processContentAndReduce(content);

            // Write the output to the target file
            try (FileWriter writer = new FileWriter(outputPath)) {
                writer.write(out);
                System.out.println("Output successfully written to " + outputPath);
            }
        } catch (IOException e) {
            System.err.println("An error occurred: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
