/*
 * Checks that all runs in a batch for the same spec agree on each data type in relevantTypes by
 * comparing the exported string for that type across runs. A null or empty batch, and every
 * differing type, is printed and added to VerifyRuns.errorList rather than thrown, so one call
 * reports every mismatch and the caller carries on.
 */
package tau.smlab.syntech.royrun.verify;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;

/**
 * The data that should be equal for all runs with the same spec
 */
public class VerifyData {

	/**
	 * Only these types are compared, so a type missing from this list may differ between runs
	 * without being reported.
	 */
	private static final List<DataType> relevantTypes = Arrays.asList(
		DataType.ActionType,
		DataType.Result, // this also compares prunings performed
		DataType.CONFIG_TXT,
		DataType.TOTAL_VARS,
		DataType.SYS_VARS,
		DataType.ENV_VARS,
		DataType.AUX_VARS,
		DataType.TOTAL_DOMS,
		DataType.SYS_DOMS,
		DataType.ENV_DOMS,
		DataType.AUX_DOMS,
		DataType.INI_SYS_CONSTRAINTS,
		DataType.INI_ENV_CONSTRAINTS,
		DataType.TRANS_SYS_CONSTRAINTS,
		DataType.TRANS_ENV_CONSTRAINTS,
		DataType.JUSTICE_SYS_AMOUNT,
		DataType.JUSTICE_ENV_AMOUNT,
		DataType.INI_SYS_SAT,
		DataType.INI_ENV_SAT,
		DataType.TRANS_SYS_SAT,
		DataType.TRANS_ENV_SAT,
		DataType.JUSTS_SYS_SAT,
		DataType.JUSTS_ENV_SAT,
		DataType.Z_FIXPOINTS,
		DataType.Y_FIXPOINTS,
		DataType.X_FIXPOINTS,
		DataType.Z_BINARY,
		DataType.PATTERN_INSTANCES, // for abs pattern runs only
		DataType.TRIGGER_INSTANCES, // for abs pattern runs only
		DataType.UNIQUE_PATTERNS, // abs runs
		DataType.ARRAYS_INSTANCES, // abs runs
		DataType.IMPORT // abs runs
	);

	public static void verifyData(List<FinalizedRunData> data, String batchName, RunConfig config) {
		if (data == null || data.isEmpty()) {
			String errorMessage = "Data list is null or empty in batch '" + batchName + "', config '" + config.toString() + "'";
			System.out.println(errorMessage);
			VerifyRuns.errorList.add(errorMessage);
			return;
		}
	
		// For each relevant type, collects that type's string from every run in run order; for
		// example, three runs give a list of three strings per type.
		Map<DataType, List<String>> groupedData = relevantTypes.stream()
			.collect(Collectors.toMap(
				Function.identity(),
				dataType -> data.stream()
					.map(run -> run.getDataMap().get(dataType))
					.collect(Collectors.toList())
			));

		for (Map.Entry<DataType, List<String>> entry : groupedData.entrySet()) {
			DataType type = entry.getKey();
			List<String> values = entry.getValue();

			// Each value is compared with the first run's value, so a type with any differing run
			// is reported once, and the message does not say which run differed.
			boolean allEqual = values.stream().allMatch(v -> v.equals(values.get(0)));
			if (!allEqual) {
				String errorMessage = "Data mismatch for DataType '" + type + "' in batch '" + batchName + "', config '" + config.toString() + "'";
				System.out.println(errorMessage);
				VerifyRuns.errorList.add(errorMessage);
			}
		}
	
	}

}
