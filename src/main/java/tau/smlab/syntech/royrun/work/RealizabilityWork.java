/*
 * Generates a game model in the constructor, then solves it in work() as one of three game kinds
 * chosen by flags. The separated GR1 check runs when kind is set; otherwise a Rabin game runs if
 * USE_RABIN is configured; otherwise plain GR1 runs. Each path records the factory's Z BDD into a
 * result map through addToMap and returns a realizability label with that map. Helper methods
 * split model fields by a "$" name prefix.
 */
package tau.smlab.syntech.royrun.work;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.javabdd.BDD;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.games.gr1.GR1Game;
import tau.smlab.syntech.games.gr1.GR1GameImplC;
import tau.smlab.syntech.games.gr1.GR1SeparatedGameImplC;
import tau.smlab.syntech.games.rabin.RabinGameImplC;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;
import tau.smlab.syntech.royrun.run.SpecRun;

public class RealizabilityWork extends Work {
    /**
     * Read from the USE_RABIN hyperparameter, and consulted only when kind_check is false.
     */
    private final boolean rabin;
    private final SpecRun.OrderHelper orderHelper;
    /**
     * When true, takes precedence over rabin and selects the separated GR1 game.
     */
    private final boolean kind_check;

    public RealizabilityWork(GameInput gi, RunConfig config,
                             SpecRun.TimeHelper timeHelper, SpecRun.OrderHelper orderHelper, GameModelGenerator generator, boolean kind) {
        boolean parallel = (boolean) config.getAssignment(HyperparamAssignments.ConfigHyperparam.PARALLEL);

        // The timing and ordering helpers are passed into generation, and orderHelper is kept
        // because work() later needs the variable order it holds.
        var out = generator.run(gi, Env.getFactory(), config, timeHelper, orderHelper, true);
        tracker = out.getRight();
        model = out.getLeft();
        kind_check = kind;
        rabin = (boolean) config.getAssignment(HyperparamAssignments.ConfigHyperparam.USE_RABIN);
        this.orderHelper = orderHelper;

    }

    @Override
    public Pair<String, Map<FinalizedRunData.DataType, String>> work() {
        Map<FinalizedRunData.DataType, String> outMap = new HashMap<>();

        // Switches the BDD variable order to the one stored under POST_SECOND_STEP before any game
        // is built, so solving runs under that order.
        Env.getFactory().setVarOrder(orderHelper.orders.get(FinalizedRunData.OrderTypes.POST_SECOND_STEP).getKey());

        System.out.println("Current OrderNum:" + Env.getFactory().getNodeNum());

        if (kind_check) {
            GR1SeparatedGameImplC game = new GR1SeparatedGameImplC(model);
            boolean out = game.checkRealizability();
            // Z is read from the factory after solving and before game.free(), while the game is
            // still allocated.
            addToMap(outMap, Env.getFactory().getZ());
            game.free();
            return out ? Pair.of("SYS_REAL_KIND", outMap) : Pair.of("SYS_UNREAL_KIND" , outMap);
        }
        if (rabin) {
            RabinGameImplC game = getRabinGameInstanceInC(model);
            boolean out = game.checkRealizability();
            addToMap(outMap, Env.getFactory().getZ());
            game.getMem().getWin();
            game.free();
            return out ? Pair.of("SYS_UNREAL", outMap): Pair.of("SYS_REAL" , outMap) ;
        }
        // Default path, taken when neither kind_check nor rabin is set.
        GR1GameImplC game = (GR1GameImplC) getGR1GameInstanceInC(model);
        boolean out = game.checkRealizability();
        addToMap(outMap, Env.getFactory().getZ());
        game.free();
        game.getMem().getWin().free();
        return out? Pair.of("SYS_REAL" , outMap) : Pair.of("SYS_UNREAL", outMap) ;
    }

    /**
     * Creates a Rabin game for the given model.
     *
     * @param model
     * @return the Rabin game object
     */
    private static RabinGameImplC getRabinGameInstanceInC(GameModel model) {
        return new RabinGameImplC(model);
    }

    private GR1Game getGR1GameInstanceInC(GameModel model) {
        return new GR1GameImplC(model);
    }


    /**
     * Names of sys fields and then env fields from getNonAuxFields whose name does not begin with
     * "$". getAuxDoms returns the complement among the same fields.
     */
    private List<String> getNonAuxDoms() {
        return Stream.concat(model.getSys().getNonAuxFields().stream().filter(a -> !a.toString().startsWith("$")), model.getEnv().getNonAuxFields().stream().filter(a -> !a.toString().startsWith("$"))).map(x -> x.toString()).toList();

    }

    private List<String> getAuxDoms() {
        return Stream.concat(model.getSys().getNonAuxFields().stream().filter(a -> a.toString().startsWith("$")), model.getEnv().getNonAuxFields().stream().filter(a -> a.toString().startsWith("$"))).map(x -> x.toString()).toList();
    }

    /**
     * Collects the BDD variable indices of each "$"-prefixed field's domain, sys first and then
     * env, flattened and sorted ascending. For example, domains with vars [4,5] and [1] give
     * [1,4,5].
     */
    private int[] getAux() {
        List<int[]> Aux =  Stream.concat(model.getSys().getNonAuxFields().stream().filter(a -> a.toString().startsWith("$")), model.getEnv().getNonAuxFields().stream().filter(a -> a.toString().startsWith("$"))).map(x -> x.getDomain().vars()).collect(Collectors.toList());

        int[] flattened = Aux.stream()
                .flatMapToInt(Arrays::stream)
                .toArray();
        Arrays.sort(flattened);
        return flattened;
    }

    /**
     * Same as getAux, but for fields without the "$" prefix.
     */
    private int[] getNonAux() {
        List<int[]> nonAux =  Stream.concat(model.getSys().getNonAuxFields().stream().filter(a -> !a.toString().startsWith("$")), model.getEnv().getNonAuxFields().stream().filter(a -> !a.toString().startsWith("$"))).map(x -> x.getDomain().vars()).collect(Collectors.toList());
        int[] flattened = nonAux.stream()
                .flatMapToInt(Arrays::stream)
                .toArray();
        Arrays.sort(flattened);
        return flattened;
    }

    /**
     * Records three facts about bdd: its node dump, its satisfying-assignment count, and that
     * count after every $PATTERN or $TRIGGER field is fixed to its initial value. A null bdd
     * aborts the run.
     */
    void addToMap( Map<FinalizedRunData.DataType, String> outMap, BDD bdd) {
        if (bdd == null) {
            throw new RuntimeException("NULL Z");
        }
        outMap.put(FinalizedRunData.DataType.Z_BINARY, Arrays.toString(Env.getFactory().dumpBDD(bdd)));

        outMap.put(FinalizedRunData.DataType.Z_SAT_COUNT, GHelpers.toBigNumStr(bdd.satCount()));

        System.out.println("SATCOUNT:" + GHelpers.toBigNumStr(bdd.satCount()));
        // Uses getAllFields rather than getNonAuxFields, so auxiliary fields are included; only
        // names starting with $PATTERN or $TRIGGER are kept.
        List<ModuleBDDField> auxFields = Stream.concat(model.getSys().getAllFields().stream(), model.getEnv().getAllFields().stream()).filter(x -> x.getName().startsWith("$PATTERN") || x.getName().startsWith("$TRIGGER")).toList();

        List<String> auxFieldsString = auxFields.stream().map(x -> x.getName()).toList();

        // Starts from TRUE, so an empty field list leaves Z unrestricted and the S0 count equals
        // the full count.
        BDD limitedZ = Env.TRUE();

        // restrict every pattern/trigger variable to its first (initial) value
        for (String var : auxFieldsString) {
            List<String> vals = Env.getValueNames(var);

            // Value names are sorted lexicographically and the first is taken as the initial
            // value; if S0 exists it must sort first, or the run aborts. For values [S1, S0, S2]
            // the sort picks S0; for [A, S0] it picks A and throws.
            Collections.sort(vals);
            if (vals.contains("S0") && !vals.get(0).equals("S0")) {
                throw new RuntimeException();
            }
            BDD S0val = Env.getBDDValue(var, vals.get(0));
            // andWith frees its argument, so the previous conjunction is consumed and limitedZ
            // holds only the new result.
            limitedZ = S0val.andWith(limitedZ);
        }
        // andWith stores the conjunction into bdd itself and consumes the old limitedZ. The
        // unrestricted counts therefore have to be taken above, before this step.
        limitedZ = bdd.andWith(limitedZ);
        outMap.put(FinalizedRunData.DataType.Z_SAT_COUNT_START_S0, GHelpers.toBigNumStr(limitedZ.satCount()));
        limitedZ.free();
    }
}
