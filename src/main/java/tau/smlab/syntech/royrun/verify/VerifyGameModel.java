/*
 * Compares each run's exported game model with the first run's. Initial and transition BDD
 * binaries must match by VerifyRuns.areEq, while justice lists need only hold the same BDDs in any
 * order. A VerifyException for one pair is logged to VerifyRuns.errorList and the loop moves on to
 * the next run, but any other exception is printed and rethrown, which stops the batch.
 */
package tau.smlab.syntech.royrun.verify;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDD;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

public class VerifyGameModel {
		public static void verifyGameModel(List<FinalizedRunData> list, String batchName, RunConfig config) {
			for (int i = 1; i < list.size(); i++) {
				VerifyRuns.resetEnv();
				try {
					VerifyGameModel.areEqGameModel(list.get(0), list.get(i));
				} catch (VerifyException e) {
					String configInfo = (config != null) ? config.toString() : "N/A"; // Handle null config
					String errorMessage = "Game model mismatch in batch '" + batchName + "', config '" + configInfo + "': " + e.getMessage();
					System.out.println(errorMessage);
					VerifyRuns.errorList.add(errorMessage);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
	
		private static void areEqGameModel(FinalizedRunData data1, FinalizedRunData data2) {
			Map<DataType, String> map1 = data1.getDataMap();
			Map<DataType, String> map2 = data2.getDataMap();
			// If either run has an empty INI_ENV_BINARY, the pair is skipped, so such pairs pass
			// without any comparison.
			if (map1.get(DataType.INI_ENV_BINARY).isEmpty() || map2.get(DataType.INI_ENV_BINARY).isEmpty()) {
				return; // only realizability runs export their model binaries
			}
			for (DataType type : List.of(DataType.INI_ENV_BINARY, DataType.INI_SYS_BINARY, DataType.TRANS_ENV_BINARY,
					DataType.TRANS_SYS_BINARY)) {
				if (!VerifyRuns.areEq(map1.get(type), map2.get(type))) {
					throw new VerifyException(type + " not equal");
				}
			}
			// Justice lists are compared as multisets: [a, b] and [b, a] pass, while [a, a] and
			// [a, b] fail.
			for (DataType type : List.of(DataType.JUSTS_ENV_BINARY, DataType.JUSTS_SYS_BINARY)) {
				if (!arePermutations(map1.get(type), map2.get(type))) {
					throw new VerifyException(type + " not a permutation of each other");
				}
			}
		}
	
		private static boolean arePermutations(String bddLs1, String bddLs2) {
			BDD[] array1 = VerifyRuns.loadBDDArray(VerifyRuns.fac, bddLs1);
			BDD[] array2  = VerifyRuns.loadBDDArray(VerifyRuns.fac, bddLs2);
	
			// Check if both arrays have the same length
			if (array1.length != array2.length) {
				return false;
			}
	
			// Convert arrays to lists for sorting and comparison
			List<BDD> list1 = Arrays.asList(array1);
			List<BDD> list2 = Arrays.asList(array2);
	
			// Sort both lists based on their hash codes
			list1.sort(Comparator.comparingInt(BDD::hashCode));
			list2.sort(Comparator.comparingInt(BDD::hashCode));
	
			// Compare the sorted lists
			boolean result =  list1.equals(list2);
	
			// Arrays.asList is backed by the arrays, so freeing the array elements releases each
			// loaded BDD once, after the result has been saved.
			for (BDD bdd : array1) {
				bdd.free();
			}
	
			for (BDD bdd : array2) {
				bdd.free();
			}
	
			return result;
	
		}
	
	}
