package tau.smlab.syntech.royrun.work;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.javabdd.BDD;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.Player;
import tau.smlab.syntech.gamemodel.BehaviorInfo;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.games.gr1.GR1GameImplC;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.royrun.createmodel.GameModelGenerator;
import tau.smlab.syntech.royrun.run.SpecRun.OrderHelper;
import tau.smlab.syntech.royrun.run.SpecRun.TimeHelper;

/**
 * Unrealizable cores and related analyses over the constraints of the spec, with GR(1)
 * realizability as the test. The constraints are grouped by trace id (source line); a subset of
 * lines is tested by rebuilding the two player modules from the constraint BDDs of those lines.
 */
public class CoresWork extends Work {

	private static final int MAX_CORES = 50; // cap of the all-cores enumerations
	private static final int MAX_SUBSETS = 2000; // cap of the subsets they visit

	private enum Kind { INITIAL, SAFETY, JUSTICE }

	/** one constraint BDD and the module it belongs to */
	private record Item(boolean envModule, Kind kind, BDD bdd, int line) {
	}

	/** all constraints of one source line; identity equality */
	private static class Group {
		final int line;
		final List<Item> items = new ArrayList<>();
		final Set<String> sysVars = new HashSet<>(); // system variables the line reads

		Group(int line) {
			this.line = line;
		}
	}

	private final ActionType actionType;
	private final List<Group> asms = new ArrayList<>();
	private final List<Group> gars = new ArrayList<>();
	private final List<Item> items = new ArrayList<>(); // in the order the model was built
	private final BDD[] range = new BDD[4]; // valid values: env ini, env trans, sys ini, sys trans
	private int subsets;

	public CoresWork(GameInput gi, RunConfig config, TimeHelper timeHelper, OrderHelper orderHelper,
			ActionType type, GameModelGenerator generator) {
		var res = generator.run(gi, Env.getFactory(), config, timeHelper, orderHelper, true);
		this.model = res.getLeft();
		this.tracker = res.getRight();
		this.actionType = type;

		if (tracker != null && tracker.tracker != null && tracker.tracker.constraints.stream().allMatch(c -> c.bdd != null)) {
			tracker.tracker.constraints.stream().sorted((a, b) -> a.constraintID - b.constraintID)
					.forEach(c -> items.add(new Item(c.p == DomainTracker.OfPlayer.ENV,
							Kind.valueOf(c.conType.name()), c.bdd, c.getConstraint().getTraceId())));
		} else { // the original generator keeps no trackers: use the model's behaviors
			model.getEnvBehaviorInfo().forEach(b -> items.add(toItem(true, b)));
			model.getSysBehaviorInfo().forEach(b -> items.add(toItem(false, b)));
		}

		// a line is an assumption when the env player has a constraint, pattern or trigger on it
		Player env = gi.getEnv();
		Set<Integer> envLines = Stream.of(env.getConstraints(), env.getPatterns(), env.getTriggers())
				.flatMap(List::stream).map(Constraint::getTraceId).collect(Collectors.toSet());
		Map<Integer, Group> byLine = new TreeMap<>();
		items.stream().filter(it -> it.line >= 0).forEach(it -> byLine.computeIfAbsent(it.line, Group::new).items.add(it));
		List<ModuleBDDField> sysFields = model.getSys().getNonAuxFields().stream()
				.filter(f -> !f.getName().startsWith("$")).toList();
		for (Group g : byLine.values()) {
			(envLines.contains(g.line) ? asms : gars).add(g);
			Set<Integer> support = new HashSet<>();
			g.items.forEach(it -> Arrays.stream(it.bdd.support().toArray()).forEach(support::add));
			for (ModuleBDDField f : sysFields) {
				if (readsAny(support, f.getDomain().vars()) || readsAny(support, f.getOtherDomain().vars())) {
					g.sysVars.add(f.getName());
				}
			}
		}

		// the modules are rebuilt from TRUE, so keep every field to its valid values
		for (int i = 0; i < 2; i++) {
			PlayerModule m = i == 0 ? model.getEnv() : model.getSys();
			range[2 * i] = Env.TRUE();
			range[2 * i + 1] = Env.TRUE();
			for (ModuleBDDField f : m.getAllFields()) {
				range[2 * i].andWith(f.getDomain().domain());
				range[2 * i + 1].andWith(f.getOtherDomain().domain());
			}
		}
	}

	private static Item toItem(boolean env, BehaviorInfo b) {
		if (b.isInitial())
			return new Item(env, Kind.INITIAL, b.initial, b.traceId);
		if (b.isSafety())
			return new Item(env, Kind.SAFETY, b.safety, b.traceId);
		return new Item(env, Kind.JUSTICE, b.justice, b.traceId);
	}

	private static boolean readsAny(Set<Integer> support, int[] vars) {
		return Arrays.stream(vars).anyMatch(support::contains);
	}

	@Override
	public Pair<String, Map<DataType, String>> work() {
		Map<DataType, String> outMap = new HashMap<>();
		String out;
		try {
			boolean realizable = realizable(asms, gars);
			Predicate<List<Group>> unrealGars = g -> !realizable(asms, g);
			Predicate<List<Group>> realAsms = a -> realizable(a, gars);
			switch (actionType) {
			case CORES_UNREALIZABLE_CORE:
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
				List<Group> all = new ArrayList<>(asms);
				all.addAll(gars);
				List<Group> core = minimize(all, s -> realizable(s.stream().filter(asms::contains).toList(),
						s.stream().filter(gars::contains).toList()) == realizable);
				out = (realizable ? "REALIZABLE" : "UNREALIZABLE") + " global core lines: " + lines(core);
				break;
			case CORES_MAX_REAL:
				List<Group> kept = new ArrayList<>();
				for (Group g : gars) {
					kept.add(g);
					if (!realizable(asms, kept))
						kept.remove(kept.size() - 1);
				}
				out = "Maximal realizable guarantee lines: " + lines(kept);
				break;
			case CORES_SYS_VAR_CORE:
				if (realizable) {
					out = "REALIZABLE: no system variable core";
					break;
				}
				List<String> vars = gars.stream().flatMap(g -> g.sysVars.stream()).distinct().sorted().toList();
				List<String> varCore = minimize(vars, v -> !realizable(asms, garsReading(v)));
				out = "System variable core: " + String.join(" ", varCore) + "; lines: " + lines(garsReading(varCore));
				break;
			default:
				throw new RuntimeException("Bad ActionType");
			}
		} finally {
			load(asms, gars); // leave the model with the whole spec
		}
		return Pair.of(out, outMap);
	}

	private List<Group> garsReading(Collection<String> vars) {
		return gars.stream().filter(g -> g.sysVars.stream().anyMatch(vars::contains)).toList();
	}

	/** deletion-based minimization: a subset of set for which test holds and fails after removing any element */
	private static <T> List<T> minimize(List<T> set, Predicate<List<T>> test) {
		List<T> core = new ArrayList<>(set);
		for (int i = core.size() - 1; i >= 0; i--) {
			T t = core.remove(i);
			if (!test.test(core))
				core.add(i, t);
		}
		return core;
	}

	/**
	 * All minimal subsets of set for which test holds, test being upward closed: a core found, each
	 * of its elements is left out in turn and the rest searched again (a known core inside a subset
	 * is reused instead of a new minimization).
	 */
	private String allCores(List<Group> set, Predicate<List<Group>> test) {
		Set<List<Group>> cores = new LinkedHashSet<>();
		subsets = 0;
		allCores(set, test, new HashSet<>(), cores);
		String s = cores.stream().map(c -> "Core lines: " + lines(c)).collect(Collectors.joining(" | "));
		boolean capped = cores.size() >= MAX_CORES || subsets >= MAX_SUBSETS;
		return cores.size() + (capped ? " cores (search capped): " : " cores: ") + s;
	}

	private void allCores(List<Group> set, Predicate<List<Group>> test, Set<Set<Group>> seen, Set<List<Group>> cores) {
		if (cores.size() >= MAX_CORES || subsets >= MAX_SUBSETS || !seen.add(new HashSet<>(set)))
			return;
		subsets++;
		List<Group> core = cores.stream().filter(set::containsAll).findFirst().orElse(null);
		if (core == null) {
			if (!test.test(set))
				return;
			core = minimize(set, test);
			cores.add(core);
		}
		for (Group g : core) {
			List<Group> rest = new ArrayList<>(set);
			rest.remove(g);
			allCores(rest, test, seen, cores);
		}
	}

	private static String lines(List<Group> groups) {
		return groups.stream().map(g -> g.line).sorted().map(String::valueOf).collect(Collectors.joining(" "));
	}

	private boolean realizable(List<Group> asmSet, List<Group> garSet) {
		load(asmSet, garSet);
		GR1GameImplC game = new GR1GameImplC(model);
		boolean res = game.checkRealizability();
		game.free();
		return res;
	}

	/**
	 * rebuilds both modules from the valid-value constraints and, in the original order, the
	 * constraints of the given lines and those without a line
	 */
	private void load(List<Group> asmSet, List<Group> garSet) {
		PlayerModule env = model.getEnv(), sys = model.getSys();
		env.reset();
		sys.reset();
		env.addInitial(range[0]);
		env.conjunctTrans(range[1]);
		sys.addInitial(range[2]);
		sys.conjunctTrans(range[3]);
		Set<Integer> lines = Stream.concat(asmSet.stream(), garSet.stream()).map(g -> g.line).collect(Collectors.toSet());
		for (Item it : items) {
			if (it.line >= 0 && !lines.contains(it.line))
				continue;
			PlayerModule m = it.envModule ? env : sys;
			switch (it.kind) {
			case INITIAL -> m.addInitial(it.bdd);
			case SAFETY -> m.conjunctTrans(it.bdd);
			case JUSTICE -> m.addJustice(it.bdd, it.line);
			}
		}
	}
}
