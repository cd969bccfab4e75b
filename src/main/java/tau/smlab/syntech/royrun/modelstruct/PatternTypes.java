/*
 * Loads the pattern reduction info from a JSON file at construction and maps each pattern type to
 * 0 when its set is empty, otherwise to 1.
 */
package tau.smlab.syntech.royrun.modelstruct;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

class PatternTypes extends HashMap<String, Integer> {
	PatternTypes() {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			// The relative path is resolved against the process working directory, so the file
			// must exist there.
			Map<String, TreeSet<String>> reductionInfo =
					objectMapper.readValue(
							new File("pattern_reduce/reduction_info.json"),
							new PatternReductionInfoType(this));
			for (Map.Entry<String, TreeSet<String>> entry : reductionInfo.entrySet()) {
				this.put(entry.getKey(), entry.getValue().isEmpty()? 0:1);
			}
		}
		catch (IOException e) {
			// The failure is printed and rethrown unchecked, so no partially filled map is ever
			// returned.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
