/*
 * Builds a game model from the given input when constructed, then on work() decides whether a spec
 * counts as filtered. The spec file is copied only when model generation recorded at least one
 * trigger, and both outcomes return an empty data map.
 */
package tau.smlab.syntech.royrun.work;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;

public class FilterWork extends Work {
    private String specPath;
    private FinalizedRunData.ActionType act;
    private String fileName;

    public FilterWork(FinalizedRunData.ActionType act, GameInput gi,
                      RunConfig config, String patternPath, String specPath, GameModelGenerator generator, String fileName) {
        var out = generator.run(gi, Env.getFactory(), config, true);
        model = out.getKey();
        tracker = out.getRight();
        this.act = act;
        this.specPath = specPath;
        this.fileName = fileName;
    }

    @Override
    public Pair<String, Map<FinalizedRunData.DataType, String>> work() {
        var originalSpec = SyntheticWork.readFileContent(Paths.get(specPath));
        switch (act) {
            case FILTER:
                // With no recorded triggers the spec is not saved, and the status is "Did not
                // generate" instead of "FILTERED".
                if (tracker.tracker.triggers.size() == 0) {
                    return Pair.of("Did not generate", new HashMap<>());
                }
                // The spec is written unchanged, exactly as read from specPath, to the working
                // directory under fileName with the FILTERED tag.
                SyntheticWork.saveSpec(originalSpec, ".", fileName, "FILTERED");
                return Pair.of("FILTERED", new HashMap<>());
            // Only FILTER is handled; every other action type throws here.
            default:
                throw new RuntimeException("Invalid ActionType: " + act);
        }
    }

}
