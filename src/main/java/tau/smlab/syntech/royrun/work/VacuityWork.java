/*
 * Builds a game model from a spec input, trims it according to the reduced-algorithm setting and
 * the requested vacuity action, then runs one vacuity check on it and reports the findings as one
 * string. The constructor edits the GameInput before generation and the generated model after it,
 * so the order matters: system constraints are cleared before generator.run, while the justice or
 * full system reset applies to the built model. work() dispatches on the action stored at
 * construction, initializes one checker, reads its result, frees the checker and joins the sorted
 * messages. The data map returned alongside is never filled.
 */
package tau.smlab.syntech.royrun.work;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ReducedOption;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments.ConfigHyperparam;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.run.SpecRun.OrderHelper;
import tau.smlab.syntech.royrun.run.SpecRun.TimeHelper;
import tau.smlab.syntech.vacuity.ImplicationChecks;
import tau.smlab.syntech.vacuity.OutputFormatUtility;
import tau.smlab.syntech.vacuity.SatisfiabilityCheck;
import tau.smlab.syntech.vacuity.UnreachableValues;
import tau.smlab.syntech.vacuity.Vacuity;

public class VacuityWork extends Work {

	private final List<Integer> traceIDListInCore = new ArrayList<>();
	/**
	 * Passed as the cores flag to every checker init call in work().
	 */
	private final boolean computeCores = false;
	private final boolean useCReduction = true;
	/**
	 * Passed as the computation mode to every checker init call in work().
	 */
	private final Vacuity.VacuityComputation computationType = Vacuity.VacuityComputation.C_REDUCTION;
	/**
	 * Fixed at construction; selects the branch that work() runs.
	 */
	private final ActionType actionID;


	public VacuityWork(GameInput gi, RunConfig config, TimeHelper timeHelper, OrderHelper orderHelper,
			ActionType type, GameModelGenerator generator) {
		// TRUE prunes the input before generation; PARTIAL or TRUE prunes the built model
		// afterwards.
		var reduced = config.getAssignment(ConfigHyperparam.REDUCED_ALGORITHM);
		if (reduced == ReducedOption.TRUE) {
			switch (type) {
			case VACUITY_ENV_REDUNDANT_VALS: // clear all system constraints before building the model
				gi.getSys().getConstraints().clear();
				break;
			default:
				break;
			}
		}

		var res = generator.run(gi, Env.getFactory(), config, timeHelper, orderHelper,true);
		this.model = res.getLeft();
		// For ENV_BEHAVIORS only the system justice is reset, and for ENV_REDUNDANT_VALS the whole
		// system module is reset; under TRUE the latter action also had its system constraints
		// cleared before generation.
		if (reduced == ReducedOption.PARTIAL || reduced == ReducedOption.TRUE) {
			switch (type) {
			case VACUITY_ENV_BEHAVIORS:
				model.getSys().resetJustice();
				break;
			case VACUITY_ENV_REDUNDANT_VALS:
				model.getSys().reset();
				break;
			default:
				break;
			}
		}
		// Kept for removeUnusedVars, which reads the unused domains from it.
		this.tracker = res.getRight();
		this.actionID = type;
	}

	@Override
	public Pair<String, Map<DataType, String>> work() {
		Map<DataType, String> outAddMap = new HashMap<>();

		// A TreeSet keeps the messages sorted and without duplicates, so the output order is
		// lexicographic, not by spec line.
		TreeSet<String> out = new TreeSet<>();
		ImplicationChecks imp = new ImplicationChecks();
		UnreachableValues unreach = new UnreachableValues();
		switch (this.actionID) {
		case VACUITY_SYS_BEHAVIORS:
			imp.init(model, computeCores, computationType, false);
			Map<Integer, List<Integer>> map = imp.getSysMap();
			// This branch prints a message and returns "NO_VAC", while the env branches return "NO
			// VAC"; callers matching on these strings must handle each form.
			if (map.isEmpty()) {
				System.out.print("No vacuities found.");
				imp.free();
				return Pair.of("NO_VAC", outAddMap);
			}
			// Only the keys are reported; the lists mapped to them are ignored.
			for (Integer toMark : map.keySet()) {
				String coreStr = "No core computation";
				out.add(coreStr + "Found vacuity in line " + OutputFormatUtility.getline(toMark) + ". " + coreStr);

			}

			imp.free();
			break;
		case VACUITY_ENV_BEHAVIORS:
			imp.init(model, computeCores, computationType, false);
			Map<Integer, List<Integer>> envMap = imp.getEnvMap();
			if (envMap.isEmpty()) {
				imp.free();
				return Pair.of("NO VAC", outAddMap);
			}
			for (Integer toMark : envMap.keySet()) {
				String coreStr = "No core computation";
				out.add(coreStr + "Found vacuity in line " + OutputFormatUtility.getline(toMark) + ": " + coreStr);
			}

			imp.free();
			break;
		case VACUITY_CHECK_SATISFIABILITY:
			SatisfiabilityCheck sat = new SatisfiabilityCheck();
			sat.init(model, computeCores, computationType, false);
			// The result and the core are read through static methods, while init and free go
			// through the instance.
			boolean result = SatisfiabilityCheck.compute();
			if (result) {
				out.add("SAT");
			} else {
				out.add("NOT SAT");
				// The core becomes a second entry; since "Core..." sorts before "NOT SAT", the
				// joined output reads "Core is in lines ... | NOT SAT".
				String coreStr = "Core is in lines " + OutputFormatUtility.linesOfSet(SatisfiabilityCheck.getCore());
				out.add(coreStr);
			}
			sat.free();
			break;
		case VACUITY_ENV_REDUNDANT_VALS:

			unreach.init(model, computeCores, computationType, false);
			Map<BehaviorInfo, List<Integer>> envUnreach = unreach.envUnreachMap();
			if (envUnreach.isEmpty()) {
				unreach.free();
				return Pair.of("NO VAC", outAddMap);
			}
			for (BehaviorInfo toMark : envUnreach.keySet()) {
				String coreStr = "";

				// Each message names the behavior through its safety field; coreStr is empty, so
				// nothing wraps it.
				out.add(coreStr + "Found vacuity " + toMark.safety + ". " + coreStr);
			}

			unreach.free();
			break;
		case VACUITY_SYS_REDUNDANT_VALS:
			unreach.init(model, computeCores, computationType, false);
			Map<BehaviorInfo, List<Integer>> sysUnreach = unreach.sysUnreachMap();
			if (sysUnreach.isEmpty()) {
				unreach.free();
				return Pair.of("NO VAC", outAddMap);
			}
			for (BehaviorInfo toMark : sysUnreach.keySet()) {
				String coreStr = "";

				out.add(coreStr + "Found vacuity " + toMark.safety + ". " + coreStr);
			}
			unreach.free();
			break;
		default:
			break;
		}
		// Two messages "A" and "B" become "A | B"; the default action adds nothing and yields an
		// empty string.
		return Pair.of(combineStrings(out), outAddMap);
	}

	public static String combineStrings(Set<String> stringSet) {
		return String.join(" | ", stringSet);
	}

	/**
	 * Turns each unused domain from the tracker into its BDD field by name, then removes it from
	 * whichever module lists it; a field in both modules is removed from both.
	 */
	private void removeUnusedVars(GameModel m) {
		List<ModuleBDDField> unusedFields = this.tracker.tracker.getUnusedDomains().stream().map(x -> x.getName())
				.map(x -> Env.getVar(x)).toList();
		List<ModuleBDDField> unusedSysFields = unusedFields.stream().filter(x -> m.getSys().getAllFields().contains(x))
				.toList();
		List<ModuleBDDField> unusedEnvFields = unusedFields.stream().filter(x -> m.getEnv().getAllFields().contains(x))
				.toList();
		unusedEnvFields.forEach(x -> m.getEnv().removeField(x));
		unusedSysFields.forEach(x -> m.getSys().removeField(x));

	}


}
