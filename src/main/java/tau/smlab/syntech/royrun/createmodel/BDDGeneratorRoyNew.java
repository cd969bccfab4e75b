package tau.smlab.syntech.royrun.createmodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDD;

import tau.smlab.syntech.bddgenerator.BDDGenerator;
import tau.smlab.syntech.bddgenerator.BDDGenerator.TraceInfo;
import tau.smlab.syntech.bddgenerator.sfa.SFAGeneratorFactory;
import tau.smlab.syntech.bddgenerator.sfa.SFAGeneratorFactory.RegExpSFAGeneratorType;
import tau.smlab.syntech.bddgenerator.sfa.SFAGeneratorFactory.TriggerSFAGeneratorType;
import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.Player;
import tau.smlab.syntech.gameinput.model.TriggerConstraint;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.gamemodel.PlayerModule.TransFuncType;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.roylowlevel.general.TempConstraint;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker.OfPlayer;
import tau.smlab.syntech.sfa.SFA;

/**
 * Builds the game model in three steps so that the variable order can be changed between them:
 * all fields and the trigger automata, then the constraints in a chosen order, then the
 * transition function form. Uses the building blocks of BDDGenerator, so the fields and BDDs are
 * the same as those of BDDGenerator.generateGameModel.
 */
public class BDDGeneratorRoyNew {

	/**
	 * Creates all fields (env, sys, aux, then one automaton field per env and sys trigger) and adds
	 * each trigger's ini, trans and (when needed) justice as TempConstraints to its player in gi.
	 * No constraint is conjoined into the modules yet.
	 */
	public static GameModel generateGameModelFirstPart(GameInput gi, TraceInfo ti, TransFuncType t, boolean groupVars,
			TriggerSFAGeneratorType tt, RegExpSFAGeneratorType rt, Boolean newTrigger, Boolean reducedTrigger) {
		GameModel model = BDDGenerator.createFields(gi);
		// Either flag turns hole reduction on; the Booleans may be null, and Boolean.TRUE.equals
		// counts null as false.
		boolean reduce = Boolean.TRUE.equals(newTrigger) || Boolean.TRUE.equals(reducedTrigger);
		addTriggers(model, model.getEnv(), gi.getEnv(), reduce);
		addTriggers(model, model.getSys(), gi.getSys(), reduce);
		return model;
	}

	private static void addTriggers(GameModel model, PlayerModule module, Player player, boolean reduce) {
		// Without this, a second first part on the same GameInput would add every trigger's ini,
		// trans and justice a second time.
		player.getConstraints().removeIf(c -> c instanceof TempConstraint); // from an earlier build of this input
		for (TriggerConstraint trig : player.getTriggers()) {
			SFA sfa = SFAGeneratorFactory.triggerSFA(trig);
			// findAndRemove runs only when reduce is true, and before the field is made from sfa.
			// The contains check keeps "HOLE" in reduced once, however often the input is built.
			if (reduce && TriggerHoleReduction.findAndRemove(sfa) && !trig.reduced.contains("HOLE")) {
				trig.reduced.add("HOLE");
			}
			ModuleBDDField field = BDDGenerator.newTriggerField(module, trig.getName(), sfa);
			BDD[] bdds = BDDGenerator.triggerBDDs(sfa, field);
			// suffix, kinds and bdds line up by index: 0 is ini, 1 is trans, 2 is justice. A null
			// bdd entry adds no constraint of that kind.
			String[] suffix = { ".ini", ".trans", ".just" };
			Constraint.Kind[] kinds = { Constraint.Kind.INI, Constraint.Kind.SAFETY, Constraint.Kind.JUSTICE };
			for (int i = 0; i < 3; i++) {
				if (bdds[i] != null) {
					// Only the dumped form is stored, so the BDD can be freed at once; the second
					// part reloads it with loadBDD.
					player.addConstraint(new TempConstraint(Env.getFactory().dumpBDD(bdds[i]), kinds[i],
							trig.getName() + suffix[i], trig.getTraceId(), BDDGenerator.readDomains(model, bdds[i], field)));
					bdds[i].free();
				}
			}
		}
	}

	/**
	 * Builds each constraint's BDD (stored in its tracker) and conjoins the initial and safety ones
	 * in the given order; env constraints go to the env module, sys and aux ones to the sys module.
	 * Justices are added per player in file order (env; sys then aux), whatever the given order.
	 */
	public static void generateGameModelSecondPart(GameModel model, GameInput gi, TraceInfo ti, boolean groupVars,
			List<ConstraintTracker> finalOrder, ModelTracker tracker) {
		// Ranges go into the modules before any constraint is conjoined.
		BDDGenerator.addRanges(model);
		Map<Constraint, ConstraintTracker> justices = new HashMap<>();
		for (ConstraintTracker ct : finalOrder) {
			Constraint c = ct.getConstraint();
			if (c instanceof TempConstraint) {
				ct.bdd = Env.getFactory().loadBDD(((TempConstraint) c).bdd);
			} else {
				ct.bdd = BDDGenerator.specToBDD(c.getSpec());
			}
			// Initial and safety constraints are conjoined in finalOrder's order. Justices are
			// only collected here, so their order does not follow finalOrder.
			if (c.isJustice()) {
				justices.put(c, ct);
			} else {
				// Only ENV trackers go to the env module; every other type, aux included, goes to
				// sys.
				BDDGenerator.addToModule(model, ct.type == OfPlayer.ENV, c.getKind(), ct.bdd, BDDGenerator.constraintName(c),
						c.getTraceId());
			}
		}
		// Justices are added in file order: env, then sys, then aux. A justice not in finalOrder
		// is never added, and neither is one whose constraint is in none of these lists.
		for (List<Constraint> cons : List.of(gi.getEnv().getConstraints(), gi.getSys().getConstraints(),
				gi.getAux().getConstraints())) {
			for (Constraint c : cons) {
				ConstraintTracker ct = justices.get(c);
				if (ct != null) {
					BDDGenerator.addToModule(model, ct.type == OfPlayer.ENV, c.getKind(), ct.bdd,
							BDDGenerator.constraintName(c), c.getTraceId());
				}
			}
		}
	}

	/** Sets the transition function form; the relation itself stays the same. */
	public static void generateGameModelThirdPart(GameModel model, TransFuncType t, boolean newDecomposed) {
		BDDGenerator.setTransFunc(model, t);
	}
}
