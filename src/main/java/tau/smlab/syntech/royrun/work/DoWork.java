/*
 * Runs one analysis of a game input and returns its result data together with the built game model
 * and model info. doWork first prepares shared global state: it turns on reordering in the Env
 * factory and sets the static memory flags of the GR1 and Rabin game classes. It then builds a
 * GameModelGenerator from the config and lets the action's category choose what runs. The NOTHING
 * category only generates the model, while every other category hands the generator to a Work
 * subclass. Finally, addMoreInfo adds the realizable and unrealizable counts and times held in
 * static fields of the game classes, then zeroes those fields.
 */
package tau.smlab.syntech.royrun.work;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.games.gr1.GR1GameImplC;
import tau.smlab.syntech.games.gr1.GR1SeparatedGameImplC;
import tau.smlab.syntech.games.rabin.RabinGameImplC;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;
import tau.smlab.syntech.royrun.run.SpecRun;

public class DoWork {

    /**
     * All work happens here.
     * The category of the given action type selects which subclass of Work is run.
     *
     * @param act          selects the kind of work to do
     * @param gi           help builds the model and analyzes it
     * @param time         timing statistics helper passed to the model generation
     * @param order        variable order helper passed to the model generation
     * @return a triple of a pair (a string saying what kind of work was done and a map of
     * DataType to its value), the game model and the model info
     */
    public static Triple<Pair<String, Map<FinalizedRunData.DataType, String>>, GameModel, ModelInfo> doWork(FinalizedRunData.ActionType act, GameInput gi,
                                                                                                            RunConfig config,
                                                                                                            String specPath, String actualPatternPath, SpecRun.TimeHelper time,
                                                                                                            SpecRun.OrderHelper order, String fileName) {
        // Reordering is switched on for the shared factory before this run builds any BDDs.
        Env.getFactory().enableReorder();
        // The MEMORYLESS assignment is cast straight to boolean, so a value that is not a Boolean
        // fails here with a ClassCastException.
        boolean dontSave = (boolean) config.getAssignment(HyperparamAssignments.ConfigHyperparam.MEMORYLESS);

        // These flags are static, so they hold for every game solved in the process until the next
        // doWork call sets them again.
        GR1GameImplC.DONT_SAVE = dontSave; //realizability
        RabinGameImplC.DONT_SAVE_MEMORY = dontSave;

        // The ORIGINAL and PARALLEL hyperparameters are read as booleans in the same way and
        // passed to the generator.
        GameModelGenerator generator = new GameModelGenerator((boolean) config.getAssignment(HyperparamAssignments.ConfigHyperparam.ORIGINAL),
                (boolean) config.getAssignment(HyperparamAssignments.ConfigHyperparam.PARALLEL));

        /*
          tracker is the object containing infromation about the model, and model is the object contains the information about the gamemodel
         */
        GameModel model;
        Pair<String, Map<FinalizedRunData.DataType, String>> out;
        ModelInfo tracker;
        // Every case assigns out, tracker and model, and the default throws, so all three are
        // definitely set after the switch.
        switch (act.getCategory()) {
            case NOTHING:
                // Only the model is generated here, and the result map starts empty, so
                // addMoreInfo supplies its only entries.
                Pair<GameModel, ModelInfo> temp = generator.run(gi, Env.getFactory(), config, time, order, true);
                tracker = temp.getRight();
                model = temp.getLeft();
                out = Pair.of("NOTHING", new HashMap<>());
                break;
            case REALIZABILITY:
                // REALIZABILITY and KIND_REALIZABILITY both use RealizabilityWork and differ only
                // in this last flag, false here and true below.
                Work work = new RealizabilityWork(gi, config, time, order, generator, false);
                out = work.work();
                tracker = work.tracker;
                model = work.model;
                break;
            case WELL_SEPARATION:
                work = new WellSeparationWork(gi, config, time, order, act, generator);
                out = work.work();
                tracker = work.tracker;
                model = work.model;
                break;
            case CORES:
                work = new CoresWork(gi, config, time, order, act, generator);
                out = work.work();
                tracker = work.tracker;
                model = work.model;
                break;
            case VACUITY:
                work = new VacuityWork(gi, config, time, order, act, generator);
                out = work.work();
                tracker = work.tracker;
                model = work.model;
                break;
            case SYNTHETIC:
                // SYNTHETIC and FILTER take the action, both paths and the file name instead of
                // the time and order helpers.
                work = new SyntheticWork(act, gi, config, actualPatternPath, specPath, generator, fileName);
                out = work.work();
                tracker = work.tracker;
                model = work.model;
                break;
            case FILTER:
                work = new FilterWork(act, gi, config, actualPatternPath, specPath, generator, fileName);
                out = work.work();
                tracker = work.tracker;
                model = work.model;
                break;
            case KIND_REALIZABILITY:
                work = new RealizabilityWork(gi, config, time, order, generator, true);
                out = work.work();
                tracker = work.tracker;
                model = work.model;
                break;
            default:
                throw new RuntimeException();
        }

        // The map is filled in place, so every Work result must return a map that accepts put.
        addMoreInfo(out.getRight());


        return Triple.of(out, model, tracker);
    }

    /**
     * Sums the static Rabin and GR1 counters into the map as strings; for example, 2 Rabin and 3
     * GR1 realizable cases give REAL_CASES "5". The GR1Separated counters are zeroed but never
     * added.
     */
    public static void addMoreInfo(Map<FinalizedRunData.DataType, String> assignments) {
        try {
            assignments.put(FinalizedRunData.DataType.REAL_CASES, String.valueOf(RabinGameImplC.numberOfReals + GR1GameImplC.numberOfReals));
            assignments.put(FinalizedRunData.DataType.UNREAL_CASES, String.valueOf(RabinGameImplC.numberOfUnreals + GR1GameImplC.numberOfUnreals));

            assignments.put(FinalizedRunData.DataType.REAL_TIME, String.valueOf(GR1GameImplC.totalRealTime + RabinGameImplC.totalRealTime));
            assignments.put(FinalizedRunData.DataType.UNREAL_TIME, String.valueOf(GR1GameImplC.totalUnrealTime + RabinGameImplC.totalUnrealTime));

            // Zeroing after the read means the next call reports only what was counted since this
            // one.
            RabinGameImplC.numberOfReals = 0;
            RabinGameImplC.numberOfUnreals = 0;
            GR1GameImplC.numberOfReals = 0;
            GR1GameImplC.numberOfUnreals = 0;
            GR1SeparatedGameImplC.numberOfReals= 0;
            GR1SeparatedGameImplC.numberOfUnreals = 0;

            GR1GameImplC.totalRealTime = 0;
            GR1GameImplC.totalUnrealTime = 0;
            RabinGameImplC.totalRealTime = 0;
            RabinGameImplC.totalUnrealTime = 0;
            GR1SeparatedGameImplC.totalRealTime= 0;
            GR1SeparatedGameImplC.totalUnrealTime = 0;
        } catch (Exception e) {
            // Any failure, for example a map that rejects put, is rethrown unchecked with the
            // cause kept.
            throw new RuntimeException(e);
        }
    }


}
