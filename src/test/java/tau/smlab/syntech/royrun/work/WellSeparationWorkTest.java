package tau.smlab.syntech.royrun.work;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinputtrans.TranslationProvider;
import tau.smlab.syntech.gameinputtrans.translator.DefaultTranslators;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.games.gr1.wellseparation.WellSeparationChecker;
import tau.smlab.syntech.games.gr1.wellseparation.WellSeparationChecker.Positions;
import tau.smlab.syntech.games.gr1.wellseparation.WellSeparationChecker.Systems;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.ActionType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.run.SpecRun;
import tau.smlab.syntech.spectragameinput.SpectraInputProviderNoIDE;

class WellSeparationWorkTest {

	static final String DIR = "src/test/resources/wellseparation/";
	static final String ALL = "The environment assumptions (in general and in the core) can be violated from all initial states.;"
			+ "Computed non-well-separated core with %d elements. See markers in specification file.";
	static final String REACH = "The environment assumptions (in general and in the core) can be violated from some reachable states.;"
			+ "Computed non-well-separated core with %d elements. See markers in specification file.";

	/** each spec's result, with REDUCED_ALGORITHM FALSE and TRUE */
	static void assertResults(ActionType type, Map<String, String> expected) {
		for (String reduced : new String[] { "FALSE", "TRUE" }) {
			RunConfig config = new RunConfig(type + "_" + reduced, type);
			config.setConfigParam(config, "REDUCED_ALGORITHM", reduced);
			expected.forEach((spec, result) -> assertEquals(result,
					new SpecRun(config).run(DIR + spec + ".spectra").getDataMap().get(DataType.Result), spec + " reduced " + reduced));
		}
	}

	@Test
	void withGar() {
		assertResults(ActionType.WELL_SEPARATED_WITH_GAR,
				Map.of("Blockable", "NOT_WEAK", "Separated", "WEAK", "GarKeeps", "WEAK", "Reach", "NOT_WEAK"));
	}

	@Test
	void noGar() {
		assertResults(ActionType.WELL_SEPARATED_NO_GAR,
				Map.of("Blockable", "NOT_STRONG", "Separated", "STRONG", "GarKeeps", "NOT_STRONG", "Reach", "NOT_STRONG"));
	}

	@Test
	void withGarCore() {
		assertResults(ActionType.WELL_SEPARATED_WITH_GAR_CORE, Map.of("Blockable", String.format(ALL, 2),
				"Separated", "NOT_WEAK", "GarKeeps", "NOT_WEAK", "Reach", String.format(REACH, 3)));
	}

	@Test
	void noGarCore() {
		assertResults(ActionType.WELL_SEPARATED_NO_GAR_CORE, Map.of("Blockable", String.format(ALL, 2),
				"Separated", "NOT_WEAK", "GarKeeps", String.format(ALL, 2), "Reach", String.format(REACH, 3)));
	}

	/** the core holds the blocked justice (line 10) and the safety the system blocks it with (line 9) */
	@Test
	void coreHoldsTheBlockingAssumptions() throws Exception {
		Path spec = Files.copy(Path.of(DIR + "Blockable.spectra"), Path.of("TEMP/wellseparation_core.spectra"),
				StandardCopyOption.REPLACE_EXISTING);
		Env.resetEnv();
		GameInput gi = new SpectraInputProviderNoIDE(true).getGameInput(spec.toString());
		TranslationProvider.translate(gi, DefaultTranslators.getDefaultTranslators());
		RunConfig config = new RunConfig("core", ActionType.WELL_SEPARATED_NO_GAR_CORE);
		GameModel model = DoWork.doWork(config.type, gi, config, spec.toString(), "", new SpecRun.TimeHelper(0, new HashMap<>()),
				new SpecRun.OrderHelper(new HashMap<>(), Env.getFactory(), false), "Blockable.spectra").getMiddle();
		Files.delete(spec);
		Set<Integer> lines = new WellSeparationChecker().computeCore(model, Systems.NONE, Positions.ALL).stream()
				.map(b -> b.traceId).collect(Collectors.toSet());
		assertEquals(Set.of(9, 10), lines);
	}
}
