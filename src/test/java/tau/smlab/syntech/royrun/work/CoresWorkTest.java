package tau.smlab.syntech.royrun.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.run.SpecRun;

class CoresWorkTest {

	static final String DIR = "src/test/resources/cores/";

	/**
	 * The config is named after its action.
	 */
	static String run(String spec, ActionType type) {
		return new SpecRun(new RunConfig(type.name(), type)).run(spec).getDataMap().get(DataType.Result);
	}

	@Test
	void coresNameTheLinesThatTakePart() {
		// CoresU: 11 alw a, 12 alw !a, 13 alw a -> b, 14 alw !b; the assumption (9) and alwEv c (15) take no part
		Map.of(CORES_UNREALIZABLE_CORE, "Core lines: 11 12",
				CORES_ALL_CORES, "2 cores: Core lines: 11 12 | Core lines: 11 13 14",
				CORES_GLOBAL_CORE, "UNREALIZABLE global core lines: 11 12",
				CORES_MAX_REAL, "Maximal realizable guarantee lines: 11 13 15",
				CORES_SYS_VAR_CORE, "System variable core: a; lines: 11 12 13")
				.forEach((type, expected) -> assertEquals(expected, run(DIR + "CoresU.spectra", type), type.name()));
		// CoresR: 8 alwEv e and 9 P_is_true_globally(e) each suffice, 10 alwEv f is not needed
		Map.of(CORES_ASM_CORE, "Assumption core lines: 8",
				CORES_ALL_ASM_CORE, "2 cores: Core lines: 8 | Core lines: 9",
				CORES_UNREALIZABLE_CORE, "REALIZABLE: no unrealizable core")
				.forEach((type, expected) -> assertEquals(expected, run(DIR + "CoresR.spectra", type), type.name()));
		// CoresV: 5 alw !next(e) reads no system variable and is the conflict, 6 alwEv s is realizable alone
		assertEquals("System variable core: ; lines: 5", run(DIR + "CoresV.spectra", CORES_SYS_VAR_CORE));
	}

	@Test
	void everyCoreIsMinimalAndNoneHoldsAnother(@TempDir Path dir) throws Exception {
		// spec, action, the kind of line its cores are made of, the verdict a core keeps
		for (String[] c : List.of(new String[] { "CoresPT.spectra", "CORES_ALL_CORES", "gar", "SYS_UNREAL" },
				new String[] { "CoresR.spectra", "CORES_ALL_ASM_CORE", "asm", "SYS_REAL" })) {
			String result = run(DIR + c[0], ActionType.valueOf(c[1]));
			// Parses "N cores: Core lines: a b | Core lines: c": skip to the first colon, split on
			// "|", drop the label, read the numbers.
			List<Set<Integer>> cores = Arrays.stream(result.substring(result.indexOf(':') + 1).split("\\|"))
					.map(s -> Arrays.stream(s.replace("Core lines:", "").trim().split(" ")).map(Integer::valueOf)
							.collect(Collectors.toSet()))
					.toList();
			assertTrue(cores.size() > 1, result);
			for (Set<Integer> core : cores) {
				// No core may contain another one. Cores are told apart by identity.
				cores.stream().filter(other -> other != core).forEach(other -> assertFalse(other.containsAll(core), result));
				// Keeping only the core's lines keeps the verdict, and dropping any one line
				// changes it, so the core is minimal.
				assertEquals(c[3], verdict(dir, c[0], c[2], core), result);
				for (Integer line : core) {
					Set<Integer> less = new HashSet<>(core);
					less.remove(line);
					assertNotEquals(c[3], verdict(dir, c[0], c[2], less), result + " without " + line);
				}
			}
		}
	}

	/** the realizability of the spec with only the given lines of the kind */
	static String verdict(Path dir, String spec, String kind, Set<Integer> kept) throws Exception {
		List<String> lines = Files.readAllLines(Path.of(DIR + spec));
		for (int i = 0; i < lines.size(); i++) {
			// Lines are blanked rather than removed, so the 1-based numbers the cores use stay
			// valid.
			if (lines.get(i).startsWith(kind) && !kept.contains(i + 1))
				lines.set(i, "");
		}
		Path file = dir.resolve(spec);
		Files.write(file, lines);
		return run(file.toString(), REALIZABILITY);
	}
}
