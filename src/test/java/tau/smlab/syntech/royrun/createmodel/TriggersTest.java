/*
 * Tests triggers end to end and at unit level. It covers verdicts with and without NEW_TRIGGER,
 * and hole reduction as reported in REDUCED_TRIGGER and in each trigger's reduced list. It also
 * covers the SYNTHETIC_TRIGGERS and FILTER actions, which write files under generated_specs.
 * Finally it checks GF reduction, Kleene stars and holes on the automata of Reductions.spectra.
 */
package tau.smlab.syntech.royrun.createmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tau.smlab.syntech.bddgenerator.BDDGenerator;
import tau.smlab.syntech.bddgenerator.sfa.SFAGeneratorFactory;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.TriggerConstraint;
import tau.smlab.syntech.gamemodel.PlayerModule.TransFuncType;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.patterns.ReduceTrigger;
import tau.smlab.syntech.royrun.run.SpecRun;
import tau.smlab.syntech.sfa.SFA;
import tau.smlab.syntech.sfa.SFAState;
import tau.smlab.syntech.spectragameinput.SpectraInputProviderNoIDE;

class TriggersTest {

	/**
	 * params must come as name, value pairs, since i steps by 2 and reads params[i + 1]; each call
	 * builds a fresh RunConfig and SpecRun.
	 */
	private static Map<DataType, String> run(String spec, ActionType type, String... params) {
		RunConfig config = new RunConfig("triggers", type);
		for (int i = 0; i < params.length; i += 2) {
			config.setConfigParam(config, params[i], params[i + 1]);
		}
		return new SpecRun(config).run(spec).getDataMap();
	}

	@Test
	void holeReductionKeepsTheVerdictAndIsReportedWhereItApplied() {
		// Both settings must give the same verdict and instance count; only REDUCED_TRIGGER may
		// differ, since the hole search runs only when the reduction is on.
		for (String newTrigger : List.of("false", "true")) {
			Map<DataType, String> data = run("specs/Triggers.spectra", ActionType.REALIZABILITY, "NEW_TRIGGER", newTrigger);
			assertEquals("SYS_REAL", data.get(DataType.Result));
			assertEquals("2", data.get(DataType.TRIGGER_INSTANCES));
			// only `trig [true]* [grant] |=> [!grant]` can fail, so only its automaton has a hole
			assertEquals(newTrigger.equals("true") ? "[HOLE]" : "[]", data.get(DataType.REDUCED_TRIGGER));
		}
	}

	@Test
	void theReducedTriggerOptionOfTheFirstStepRemovesTheHoles() throws Exception {
		Env.resetEnv();
		GameInput gi = new SpectraInputProviderNoIDE(true).getGameInput("src/test/resources/triggers/Reductions.spectra");
		List<TriggerConstraint> triggers = gi.getSys().getTriggers();
		// Gives each trigger a distinct name, because the first step creates one field per trigger
		// under that name.
		triggers.forEach(t -> t.setName("$TRIGGER:" + triggers.indexOf(t)));
		// The last two arguments are newTrigger false and reducedTrigger true; either one turns
		// the hole search on, which adds "HOLE" at most once to each list.
		BDDGeneratorRoyNew.generateGameModelFirstPart(gi, BDDGenerator.TraceInfo.ALL, TransFuncType.SINGLE_FUNC, false,
				SFAGeneratorFactory.TriggerSFAGeneratorType.SIMPLE, SFAGeneratorFactory.RegExpSFAGeneratorType.SYMBOLIC, false, true);
		// [false] and [g]+ can fail, so their automata have a hole
		assertEquals("[[HOLE], [], [HOLE], []]", triggers.stream().map(t -> t.reduced).toList().toString());
	}

	@Test
	void neverEventuallyAndExactlyAfterNSteps() {
		// Expected verdict per spec, each checked under both NEW_TRIGGER settings, with spec and
		// setting in the failure message.
		Map<String, String> verdicts = Map.of("NeverSys", "SYS_REAL", "NeverEnv", "SYS_UNREAL", "EventuallyFair", "SYS_REAL",
				"EventuallyBlocked", "SYS_UNREAL", "ExactBlockedAt2", "SYS_REAL", "ExactBlockedAt3", "SYS_UNREAL",
				"AnchoredOnce", "SYS_REAL", "AnchoredAfter2", "SYS_REAL");
		for (String newTrigger : List.of("false", "true")) {
			verdicts.forEach((spec, verdict) -> assertEquals(verdict, run("src/test/resources/triggers/" + spec + ".spectra",
					ActionType.REALIZABILITY, "NEW_TRIGGER", newTrigger).get(DataType.Result), spec + " " + newTrigger));
		}
	}

	@Test
	void syntheticTriggersWriteASpecThatRuns() throws Exception {
		Path generated = Path.of("generated_specs/TRIG_Triggers.spectra");
		// The file is deleted before and after, so a leftover from an earlier run cannot satisfy
		// the read and none is left behind.
		Files.deleteIfExists(generated);
		try {
			assertEquals("Generated 1 synthetic spec with 2 new patterns",
					run("specs/Triggers.spectra", ActionType.SYNTHETIC_TRIGGERS).get(DataType.Result));
			String text = Files.readString(generated);
			assertTrue(text.contains("gar trig [req] |=> [true]* [grant];"), text);
			String added = text.substring(text.indexOf("// GENERATED SYNTHETIC SPEC"));
			// The appended part must hold a gar trigger line directly followed by an asm trigger
			// line.
			assertTrue(added.matches("(?s).*\ngar trig .+ \\|=> .+;\nasm trig .+ \\|=> .+;\n.*"), added);
			Map<DataType, String> data = run(generated.toString(), ActionType.REALIZABILITY);
			assertTrue(data.get(DataType.Result).startsWith("SYS_"), data.get(DataType.Result));
			// Four instances: the two triggers of the source spec plus the two that were added.
			assertEquals("4", data.get(DataType.TRIGGER_INSTANCES));
		} finally {
			Files.deleteIfExists(generated);
		}
		assertEquals("Did not generate", run("specs/Arbiter.spectra", ActionType.SYNTHETIC_TRIGGERS).get(DataType.Result));
	}

	@Test
	void filterKeepsOnlySpecsWithTriggers() throws Exception {
		Path filtered = Path.of("generated_specs/FILTERED_Triggers.spectra");
		Files.deleteIfExists(filtered);
		try {
			assertEquals("FILTERED", run("specs/Triggers.spectra", ActionType.FILTER).get(DataType.Result));
			assertTrue(Files.readString(filtered).contains("gar trig [true]* [grant] |=> [!grant];"));
		} finally {
			Files.deleteIfExists(filtered);
		}
		// A spec the action skips reports "Did not generate" and must leave no FILTERED_ file
		// behind.
		assertEquals("Did not generate", run("specs/Arbiter.spectra", ActionType.FILTER).get(DataType.Result));
		assertFalse(Files.exists(Path.of("generated_specs/FILTERED_Arbiter.spectra")));
	}

	@Test
	void holesAndGfReductionOnRealTriggerAutomata() throws Exception {
		Env.resetEnv();
		GameInput gi = new SpectraInputProviderNoIDE(true).getGameInput("src/test/resources/triggers/Reductions.spectra");
		BDDGenerator.createFields(gi);
		// [false]; [true]* [g]; [g]+; [true]{2,} [g]
		boolean[] hole = { true, false, true, false };
		boolean[] gf = { false, false, true, true };
		boolean[] star = { false, true, false, true };
		List<TriggerConstraint> triggers = gi.getSys().getTriggers();
		for (int i = 0; i < 4; i++) {
			TriggerConstraint t = triggers.get(i);
			SFA sfa = SFAGeneratorFactory.triggerSFA(t);
			assertEquals(gf[i], ReduceTrigger.canReduceGF(sfa, t), t.getEffectSpecRegExp().toString());
			assertEquals(star[i], TriggerHoleReduction.hasKleeneStar(t.getEffectSpecRegExp()), t.getEffectSpecRegExp().toString());
			// The call changes sfa, as the second call finds nothing, so the GF check above sees
			// the automaton as built.
			assertEquals(hole[i], TriggerHoleReduction.findAndRemove(sfa), t.getEffectSpecRegExp().toString());
			// the dead state is no longer reachable
			assertFalse(TriggerHoleReduction.findAndRemove(sfa));
			// After removal, each successor of an accepting state is accepting.
			for (SFAState s : sfa.acceptingStates()) {
				assertTrue(s.getSuccessors().stream().allMatch(SFAState::isAccepting));
			}
		}
	}
}
