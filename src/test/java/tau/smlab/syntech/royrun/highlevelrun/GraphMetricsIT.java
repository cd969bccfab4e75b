/*
 * Runs Main end to end on a generated three-config file over a copy of Arbiter.spectra, then reads
 * the exported CSV by column name. It checks that every config stays SYS_REAL and that only the
 * two graph configs fill GRAPH_DATA and both cluster columns. It also checks that only the
 * parallel config fills SWAPPED_TO_ORIGINAL. The child's metrics file is deleted before the run,
 * so its absence afterwards shows that the ./parallel child did not run the helper.
 */
package tau.smlab.syntech.royrun.highlevelrun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main with the graph options: the Python helper fills the graph columns; the ./parallel child, which builds no graph, does not run it. */
class GraphMetricsIT {

	@Test
	void graphOptionsFillTheirColumnsAndKeepTheVerdict(@TempDir Path dir) throws Exception {
		Path specs = Files.createDirectories(dir.resolve("specs"));
		Files.copy(Path.of("specs/Arbiter.spectra"), specs.resolve("Arbiter.spectra"));
		// CONFIG_2 and CONFIG_3 share this block, and CONFIG_3 adds only PARALLEL: true, so any
		// difference between their rows comes from that flag.
		String graph = "ACTION_TYPE: REALIZABILITY\nCREATE_GRAPH: true\nINCREMENTAL_ADDITION: INCREMENTAL_GRAPH\n"
				+ "TRANS_METHOD_NAME: unipartite_Girvan-Newman\nINCREMENTAL_JUSTICES: INCREMENTAL_GRAPH\n"
				+ "STATIC_ORDER: CUTHILL_CLUSTERED\nVAR_METHOD_NAME: unipartite_Girvan-Newman\n";
		Path config = dir.resolve("graph.txt");
		// Each block is a CONFIG_n line, a name line, key lines and a closing "*". FOLDER_PATH
		// points at the temp copy and RUNS_PER_CONFIG is 1, which gives one row per config, three
		// in all.
		Files.writeString(config, "NAME: graph\nFOLDER_PATH: " + specs + "\nOUT_PATH: " + dir.resolve("out") + "\nRUNS_PER_CONFIG: 1\n"
				+ "CONFIG_1\nplain\nACTION_TYPE: REALIZABILITY\n*\nCONFIG_2\ngraph\n" + graph + "*\n"
				+ "CONFIG_3\nparallel\n" + graph + "PARALLEL: true\n*\n");
		Path childMetrics = Path.of("parallel/graph_metrics.json");
		// A file left by an earlier run would make the final assertFalse fail on stale output, so
		// it is removed first.
		Files.deleteIfExists(childMetrics);

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[] { config.toString() });
		} finally {
			// Restoring in finally keeps a throwing Main from leaving System.out redirected for
			// later tests.
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("Verification completed successfully with no errors."));

		Path csv;
		try (var files = Files.walk(dir.resolve("out"))) {
			// The export name carries a suffix after the prefix, so the CSV is found by prefix
			// anywhere under out.
			csv = files.filter(f -> f.getFileName().toString().startsWith("all_runs_new_")).findFirst().orElseThrow();
		}
		// setHeader() with no names takes the first record as the header, so the row.get calls
		// below read columns by name.
		List<CSVRecord> rows = CSVFormat.DEFAULT.builder().setHeader().build().parse(new FileReader(csv.toFile())).getRecords();
		assertEquals(3, rows.size());
		for (CSVRecord row : rows) {
			assertEquals("SYS_REAL", row.get("Result"));
			boolean plain = row.get("RunConfig").equals("plain");
			// SWAPPED_TO_ORIGINAL must be non-empty for the parallel row and empty for the other
			// two.
			assertEquals(row.get("RunConfig").equals("parallel"), !row.get("SWAPPED_TO_ORIGINAL").isEmpty());
			// The third argument is the failure message, so a mismatch prints the column's actual
			// content.
			assertEquals(!plain, row.get("GRAPH_DATA").contains("num_variables=6"), row.get("GRAPH_DATA"));
			assertEquals(!plain, row.get("CLUSTER_INC_DATA").contains("num_communities="), row.get("CLUSTER_INC_DATA"));
			assertEquals(!plain, row.get("CLUSTER_VAR_DATA").contains("num_communities="), row.get("CLUSTER_VAR_DATA"));
		}
		assertFalse(Files.exists(childMetrics), "the ./parallel child ran the helper");
	}
}
