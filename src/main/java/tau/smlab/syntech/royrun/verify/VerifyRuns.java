package tau.smlab.syntech.royrun.verify;

import java.io.FileInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDFactory;

import tau.smlab.syntech.jtlv.BDDPackage;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunDataTimeOut;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedBatchDataLean;
import tau.smlab.syntech.roylowlevel.run.multspec.FinalizedMultSpecsBatchDataLean;

/**
 * All checks share the static factory and error list. Nothing here clears errorList, so entries
 * from earlier calls stay in the report.
 */
public class VerifyRuns {

	/**
	 * Reassigned by every resetEnv call.
	 */
	public static BDDFactory fac;
	public static int batchCounter = 0;
	public static List<String> errorList = new ArrayList<>();

	/**
	 * Deserialization allow-list. "**" admits a package and its subpackages, ".*" only the package
	 * itself. The trailing "!*" rejects every class not matched before it.
	 */
	private static final ObjectInputFilter BATCH_DATA_FILTER = ObjectInputFilter.Config.createFilter(
			"tau.smlab.syntech.**;java.lang.**;java.util.**;java.math.*;org.apache.commons.lang3.tuple.*;org.apache.commons.collections4.**;!*");
	
	/**
	 * Loads the serialized batch data "name.ser" from the folder and verifies it.
	 *
	 * @param name Name of the serialized batch.
	 * @param folderPath Folder containing the serialized data file.
	 */
	public static void verifyCorrectnessRuns(String name, String folderPath) {
		// A missing file or any load or verify failure is printed and rethrown as
		// RuntimeException. A file holding another object type only prints "No data found."
		try {
			Path serializedDataPath = Paths.get(folderPath, name + ".ser");
			if (!Files.exists(serializedDataPath)) {
				throw new RuntimeException("Serialized data file not found: " + serializedDataPath.toAbsolutePath());
			}
	
			// Load the FinalizedMultSpecsBatchDataLean object
			FinalizedMultSpecsBatchDataLean multSpecsBatchData = loadMultSpecsBatchData(serializedDataPath);
	
			if (multSpecsBatchData == null) {
				System.out.println("No data found.");
				return;
			}
	
			System.out.println("");
			System.out.println("============================");
			System.out.println("Verification Step Started");
			System.out.println("");
	
	
			// Verify correctness of the data and print results
			verifyCorrectnessMultiSpecRun(multSpecsBatchData);

			if (!errorList.isEmpty()) {
				System.out.println("\nVerification completed with errors:");
				for (String error : errorList) {
					System.out.println(error);
				}
			} else {
				System.out.println("\nVerification completed successfully with no errors.");
			}
	
			System.out.println("End");
	
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to verify serialized data consistency", e);
		}
	}
	
	/**
	 * Loads the FinalizedMultSpecsBatchDataLean object from the specified file path.
	 *
	 * @param serializedDataPath Path to the serialized data file.
	 * @return The loaded FinalizedMultSpecsBatchDataLean object, or null if the file holds an object of another type.
	 * @throws Exception If an error occurs during loading.
	 */
	private static FinalizedMultSpecsBatchDataLean loadMultSpecsBatchData(Path serializedDataPath) throws Exception {
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(serializedDataPath.toFile()))) {
			// The filter must be set before the first readObject for every class in the stream to
			// pass through it.
			ois.setObjectInputFilter(BATCH_DATA_FILTER);
			Object loadedObject = ois.readObject();
			if (loadedObject instanceof FinalizedMultSpecsBatchDataLean) {
				return (FinalizedMultSpecsBatchDataLean) loadedObject;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Verifies the correctness of the multi-spec batch data.
	 *
	 * @param multSpecsBatchData The data to be verified.
	 */
	private static void verifyCorrectnessMultiSpecRun(FinalizedMultSpecsBatchDataLean multSpecsBatchData) {
		Map<String, FinalizedBatchDataLean> data = multSpecsBatchData.getBatchDataMap();

	
		// A failing batch is recorded and the loop moves on to the next one.
		for (String name : data.keySet()) {
			try {
				verifyCorrectnessBatch(data.get(name), name);
			} catch (Exception e) {
				String errorMessage = "FAILED AT BATCH: " + name + " - " + e.getMessage();
				System.out.println(errorMessage);
				errorList.add(errorMessage);
			}
		}
	}
	
	/**
	 * Verifies the correctness of the batch data.
	 *
	 * @param batchData The data to be verified.
	 */
	private static void verifyCorrectnessBatch(FinalizedBatchDataLean batchData, String batchName) {
		// 1.0 assemble a list for each config
		Map<RunConfig, List<FinalizedRunData>> aggRuns = batchData.groupedRunsByConfig;
		// Timed-out runs are dropped, and configs left with no runs disappear from the map.
		aggRuns = filterTimeoutRuns(aggRuns);
		
		System.out.println("Spec: " + batchData.getName());
		System.out.println("Verify for (spec, config)");
	
		for (RunConfig config : aggRuns.keySet()) {
			List<FinalizedRunData> runs = aggRuns.get(config);
	
			// A config with a single run has nothing to compare here, but it still supplies its
			// run to the spec-wide phase below.
			if (runs.size() > 1) {
				System.out.println("CHECKING: " + runs.size() + " runs for config " + config.toString());
				try {
					// 1.2 for each list, assert all the runs have the same game model
					resetEnv();
					VerifyGameModel.verifyGameModel(runs, batchName, config);
	
					// 1.3 for each list, assert the runs have the same result
					resetEnv();
					VerifyResult.verifyResult(runs, batchName, config);
				} catch (Exception e) {
					String errorMessage = "Error in batch '" + batchName + "', config '" + config.toString() + "': " + e.getMessage();
					System.out.println(errorMessage);
					errorList.add(errorMessage);
				}
			}
		}

		resetEnv();
		System.out.println("Verify for (spec)");

		// 2.0 assemble another list with the first of each relevant config
		List<FinalizedRunData> firstElements = new ArrayList<>();
		// One representative per config. The spec-wide phase requires all configs of a spec to
		// agree on game model and result. A null config is printed as "N/A".
		for (List<FinalizedRunData> runs : aggRuns.values()) {
			if (!runs.isEmpty()) {
				firstElements.add(runs.get(0));
			}
		}
	
		try {
			// 2.1 assert this list has the same game model
			VerifyGameModel.verifyGameModel(firstElements, batchName, null);
	
			// 2.2 assert the runs have the same result
			resetEnv();
			VerifyResult.verifyResult(firstElements, batchName, null);
	
			resetEnv();
		} catch (Exception e) {
			String errorMessage = "Error in batch '" + batchName + "' during spec-wide verification: " + e.getMessage();
			System.out.println(errorMessage);
			errorList.add(errorMessage);
		}
	
		// Post-increment, so the first batch prints 0.
		System.out.println("FINISHED BATCH: " + batchCounter++);
	}
	
	/**
	 * Filters out runs that are of type FinalizedRunDataTimeOut.
	 *
	 * @param aggRuns The map of RunConfig to list of FinalizedRunData.
	 * @return A filtered map excluding timed-out runs.
	 */
	private static Map<RunConfig, List<FinalizedRunData>> filterTimeoutRuns(Map<RunConfig, List<FinalizedRunData>> aggRuns) {
		Map<RunConfig, List<FinalizedRunData>> filteredRuns = new HashMap<>();
		for (Map.Entry<RunConfig, List<FinalizedRunData>> entry : aggRuns.entrySet()) {
			List<FinalizedRunData> filteredList = new ArrayList<>();
			for (FinalizedRunData run : entry.getValue()) {
				if (!(run instanceof FinalizedRunDataTimeOut)) {
					filteredList.add(run);
				}
			}
			if (!filteredList.isEmpty()) {
				filteredRuns.put(entry.getKey(), filteredList);
			}
		}
		return filteredRuns;
	}

	/**
	 * Compares the BDDs loaded into the current factory rather than the strings. Both are freed
	 * before returning.
	 */
	public static boolean areEq(String bdd1, String bdd2) {
		BDD bddObj1 = loadBDD(fac, bdd1);
		BDD bddObj2 = loadBDD(fac, bdd2);

		boolean result =  bddObj1.equals(bddObj2);

		bddObj1.free();
		bddObj2.free();

		return result;
	}
	
	/**
	 * Expects the Arrays.toString form: "[1, -2, 3]" gives {1, -2, 3}. A value outside -128..127
	 * throws NumberFormatException, which is printed with the input and rethrown.
	 */
	public static byte[] parseBinaryString(String binaryString) {
		if (binaryString == null) {
			throw new RuntimeException("NULL can't be parsed");
		}
	
		// "null" is the text Arrays.toString produces for a null array.
		if (binaryString.equals("null")) {
			throw new RuntimeException("NULL can't be parsed");
		}
	
		try {
			// Remove the square brackets and split on commas with any following whitespace
			String[] byteStrings = binaryString.replace("[", "").replace("]", "").split(",\\s*");
	
			// Convert the string array to a byte array
			byte[] binary = new byte[byteStrings.length];
			for (int i = 0; i < byteStrings.length; i++) {
				binary[i] = Byte.parseByte(byteStrings[i]);
			}
			return binary;
		} catch (Exception e) {
			System.out.println("FAILED AT PARSING BYTE[]:");
			System.out.println(binaryString);
			throw e;
		}
		
	}
	
	public static BDD loadBDD(final BDDFactory factory, final String binaryString) {
		if (binaryString == null) {
			throw new RuntimeException("BDD can't be null");
		}

		if (binaryString.equals("null")) {
			throw new RuntimeException("BDD serialized as string of null");
		}

		byte[] binary = parseBinaryString(binaryString);
		return factory.loadBDD(binary);
	}
	  
	/**
	 * Null inputs are rejected by parseBinaryString, with its generic message.
	 */
	public static BDD[] loadBDDArray(final BDDFactory factory, final String binaryString) {
		byte[] binary = parseBinaryString(binaryString);
		return factory.loadBDDArray(binary);
	}

  /**
   * Order matters: the env is reset and the CUDD package selected before the factory is fetched.
   * Reordering is then enabled on the factory just stored in fac.
   */
  public static void resetEnv() {
    Env.resetEnv();
    BDDPackage.setCurrPackage(BDDPackage.CUDD, BDDPackage.BBDPackageVersion.CUDD_3_0);
    fac = Env.getFactory();
    
    Env.enableReorder();
    fac.autoReorder(BDDFactory.REORDER_GROUP_SIFT);
  }
	
}
