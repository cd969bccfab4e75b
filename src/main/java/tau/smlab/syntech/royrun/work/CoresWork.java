package tau.smlab.syntech.royrun.work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDVarSet;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.bddgenerator.BDDGenerator;
import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.games.gr1.GR1GameImplC;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.run.SpecRun.OrderHelper;
import tau.smlab.syntech.royrun.run.SpecRun.TimeHelper;

/**
 * Cores over the spec's source lines, with GR(1) realizability as the test: a set of lines is
 * tested by rebuilding both player modules from the model's behaviors on those lines.
 */
public class CoresWork extends Work {

	private final ActionType actionType;
	private final List<Pair<Boolean, BehaviorInfo>> behaviors = new ArrayList<>(); // (of the env module, behavior)
	/**
	 * A TreeMap, so asms and gars are filled in ascending line order. That order fixes which
	 * elements minimize tries to drop first, and the greedy order of CORES_MAX_REAL.
	 */
	private final Map<Integer, Set<String>> sysVars = new TreeMap<>(); // line -> system variables it reads
	private final List<Integer> asms = new ArrayList<>();
	private final List<Integer> gars = new ArrayList<>();

	public CoresWork(GameInput gi, RunConfig config, TimeHelper timeHelper, OrderHelper orderHelper,
			ActionType type, GameModelGenerator generator) {
		var res = generator.run(gi, Env.getFactory(), config, timeHelper, orderHelper, true);
		this.model = res.getLeft();
		this.tracker = res.getRight();
		this.actionType = type;

		model.getEnvBehaviorInfo().forEach(b -> behaviors.add(Pair.of(true, b)));
		model.getSysBehaviorInfo().forEach(b -> behaviors.add(Pair.of(false, b)));
		// Fields whose name starts with "$" never count as a system variable of a line.
		List<ModuleBDDField> fields = model.getSys().getNonAuxFields().stream().filter(f -> !f.getName().startsWith("$")).toList();
		for (var b : behaviors) {
			// Every line with a behavior gets an entry, even when it reads no system variable. So
			// sysVars.get never returns null for a line in asms or gars.
			Set<String> vars = sysVars.computeIfAbsent(b.getRight().traceId, l -> new HashSet<>());
			BDDVarSet supportSet = bdd(b.getRight()).support();
			Set<Integer> support = Arrays.stream(supportSet.toArray()).boxed().collect(Collectors.toSet());
			// The support is copied to plain ints first, so the BDDVarSet can be freed here.
			supportSet.free();
			// A field counts when any bit of either of its domains is in the support.
			fields.stream().filter(f -> Stream.of(f.getDomain(), f.getOtherDomain())
					.anyMatch(d -> Arrays.stream(d.vars()).anyMatch(support::contains))).forEach(f -> vars.add(f.getName()));
		}
		// a line is an assumption when the env player has a constraint, pattern or trigger on it
		Set<Integer> envLines = Stream.of(gi.getEnv().getConstraints(), gi.getEnv().getPatterns(), gi.getEnv().getTriggers())
				.flatMap(List::stream).map(Constraint::getTraceId).collect(Collectors.toSet());
		// Each line with a behavior goes into exactly one of asms and gars, so plus(asms, gars)
		// holds no duplicate.
		sysVars.keySet().forEach(l -> (envLines.contains(l) ? asms : gars).add(l));
	}

	private static BDD bdd(BehaviorInfo b) {
		return b.isInitial() ? b.initial : b.isSafety() ? b.safety : b.justice;
	}

	@Override
	public Pair<String, Map<DataType, String>> work() {
		String out;
		// Computed once; every realizable call rebuilds both modules and solves a game.
		boolean realizable = realizable(plus(asms, gars));
		// unrealGars always keeps every assumption and realAsms always keeps every guarantee; only
		// the other side is cut down.
		Predicate<List<Integer>> unrealGars = g -> !realizable(plus(asms, g));
		Predicate<List<Integer>> realAsms = a -> realizable(plus(a, gars));
		switch (actionType) {
		case CORES_UNREALIZABLE_CORE:
			// minimize needs test to hold on the full set. Here that holds because the whole spec
			// is unrealizable.
			out = realizable ? "REALIZABLE: no unrealizable core" : "Core lines: " + lines(minimize(gars, unrealGars));
			break;
		case CORES_ALL_CORES:
			out = realizable ? "REALIZABLE: no unrealizable core" : allCores(gars, unrealGars);
			break;
		case CORES_ASM_CORE:
			out = !realizable ? "UNREALIZABLE: no assumption core" : "Assumption core lines: " + lines(minimize(asms, realAsms));
			break;
		case CORES_ALL_ASM_CORE:
			out = !realizable ? "UNREALIZABLE: no assumption core" : allCores(asms, realAsms);
			break;
		case CORES_GLOBAL_CORE:
			// The test keeps the full spec's verdict, whichever it is, so the core explains either
			// outcome.
			List<Integer> core = minimize(plus(asms, gars), s -> realizable(s) == realizable);
			out = (realizable ? "REALIZABLE" : "UNREALIZABLE") + " global core lines: " + lines(core);
			break;
		case CORES_MAX_REAL:
			List<Integer> kept = new ArrayList<>();
			for (Integer g : gars) {
				kept.add(g);
				// Adding a guarantee only restricts sys, so a line dropped here stays unrealizable
				// with any later kept set. The result is maximal, but it depends on line order.
				if (!realizable(plus(asms, kept)))
					kept.remove(g);
			}
			out = "Maximal realizable guarantee lines: " + lines(kept);
			break;
		case CORES_SYS_VAR_CORE:
			if (realizable) {
				out = "REALIZABLE: no system variable core";
				break;
			}
			List<String> vars = gars.stream().flatMap(g -> sysVars.get(g).stream()).distinct().toList();
			// A set of variables passes when the guarantees reading any of them are still
			// unrealizable with all assumptions.
			List<String> varCore = minimize(vars, v -> !realizable(plus(asms, garsReading(v))));
			out = "System variable core: " + String.join(" ", varCore) + "; lines: " + lines(garsReading(varCore));
			break;
		default:
			throw new RuntimeException("Bad ActionType");
		}
		load(plus(asms, gars)); // leave the model with the whole spec
		return Pair.of(out, new HashMap<>());
	}

	/** the guarantees that read one of vars, and those that read no system variable (no choice of variables drops them) */
	private List<Integer> garsReading(List<String> vars) {
		return gars.stream().filter(g -> sysVars.get(g).isEmpty() || sysVars.get(g).stream().anyMatch(vars::contains)).toList();
	}

	private static List<Integer> plus(List<Integer> a, List<Integer> b) {
		// Stream.toList gives an unmodifiable list; minimize and allCores copy before they change
		// anything.
		return Stream.concat(a.stream(), b.stream()).toList();
	}

	/** deletion-based minimization: a subset of set that passes test and fails it without any one of its elements */
	private static <T> List<T> minimize(List<T> set, Predicate<List<T>> test) {
		List<T> core = new ArrayList<>(set);
		// Goes from the end, so removing or re-inserting at i never shifts the indices still to
		// visit. Example: for [1, 2, 3] where only sets holding 2 pass, 3 stays out, 2 is put back
		// and 1 stays out, giving [2]. That takes one test per element.
		for (int i = core.size() - 1; i >= 0; i--) {
			T t = core.remove(i);
			if (!test.test(core))
				core.add(i, t);
		}
		return core;
	}

	private static String allCores(List<Integer> set, Predicate<List<Integer>> test) {
		List<List<Integer>> cores = new ArrayList<>();
		allCores(set, test, new HashSet<>(), cores);
		return cores.size() + " cores: " + cores.stream().map(c -> "Core lines: " + lines(c)).collect(Collectors.joining(" | "));
	}

	/**
	 * Adds every minimal subset of set that passes test (upward closed) to cores: a core inside set
	 * is found (or reused) and the search goes on without each of its elements in turn.
	 */
	private static void allCores(List<Integer> set, Predicate<List<Integer>> test, Set<Set<Integer>> seen, List<List<Integer>> cores) {
		// Keyed by content, so a subset reached through different removal orders is searched only
		// once.
		if (!seen.add(new HashSet<>(set)))
			return;
		// A core found earlier that lies inside set saves a new minimization.
		List<Integer> core = cores.stream().filter(set::containsAll).findFirst().orElse(null);
		if (core == null) {
			// test is upward closed, so when set fails, no subset of it can pass and the branch
			// ends.
			if (!test.test(set))
				return;
			core = minimize(set, test);
			cores.add(core);
		}
		// Any further core inside set must miss at least one element of this core, so branching on
		// each removal reaches all of them.
		for (Integer l : core) {
			List<Integer> rest = new ArrayList<>(set);
			rest.remove(l);
			allCores(rest, test, seen, cores);
		}
	}

	private static String lines(List<Integer> lines) {
		return lines.stream().map(String::valueOf).collect(Collectors.joining(" "));
	}

	private boolean realizable(List<Integer> lines) {
		load(lines);
		GR1GameImplC game = new GR1GameImplC(model);
		boolean res = game.checkRealizability();
		// Freed after each check, since the work may call this many times.
		game.free();
		return res;
	}

	/** rebuilds both modules from their variables' ranges and the behaviors on the given lines */
	private void load(List<Integer> lines) {
		// The behaviors of the previous load would stay in the modules without the reset; ranges
		// are re-added after it.
		model.getEnv().reset();
		model.getSys().reset();
		BDDGenerator.addRanges(model);
		for (var b : behaviors) {
			BehaviorInfo i = b.getRight();
			PlayerModule m = b.getLeft() ? model.getEnv() : model.getSys();
			if (!lines.contains(i.traceId))
				continue;
			if (i.isInitial())
				m.addInitial(i.initial);
			else if (i.isSafety())
				m.conjunctTrans(i.safety);
			else
				m.addJustice(i.justice, i.traceId);
		}
	}
}
