/*
 * Abstract task that carries a game model and a tracker, and yields a string paired with strings
 * keyed by run data type.
 */
package tau.smlab.syntech.royrun.work;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;

public abstract class Work{
	public GameModel model ;
	public ModelInfo tracker;
		
	/**
	 * Subclasses supply the result; the map holds at most one string per data type.
	 */
	public abstract Pair<String, Map<FinalizedRunData.DataType, String>> work();
	
	

}
