/*
 * Checks whether the environment assumptions of a spec are well separated, either with the system
 * guarantees or without them, and can compute a core of the behaviors behind a failure. When the
 * reduced option is TRUE, the constructor first strips the system justice constraints or all
 * system constraints from the input, depending on the action type. It rejects PARTIAL and then
 * generates the model. work() dispatches on the stored action: a plain check maps an empty
 * diagnosis to WEAK or STRONG, and a core action goes through getCores, which diagnoses first and
 * then computes a core for the positions found. Checked exceptions are wrapped in
 * RuntimeException.
 */
package tau.smlab.syntech.royrun.work;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.games.gr1.wellseparation.WellSeparationChecker;
import tau.smlab.syntech.games.gr1.wellseparation.WellSeparationChecker.Positions;
import tau.smlab.syntech.games.gr1.wellseparation.WellSeparationChecker.Systems;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ReducedOption;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments.ConfigHyperparam;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.run.SpecRun.OrderHelper;
import tau.smlab.syntech.royrun.run.SpecRun.TimeHelper;

public class WellSeparationWork extends Work {

	private final ActionType actionType;

	public WellSeparationWork(GameInput gi, RunConfig config, TimeHelper timeHelper, OrderHelper orderHelper,
			ActionType type, GameModelGenerator generator) {

		var reduced = config.getAssignment(ConfigHyperparam.REDUCED_ALGORITHM);
		this.actionType = type;

		// Every WITH_GAR action drops only the system justice constraints, and every NO_GAR action
		// clears all system constraints.
		if (reduced == ReducedOption.TRUE) {
			if (type == ActionType.WELL_SEPARATED_WITH_GAR) { // remove the system justice constraints
				gi.getSys().getConstraints().removeIf(x -> x.getKind() == Constraint.Kind.JUSTICE);
			}
			if (type == ActionType.WELL_SEPARATED_NO_GAR_CORE) {
				gi.getSys().getConstraints().clear();
			}
			if (type == ActionType.WELL_SEPARATED_WITH_GAR_CORE) { // remove the system justice constraints
				gi.getSys().getConstraints().removeIf(x -> x.getKind() == Constraint.Kind.JUSTICE);
			}

			if (type == ActionType.WELL_SEPARATED_NO_GAR) {
				gi.getSys().getConstraints().clear();
			}

			if (type == ActionType.WELL_SEPARATED_NO_GAR_STRATEGY) {
				gi.getSys().getConstraints().clear();
			}

			if (type == ActionType.WELL_SEPARATED_WITH_GAR_STRATEGY) { // remove the system justice constraints
				gi.getSys().getConstraints().removeIf(x -> x.getKind() == Constraint.Kind.JUSTICE);
			}

		}
		// PARTIAL is rejected for every action type, not only for the reduced ones.
		if (reduced == ReducedOption.PARTIAL) {
			throw new RuntimeException("unsupported");
		}

		var res = generator.run(gi, Env.getFactory(), config, timeHelper, orderHelper,true);
		this.model = res.getLeft();
		this.tracker = res.getRight();
	}

	@Override
	public Pair<String, Map<DataType, String>> work() {
		var outMap = new HashMap<DataType, String>();
		try {
			switch (actionType) {
			case WELL_SEPARATED_WITH_GAR:
				// diagnose returns a list of findings, and an empty list means the check passed.
				var result = diagnose(this.actionType, Systems.SPEC).isEmpty(); // check if system is well separated
				return result ? Pair.of("WEAK", outMap) : Pair.of("NOT_WEAK", outMap);
			case WELL_SEPARATED_NO_GAR:
				var result2 = diagnose(this.actionType, Systems.NONE).isEmpty(); // check if system without guarantees
																					// is well separated
				return result2 ? Pair.of("STRONG", outMap) : Pair.of("NOT_STRONG", outMap);
			case WELL_SEPARATED_NO_GAR_CORE:
				return Pair.of(getCores(this.actionType, Systems.NONE), outMap);
			case WELL_SEPARATED_WITH_GAR_CORE:
				return Pair.of(getCores(this.actionType, Systems.SPEC), outMap);
			// The STRATEGY action types are accepted by the constructor but end here.
			default:
				throw new RuntimeException("Bad ActionType");
			}
		} catch (Exception e) {
			// This also rewraps the RuntimeExceptions thrown by the default branch and by
			// diagnose, so the original cause sits one level deeper.
			throw new RuntimeException(e);
		}
	}

	public static String combineStrings(Set<String> stringSet) {
		return String.join(" ", stringSet);
	}

	/**
	 * A new checker is built for each call, so getCores runs two separate checkers.
	 */
	private List<String> diagnose(ActionType actionType, Systems systems) {
		try {
			return new WellSeparationChecker().diagnose(model, systems);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String getCores(ActionType actionType, Systems systems) {
		String out = "";
		List<String> res = diagnose(actionType, systems);
		if (res.isEmpty())
			return systems == Systems.SPEC ? "WEAK" : "STRONG";
		Positions positions;
		// The positions are taken only from the first finding: ALL when its text contains the name
		// of Positions.ALL, otherwise REACH.
		if (res.get(0).contains(Positions.ALL.toString())) {
			positions = Positions.ALL;
			out += "The environment assumptions (in general and in the core) can be violated from all initial states.";
		} else {
			positions = Positions.REACH;
			out += "The environment assumptions (in general and in the core) can be violated from some reachable states.";

		}
		List<BehaviorInfo> behaviorInfo;
		try {
			behaviorInfo = new WellSeparationChecker().computeCore(model, systems, positions);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (!behaviorInfo.isEmpty()) {
			// With 3 elements this reads "...reachable states.;Computed non-well-separated core
			// with 3 elements. ...".
			return out + ";" + "Computed non-well-separated core with " + behaviorInfo.size()
					+ " elements. See markers in specification file.";
		}
		return out
				+ "There seems to be a bug in the core computation. Please contact us at ....";
	}
}
