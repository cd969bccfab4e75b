package tau.smlab.syntech.royrun.createmodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.javabdd.BDDFactory;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;
import tau.smlab.syntech.royrun.run.SpecRun;

/**
 * Class used for abstracting away whether the GameModelCreation will be run with parallelization or not
 * The GameModelCreator doesn't need to worry about being with or without parallelization
 * The latter takes in additional parameters, even if they are not needed
 */
public class GameModelGenerator {
    /**
     * Chooses CreateGameModelOriginal when true, otherwise CreateGameModel, in every non-parallel
     * build.
     */
    private final boolean original;
    private final boolean parallel;
    /**
     * Filled only by non-original builds, which copy their manager's data into it.
     */
    private Map<FinalizedRunData.DataType, String> ass;

    public GameModelGenerator(boolean original, boolean runParallel) {
        this.original = original;
        this.parallel = runParallel;
        this.ass = new HashMap<>();
    }
    // generation without timers
    public Pair<GameModel, ModelInfo> run(GameInput gi, BDDFactory factory, RunConfig runConfig, boolean verbose) {
        // creates useless timers and time helper objects
        SpecRun.TimeHelper timeHelper = new SpecRun.TimeHelper(System.currentTimeMillis(), new HashMap<>());
        SpecRun.OrderHelper orderHelper = new SpecRun.OrderHelper(new HashMap<>(), factory, false);
        return run(gi, factory, runConfig, timeHelper, orderHelper, verbose);
    }
    // generation with the given timers and helper classes
    public Pair<GameModel, ModelInfo> run(GameInput gi, BDDFactory factory, RunConfig runConfig, SpecRun.TimeHelper timeHelper, SpecRun.OrderHelper orderHelper,  boolean verbose) {
        // Fixed at construction, so every call to this instance takes the same path.
        if(this.parallel) {
            return runParallel(gi, factory, runConfig, timeHelper, orderHelper, verbose);
        } else {
            return runNoParallel(gi, factory, runConfig, timeHelper,orderHelper, verbose);
        }

    }

    private Pair<GameModel, ModelInfo> runParallel(GameInput gi, BDDFactory factory, RunConfig config, SpecRun.TimeHelper timeHelper,SpecRun.OrderHelper orderHelper, boolean verbose) {
        boolean parallelOption = (boolean) config.getAssignment(HyperparamAssignments.ConfigHyperparam.PARALLEL);
        long section1=0, section2=0;
        // first step is to copy the config
        RunConfig copy = config.copy();
        // we set the copy configuration to be without incremental addition and static ordering so that it can potentially get a better ordering
        copy.set(HyperparamAssignments.ConfigHyperparam.STATIC_ORDER, FinalizedRunData.StaticOrderingMethod.NO_STATIC_ORDERING);
        // Only the copy changes, so config, which runNoParallel uses below, keeps its own static
        // order and incremental setting.
        copy.set(HyperparamAssignments.ConfigHyperparam.INCREMENTAL_ADDITION, FinalizedRunData.IncrementalAdditionOption.NO_INCREMENTAL);

        //Starting a child process which creates the game model with that configuration
        ParallelCreateGameModel parGM = new ParallelCreateGameModel(copy,gi);
        section1 = System.currentTimeMillis();
        // This only starts the child process and returns, so section1 measures start-up and the
        // child builds while the local model is built below.
        parGM.run();
        section1 = System.currentTimeMillis() - section1;

        // run the orignal version of GM creation, without parallel
        Pair<GameModel, ModelInfo> res = runNoParallel(gi, factory, config, timeHelper,orderHelper, verbose);
        GameModel model = res.getLeft();
        ModelInfo manager = res.getRight();

        // now we wait to get data from the parallel/child process
        // we get order output and node number
        section2 = System.currentTimeMillis();
        // Blocks until the child exits; the time spent here is added to section1 as overhead.
        parGM.waitEnd();
        System.out.println(Arrays.toString(parGM.orderOutput));

        // if no order was received or the orders are of different lengths, we assume the parallel creator failed
        if(parGM.orderOutput==null || parGM.orderOutput.length != factory.getVarOrder().length) {
            System.out.println(parGM.out);
            throw new RuntimeException("BAD PARALLEL");
        }
        // we swap to the parallel order unless its node count is above the original's node count divided by 0.95
        if ((parGM.nodenum * 0.95) < factory.getNodeNum()) {
            // save the output and swap out factory and tracker's order to that of the parallel
            long overhead = section1 + System.currentTimeMillis() - section2;
            // With 1000 nodes locally, a child count of 1050 gives 997.5 and swaps, while 1060
            // gives 1007 and keeps the current order.
            System.out.println("OVERHEAD_TIME:" + overhead + "; SWAPPED TO WITHOUT, diff: " + Integer.toString(factory.getNodeNum()-(parGM.nodenum)));
            // Reorders the factory that already holds the locally built model, so the printed node
            // count reflects the child's order.
            factory.setVarOrder(parGM.orderOutput);
            timeHelper.addTime(FinalizedRunData.RuntimeStatType.PARALLEL_OVERHEAD,overhead);
            System.out.println("ACTUAL NEW VARNUM:" + factory.getNodeNum());
            manager.ass.put(FinalizedRunData.DataType.SWAPPED_TO_ORIGINAL ,"true");
        }
        else {
            // here we keep current original order
            System.out.println("OVERHEAD_TIME:0; DID NOT SWAP TO WITHOUT");
            manager.ass.put(FinalizedRunData.DataType.SWAPPED_TO_ORIGINAL,"false");

        }
        // restart time capturing after the parallel overhead
        timeHelper.captureTimeUpdateCurrent();
        timeHelper.addTime(FinalizedRunData.RuntimeStatType.PARALLEL_OVERHEAD,0L);
        return Pair.of(model,manager);
    }

    private Pair<GameModel, ModelInfo> runNoParallel(GameInput gi, BDDFactory factory, RunConfig runConfig, SpecRun.TimeHelper timeHelper,SpecRun.OrderHelper orderHelper, boolean verbose) {
        GameModel model;
        if (original) {
            CreateGameModelOriginal gmCreatorOriginal = new CreateGameModelOriginal(gi, factory, runConfig, timeHelper,orderHelper, verbose);
            model = gmCreatorOriginal.run();
            return Pair.of(model, gmCreatorOriginal.getManager());
        } else {
            CreateGameModel gmCreator = new CreateGameModel(gi, factory, runConfig, timeHelper,orderHelper, verbose, true);
            model = gmCreator.run();
            // The original branch leaves ass untouched.
            ass.putAll(gmCreator.manager.ass);
            return Pair.of(model, gmCreator.getManager());
        }
    }
}
