/*
 * Builds a symbolic game model from a GameInput by calling BDDGenerator, and records timing and
 * BDD variable-order snapshots around that call through the shared TimeHelper and OrderHelper. The
 * partition hyperparameter from the RunConfig picks the transition-function layout of the
 * generated model. One constructor reuses helpers supplied by a caller, so stats collect in the
 * caller's maps. The other builds fresh helpers and empty stat maps. run() must be called before
 * getManager or getTracker reflect the built model, since it swaps in a new ModelInfo.
 */
package tau.smlab.syntech.royrun.createmodel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.javabdd.BDDFactory;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.bddgenerator.BDDGenerator;
import tau.smlab.syntech.bddgenerator.sfa.SFAGeneratorFactory;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;
import tau.smlab.syntech.royrun.run.SpecRun;

/**
 * Helper class for handling and running the original CreateGameModel
 */
public class CreateGameModelOriginal {
	//helpers
	private BDDFactory factory;
	/**
	 * ANSI escape sequences that switch terminal bold on and reset all attributes, wrapped around
	 * messages in printBold.
	 */
	private static final String BOLD_START = "\033[1m";
	private static final String BOLD_END = "\033[0m";
	//config
	protected RunConfig runConfig;
	
	
	private GameModel model;
	private GameInput input;
	private ModelInfo manager; // tracks features
	private static final String LINE_SEPARATOR = "-----------------------------------------------------------------------------------";
	private SpecRun.TimeHelper time;
	private SpecRun.OrderHelper order;
	private boolean verbose;
	private String specPath;

	//helper for subprocess usage
	public CreateGameModelOriginal(GameInput gi, BDDFactory factory, RunConfig runConfig, SpecRun.TimeHelper timeHelper, SpecRun.OrderHelper orderHelper, boolean verbose) {
		this.input = gi;
		this.time = timeHelper;
		this.order = orderHelper;
		this.factory = factory;
		this.runConfig = runConfig;
		this.verbose = verbose;
	}
	/**
	 * Create new CreateGameModel instance with RunConfig specified
	 * @param gi GameInput to implement game for
	 * @param factory Factory
	 * @param runConfig RunConfig
	 */
	public CreateGameModelOriginal(GameInput gi, BDDFactory factory,  RunConfig runConfig) {
		// Creates its own empty order and runtime-stat maps, reachable only through the new
		// helpers, and starts the time helper from the current clock.
		this.verbose = false;
		final Map<FinalizedRunData.OrderTypes, Pair<int[], Integer>> orders = new HashMap<>();
		final Map<FinalizedRunData.RuntimeStatType, Long> runtimeStats = new HashMap<>();
		this.input = gi;
		long lastCapturedTime = System.currentTimeMillis();
		this.time = new SpecRun.TimeHelper(lastCapturedTime, runtimeStats);
		this.order = new SpecRun.OrderHelper(orders, factory, verbose);
		this.factory = factory;
		this.manager = new ModelInfo();
		this.runConfig = runConfig;
	}
	
	/**
	 * Run CreateGameModel instance. Builds up the game's BDDS
	 */
	public GameModel run() {
		if (this.verbose) {
			printBold("Running Config: " + runConfig.toConfigString(), true);
		}
			try {

				// Returns at once when specPath is null; otherwise prints the spec's first
				// non-blank line, or a notice if there is none.
				printFirstNonEmptyLine(this.specPath);
				// Enabled before generation so the factory may reorder variables while the model's
				// BDDs are built.
				factory.enableReorder();
				// Each time capture is paired with an order capture under the matching stage, so a
				// stage's runtime and variable order can be read side by side.
				time.captureAddTime(FinalizedRunData.RuntimeStatType.INITIAL_BDD);
				order.captureOrder(FinalizedRunData.OrderTypes.PRE_ROYBDD, "RIGHT AFTER FIRST STEP");
				
				time.captureAddTime(FinalizedRunData.RuntimeStatType.HEURISTICS);
				order.captureOrder(FinalizedRunData.OrderTypes.POST_HEURISTICS, "BEFORE SECOND STEP");

				// run the game model creator
				model = BDDGenerator.generateGameModel(
						input,
						BDDGenerator.TraceInfo.ALL,
						false,
						convertPartition((FinalizedRunData.PartitionedOption) runConfig.getAssignment(HyperparamAssignments.ConfigHyperparam.PARTITIONED)),
						false,
						SFAGeneratorFactory.TriggerSFAGeneratorType.SIMPLE,
						SFAGeneratorFactory.RegExpSFAGeneratorType.SYMBOLIC);

				// A fresh ModelInfo after generation means the manager and its tracker describe
				// only this run.
				this.manager = new ModelInfo();

				// Captured right after generation, so SECOND_STEP covers the generateGameModel
				// call.
				time.captureAddTime(FinalizedRunData.RuntimeStatType.SECOND_STEP);
				order.captureOrder(FinalizedRunData.OrderTypes.POST_SECOND_STEP,"BEFORE REALIZABILITY STEP");

				if (verbose) {
					// Shows the reorder method in effect after generation, which may matter when
					// comparing variable orders.
					System.out.println("REORDER METHOD: " + factory.getReorderMethod());
				}
				if (verbose) {
					System.out.println("SECOND STEP TIME: "
							+ time.get(FinalizedRunData.RuntimeStatType.SECOND_STEP));
				}
				return model;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a ClassCastException from casting the PARTITIONED
				// assignment, is printed and then rethrown with a fixed message and no cause
				// attached.
				throw new RuntimeException("FAILED AT FIRST STEP");
			}

	}



	/**
	 * Maps each PartitionedOption to the TransFuncType of the same name. A null argument makes the
	 * switch throw NullPointerException before the default case is reached.
	 */
	private PlayerModule.TransFuncType convertPartition(FinalizedRunData.PartitionedOption optPart) {
		switch(optPart) {
			case SINGLE_FUNC: return PlayerModule.TransFuncType.SINGLE_FUNC;
			case DECOMPOSED_FUNC: return PlayerModule.TransFuncType.DECOMPOSED_FUNC;
			case PARTIAL_DECOMPOSED_FUNC: return PlayerModule.TransFuncType.PARTIAL_DECOMPOSED_FUNC;
			default:
				throw new IllegalArgumentException("Unexpected PartitionedOption: " + optPart);
		}
	}
	/**
	 * Read errors are reported on standard error and swallowed, so spec printing never stops
	 * run().
	 */
	private void printFirstNonEmptyLine(String filePath) {
		if(filePath == null) {return;}
		try {
			String firstNonEmptyLine = getFirstNonEmptyLine(filePath);

			if (firstNonEmptyLine != null) {
				System.out.println("IMPORT:" + firstNonEmptyLine);
			} else {
				System.out.println("The spec file is empty or contains only empty lines.");
			}
		} catch (IOException e) {
			System.err.println("Error reading spec file: " + e.getMessage());
		}
	}
	/**
	 * Reads the whole file into memory and skips lines that are empty after trimming. For lines
	 * "", "  ", "spec X" the result is "spec X"; a file of only blank lines gives null.
	 */
	private String getFirstNonEmptyLine(String filePath) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(filePath));
		return lines.stream()
				.filter(line -> !line.trim().isEmpty()) // Filter non-empty lines
				.findFirst()
				.orElse(null); // Return the first non-empty line or null if none
	}
	/**
	 * With seperator true the message sits between two separator lines; otherwise only the bold
	 * line prints.
	 */
	private void printBold(String message, boolean seperator) {
		if(seperator)
			System.out.println(LINE_SEPARATOR);
		System.out.println(BOLD_START + message + BOLD_END);
		if(seperator)
			System.out.println(LINE_SEPARATOR);

	}
	/**
	 * Depends on manager being set, which the second constructor and run() do.
	 */
	public ModelTracker getTracker() {
		return manager.tracker;
	}

	public void setVerbose(boolean b) {
		this.verbose = b;
	}

	public ModelInfo getManager() {
		return manager;
	}
}
