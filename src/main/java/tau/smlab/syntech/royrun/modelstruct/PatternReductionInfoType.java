/*
 * Jackson type token for reading a map from string keys to sorted string sets, keeping generic
 * types that erasure would drop.
 */
package tau.smlab.syntech.royrun.modelstruct;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.TreeSet;

class PatternReductionInfoType
extends TypeReference<Map<String, TreeSet<String>>> {
	final PatternTypes outer;
	
	PatternReductionInfoType(PatternTypes outer) {
		this.outer = outer;
	}
}
