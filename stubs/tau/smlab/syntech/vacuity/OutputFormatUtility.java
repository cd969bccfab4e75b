// Stand-in for the Spectra tools (host library): small working replacement written from this project's callers.
package tau.smlab.syntech.vacuity;

import java.util.Collection;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Formats trace ids (source lines) for messages. */
public class OutputFormatUtility {

	public static String getline(Integer traceId) {
		return String.valueOf(traceId);
	}

	/** the distinct lines in ascending order, e.g. "3, 7, 12" */
	public static String linesOfSet(Collection<Integer> traceIds) {
		return new TreeSet<>(traceIds).stream().map(OutputFormatUtility::getline).collect(Collectors.joining(", "));
	}
}
