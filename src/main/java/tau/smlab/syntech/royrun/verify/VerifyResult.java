/*
 * Checks that runs in one batch agree on their Z BDD and its satisfying count. Runs are split into
 * three groups: realizability runs with USE_RABIN on, realizability runs with it off (GR1), and
 * KIND_REALIZABILITY runs. Every Z_BINARY must equal the first one in its group, and Z_SAT_COUNT
 * must take a single value within each group. The first failed check throws, and the catch logs
 * one message, so the remaining checks are skipped.
 */
package tau.smlab.syntech.royrun.verify;

import java.util.List;
import java.util.stream.Collectors;

import net.sf.javabdd.BDD;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

public class VerifyResult {

	public static void verifyResult(List<FinalizedRunData> list, String batchName, RunConfig config) {
		try {
			List<FinalizedRunData> rabin = list.stream()
					.filter((FinalizedRunData run) ->{
						// The cast runs before the type test, so every run's config must hold a
						// Boolean for USE_RABIN; if it does not, the exception reaches the catch
						// below.
						return  (boolean) (run.getRunConfig().getAssignment(HyperparamAssignments.ConfigHyperparam.USE_RABIN)) &&
                        		run.getRunConfig().type == FinalizedRunData.ActionType.REALIZABILITY;
					})
                        .collect(Collectors.toList());

					

			List<FinalizedRunData> gr1 = list.stream()
					.filter((FinalizedRunData run) ->{
						return !(boolean) (run.getRunConfig().getAssignment(HyperparamAssignments.ConfigHyperparam.USE_RABIN)) &&
                        		run.getRunConfig().type == FinalizedRunData.ActionType.REALIZABILITY;
					})
                        .collect(Collectors.toList());

			List<FinalizedRunData> kind = list.stream()
					.filter((FinalizedRunData run) -> {
						return run.getRunConfig().type == FinalizedRunData.ActionType.KIND_REALIZABILITY;
					})
                        .collect(Collectors.toList());
			
			if (!checkAllEq(rabin.stream()
				.map((FinalizedRunData run) -> run.getDataMap().get(DataType.Z_BINARY))
				.collect(Collectors.toList()))) {
				
				throw new VerifyException("Rabin Z_BINARY not equal");
			}
			
			if (!checkAllEq(gr1.stream()
				.map((FinalizedRunData run) -> run.getDataMap().get(DataType.Z_BINARY))
				.collect(Collectors.toList()))) {
				
				throw new VerifyException("GR1 Z_BINARY not equal");
			}

			if (!checkAllEq(kind.stream()
				.map((FinalizedRunData run) -> run.getDataMap().get(DataType.Z_BINARY))
				.collect(Collectors.toList()))) {
				
				throw new VerifyException("KIND Z_BINARY not equal");
			}

			// Counts are parsed as doubles before distinct() is applied, so "4" and "4.0" count as
			// one value, and an empty group passes.
			if (gr1.stream().map((FinalizedRunData run) -> {
				return Double.parseDouble(run.getDataMap().get(DataType.Z_SAT_COUNT));
			})
			.mapToDouble(x -> x).distinct().count() > 1) {
				throw new VerifyException("GR1 Z_SAT_COUNT not equal");
			}

			if (rabin.stream().map((FinalizedRunData run) -> {
				return Double.parseDouble(run.getDataMap().get(DataType.Z_SAT_COUNT));
			})
			.mapToDouble(x -> x).distinct().count() > 1) {
				throw new VerifyException("RABIN Z_SAT_COUNT not equal");
			}
			
			if (kind.stream().map((FinalizedRunData run) -> {
				return Double.parseDouble(run.getDataMap().get(DataType.Z_SAT_COUNT));
			})
			.mapToDouble(x -> x).distinct().count() > 1) {
				throw new VerifyException("KIND Z_SAT_COUNT not equal");
			}
			
			// Only the first run of each group is checked, because the earlier checks already
			// required all Z_BINARY values in a group to be equal.
			if (!rabin.isEmpty() && !gr1.isEmpty()) {
				if (!checkComplementary(rabin.get(0).getDataMap().get(DataType.Z_BINARY), gr1.get(0).getDataMap().get(DataType.Z_BINARY))) {
					throw new VerifyException("Rabin and GR1 Z_BINARY are not complementary");
				}
				System.out.println("PASSED COMPLEMENTARY CHECK");
			}
			
		} catch (Exception e) {
			String configInfo = (config != null) ? config.toString() : "N/A"; // Handle null config
			String errorMessage = "Result verification error in batch '" + batchName + "', config '" + configInfo + "': " + e.getMessage();
			System.out.println(errorMessage);
			VerifyRuns.errorList.add(errorMessage);
		}
	}


	private static boolean checkComplementary(String bdd1, String bdd2) {
		// Load the BDDs from the string representations
		BDD bddObj1 = VerifyRuns.loadBDD(VerifyRuns.fac, bdd1);
		BDD bddObj2 = VerifyRuns.loadBDD(VerifyRuns.fac, bdd2);
	
		// Check if their union is a tautology
		BDD orResult = bddObj1.or(bddObj2);
		// For the result to be true, the union must equal the factory's constant true BDD and the
		// intersection must be false, which means each BDD is the negation of the other.
		boolean orIsUniverse = orResult.equals(VerifyRuns.fac.one());
		orResult.free();
	
		// Check if their intersection is unsatisfiable
		BDD andResult = bddObj1.and(bddObj2);
		boolean andIsEmpty = andResult.isZero();
		andResult.free();

		bddObj1.free();
		bddObj2.free();
	
		// Return true if both fundamental conditions are met
		return orIsUniverse && andIsEmpty;
	}

	private static boolean checkAllEq(List<String> ls) {
		// An empty group passes, so a batch with no runs of a kind skips that kind's check.
		if (ls.isEmpty()) {
			return true;
		}

		String first = ls.get(0);
		return ls.stream().allMatch((String bddString) -> VerifyRuns.areEq(first, bddString));
	}

}
