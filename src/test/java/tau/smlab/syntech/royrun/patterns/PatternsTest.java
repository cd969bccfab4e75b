/*
 * Tests pattern handling. MainReduce must rewrite the shipped reduced library unchanged, and
 * processContentAndReduce must reduce a small library. Patterns.spectra must keep its verdict and
 * pattern counts under plain, reduced and Büchi encodings. Synthetic-pattern generation must write
 * specs that run, with a numbered name on a second run. The run helper builds a config from
 * name/value pairs and returns the run's data map.
 */
package tau.smlab.syntech.royrun.patterns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.run.SpecRun;

class PatternsTest {

	/**
	 * Takes param as name/value pairs at even indexes, as in RealizabilityExperimentTest's config
	 * helper, and returns only the data map of one SpecRun.
	 */
	private static Map<DataType, String> run(String spec, ActionType type, String... param) {
		RunConfig config = new RunConfig("patterns", type);
		for (int i = 0; i < param.length; i += 2) {
			config.setConfigParam(config, param[i], param[i + 1]);
		}
		FinalizedRunData data = new SpecRun(config).run(spec);
		return data.getDataMap();
	}

	@Test
	void mainReduceWritesTheShippedReducedLibrary() throws Exception {
		// This file is in the working tree, and MainReduce writes it; the finally block puts the
		// shipped text back even if a check fails.
		Path reduced = Path.of("pattern_reduce/DwyerPatternsNewReduced.spectra");
		String shipped = Files.readString(reduced);
		try {
			MainReduce.main(new String[0]);
			assertEquals(shipped, Files.readString(reduced));
			// The reduced library must differ from the full one, so the first check is not just
			// comparing a copy with itself.
			assertNotEquals(Files.readString(Path.of("pattern_reduce/DwyerPatternsNew.spectra")), shipped);
		} finally {
			Files.writeString(reduced, shipped);
		}
	}

	@Test
	void onlyTrapStatesGoAndAlwEvOnlyWhenAllLeftAccept() {
		// In trap, S1 is a sink that never reaches the accepting S0. In trapAndWaiting, S2 is such
		// a sink, and S1 is neither a sink nor accepting. In acceptingSink, the sink S1 is itself
		// accepting.
		String library = """
				pattern trap(p) {
					var {S0, S1} state;
					ini state=S0;
					alw
						(state=S0 & (p) & next(state=S0)) |
						(state=S0 & (!p) & next(state=S1)) |
						(state=S1 & TRUE & next(state=S1));
					alwEv state=S0;
				}
				pattern trapAndWaiting(p, q) {
					var {S0, S1, S2} state;
					ini state=S0;
					alw
						(state=S0 & (!p) & next(state=S0)) |
						(state=S0 & (p) & next(state=S1)) |
						(state=S1 & (q) & next(state=S0)) |
						(state=S1 & (!q) & next(state=S2)) |
						(state=S2 & TRUE & next(state=S2));
					alwEv state=S0;
				}
				pattern acceptingSink(p) {
					var {S0, S1} state;
					ini state=S0;
					alw
						(state=S0 & (!p) & next(state=S0)) |
						(state=S0 & (p) & next(state=S1)) |
						(state=S1 & TRUE & next(state=S1));
					alwEv state=S1;
				}
				""";
		String reduced = HandlePatterns.processContentAndReduce(library);
		// Splits the output at the pattern headers, which assumes the reduced text keeps the
		// patterns in input order.
		String trap = reduced.substring(0, reduced.indexOf("pattern trapAndWaiting"));
		String waiting = reduced.substring(reduced.indexOf("pattern trapAndWaiting"), reduced.indexOf("pattern acceptingSink"));
		String sink = reduced.substring(reduced.indexOf("pattern acceptingSink"));

		// With S1 removed, only the accepting S0 is left, so trap loses both S1 and its alwEv.
		assertTrue(trap.contains("var {S0} state;"), trap);
		assertFalse(trap.contains("S1"), trap);
		assertFalse(trap.contains("alwEv"), trap);

		// Only the sink S2 goes; S1 still does not accept, so alwEv state=S0 stays.
		assertTrue(waiting.contains("var {S0, S1} state;"), waiting);
		assertFalse(waiting.contains("S2"), waiting);
		assertTrue(waiting.contains("alwEv state=S0;"), waiting);

		// The accepting sink is not a trap, so this pattern must come back exactly as written.
		assertEquals(library.substring(library.indexOf("pattern acceptingSink")), sink);
	}

	@Test
	void patternSpecKeepsItsVerdictUnderEveryPatternEncoding() {
		String spec = "specs/Patterns.spectra";
		Map<DataType, String> plain = run(spec, ActionType.REALIZABILITY);
		Map<DataType, String> reduced = run(spec, ActionType.REALIZABILITY, "NEW_PATTERN", "true");
		Map<DataType, String> buchi = run(spec, ActionType.REALIZABILITY, "BUCHI_INTERSECTION", "true");
		for (Map<DataType, String> data : new Map[] { plain, reduced, buchi }) {
			assertEquals("SYS_REAL", data.get(DataType.Result));
			// Four pattern instances of three distinct patterns, listed in this order.
			assertEquals("4", data.get(DataType.PATTERN_INSTANCES));
			assertEquals("P_is_true_globally,pBecomesTrue_globally,pRespondsToS", data.get(DataType.UNIQUE_PATTERNS));
		}
		assertEquals("[]", plain.get(DataType.REDUCED_PATTERN));
		// The plain run records no reductions, while the NEW_PATTERN run names both reductions it
		// applied.
		assertEquals("[NO_ALWEV, TRAP_STATE]", reduced.get(DataType.REDUCED_PATTERN));
		// Büchi intersection changes the encoding, which shows up in the total variable count.
		assertNotEquals(plain.get(DataType.TOTAL_VARS), buchi.get(DataType.TOTAL_VARS));
	}

	@Test
	void buchiIntersectionCountsThePatternJusticesNewPatternLeaves() {
		String spec = "src/test/resources/patterns/Mix.spectra";
		Map<DataType, String> reduced = run(spec, ActionType.REALIZABILITY, "NEW_PATTERN", "true");
		Map<DataType, String> both = run(spec, ActionType.REALIZABILITY, "NEW_PATTERN", "true", "BUCHI_INTERSECTION", "true");
		assertEquals("SYS_REAL", reduced.get(DataType.Result));
		assertEquals("SYS_REAL", both.get(DataType.Result));
		// With both options, the justices that NEW_PATTERN leaves are counted by the Büchi
		// encoding, so the total variable count must grow.
		assertTrue(Integer.parseInt(both.get(DataType.TOTAL_VARS)) > Integer.parseInt(reduced.get(DataType.TOTAL_VARS)));
	}

	@Test
	void syntheticPatternsWriteASpecThatRuns() throws Exception {
		Path generated = Path.of("generated_specs/PATT_Patterns.spectra");
		// The file is deleted first, because a second generation writes a numbered name, as the
		// next test shows.
		Files.deleteIfExists(generated);
		assertEquals("Generated 1 synthetic spec with 2 new patterns",
				run("specs/Patterns.spectra", ActionType.SYNTHETIC_PATTERNS).get(DataType.Result));
		String text = Files.readString(generated);
		assertTrue(text.contains("gar pRespondsToS(req, grant);"), text);
		// Checks only the text after the marker, which is where the generated lines are added.
		String added = text.substring(text.indexOf("// GENERATED SYNTHETIC SPEC"));
		// (?s) lets "." span newlines; the text must contain a gar pattern line directly followed
		// by an asm pattern line.
		assertTrue(added.matches("(?s).*\ngar \\w+\\(.*\\);\nasm \\w+\\(.*\\);\n.*"), added);
		assertTrue(run(generated.toString(), ActionType.REALIZABILITY).get(DataType.Result).startsWith("SYS_"));

		// Arbiter gets no synthetic spec, and its Result says so.
		assertEquals("Did not generate", run("specs/Arbiter.spectra", ActionType.SYNTHETIC_PATTERNS).get(DataType.Result));
	}

	@Test
	void syntheticPatternsTwiceWriteANumberedSecondSpec() throws Exception {
		Path first = Path.of("generated_specs/PATT_Patterns.spectra");
		Path second = Path.of("generated_specs/PATT_0001_Patterns.spectra");
		// Both files are deleted so that the first run writes PATT_Patterns and the second writes
		// the 0001 name.
		Files.deleteIfExists(first);
		Files.deleteIfExists(second);
		try {
			run("specs/Patterns.spectra", ActionType.SYNTHETIC_PATTERNS);
			run("specs/Patterns.spectra", ActionType.SYNTHETIC_PATTERNS);
			assertTrue(Files.readString(second).contains("// GENERATED SYNTHETIC SPEC"));
		} finally {
			Files.deleteIfExists(first);
			Files.deleteIfExists(second);
		}
	}
}
