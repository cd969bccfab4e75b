package tau.smlab.syntech.royrun.verify;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.sf.javabdd.BDD;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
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
					System.exit(0);
				}
			}
		}
	
		private static void areEqGameModel(FinalizedRunData data1, FinalizedRunData data2) {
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
	
			for (BDD bdd : array1) {
				bdd.free();
			}
	
			for (BDD bdd : array2) {
				bdd.free();
			}
	
			return result;
	
		}
	
	}
