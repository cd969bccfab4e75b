/*
 * Runs one synthesis job on a Spectra spec file and returns its results, timings and BDD variable
 * orders as a FinalizedRunData. The run optionally starts a Python process, resets the BDD
 * environment, and copies the spec into a temp file whose pattern import is replaced by the
 * configured one. It then parses and translates that file into a GameInput, prunes it, and hands
 * everything to DoWork. The TimeHelper and OrderHelper built at the start of each run are shared
 * with DoWork and the result builder, and they fill maps that start with -1 placeholders. The
 * finally block resets Env and the factory and deletes the temp file, whether the work returned or
 * threw.
 */
package tau.smlab.syntech.royrun.run;

import static tau.smlab.syntech.roylowlevel.run.FinalizedRunData.OrderTypes.POST_WORK;
import static tau.smlab.syntech.roylowlevel.run.FinalizedRunData.RuntimeStatType.TOTAL_TIME;
import static tau.smlab.syntech.roylowlevel.run.FinalizedRunData.RuntimeStatType.WORK_TIME;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.javabdd.BDDFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.TriggerConstraint;
import tau.smlab.syntech.gameinput.model.Variable;
import tau.smlab.syntech.gameinput.spec.DefineReference;
import tau.smlab.syntech.gameinput.spec.PrimitiveValue;
import tau.smlab.syntech.gameinput.spec.Spec;
import tau.smlab.syntech.gameinput.spec.SpecExp;
import tau.smlab.syntech.gameinput.spec.SpecRegExp;
import tau.smlab.syntech.gameinput.spec.VariableReference;
import tau.smlab.syntech.gameinputtrans.TranslationProvider;
import tau.smlab.syntech.gameinputtrans.translator.DefaultTranslators;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.games.gr1.GR1GameImplC;
import tau.smlab.syntech.games.rabin.RabinGameImplC;
import tau.smlab.syntech.jtlv.BDDPackage;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.OrderTypes;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.RuntimeStatType;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments.ConfigHyperparam;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;
import tau.smlab.syntech.royrun.modelstruct.PythonProcess;
import tau.smlab.syntech.royrun.work.DoWork;
import tau.smlab.syntech.spectragameinput.SpectraInputProviderNoIDE;

public class SpecRun {

	/**
	 * Printed by printBold above and below the message only when its flag is set.
	 */
	private final static String LINE_SEPARATOR = "-----------------------------------------------------------------------------------";;

	protected RunConfig runConfig;
	int lastFacNodeSize = 0;
	protected final boolean free = true;

	/**
	 * changeImportStatement picks between the reduced and the full pattern file using the
	 * NEW_PATTERN hyperparameter.
	 */
	private static final String REDUCED_PATTERN_FILE_NAME = "DwyerPatternsNewReduced.spectra";
	private static final String PATTERN_FILE_NAME = "DwyerPatternsNew.spectra";
	private static final String PATTERN_FILE_NAME_COMBINED = "DwyerPatternsNewAndOld.spectra";



	Map<Integer, Long> yToMilisec = new HashMap<>();
	Map<Integer, Long> zToMilisec = new HashMap<>();



	protected int[] savedOrder;

	/**
	 * Replaced on every call to run and passed on to DoWork and the builder, so timings never
	 * carry over between runs.
	 */
	private TimeHelper timeHelper;
	private OrderHelper orderHelper;


	/**
	 * Set by getGameInput and then pruned in place by fixGameInput before DoWork reads it.
	 */
	private GameInput input;
	/**
	 * Taken from Env.TRUE() after initializeBDD, so it belongs to the BDD package that was just
	 * selected.
	 */
	private BDDFactory factory;

	private boolean verbose = true;

	private static final String BOLD_START = "\033[1m";  // ANSI code for bold text
	private static final String BOLD_END = "\033[0m";    // ANSI code for reset

	/**
	 * Wraps the message in pipes and bold/reset codes; every call in run passes false, so no
	 * separator lines are printed there.
	 */
	private void printBold(String message, boolean sepereate) {
		// Print the separator lines before and after the message if requested
		if (sepereate)System.out.println(LINE_SEPARATOR);
		System.out.println(BOLD_START + "|" + message + "|" + BOLD_END);
		if (sepereate)System.out.println(LINE_SEPARATOR);
	}



	public SpecRun( RunConfig runConfig) {
		super();
		this.runConfig = runConfig;
	}


	/**
	 * Main run method
	 * @param specPath - spec to run
	 */
	public FinalizedRunData run(String specPath) {


		//connect to python process
		if(runConfig.TRANS_METHOD_NAME!= null && (!runConfig.TRANS_METHOD_NAME.equals(""))) {
			// The Python process is started only when a trans method name is non-null and
			// non-empty; the dummy execute is a first round trip, and any failure ends the JVM
			// with status 1 instead of continuing without the process.
			try {
				PythonProcess.start();
				PythonProcess.execute("dummy");
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}


		// Taken before the Env reset and the library load, so TOTAL_TIME includes this setup.
		long totalStartTime = System.currentTimeMillis();
		// Clears BDD state that an earlier run in the same JVM may have left behind.
		Env.resetEnv();

		Map<RuntimeStatType, Long> runtimeStats = new HashMap<>();
		Map<OrderTypes, Pair<int[], Integer>> orders = new HashMap<>();



		// Needs StaticVariableOrdering on java.library.path, or an UnsatisfiedLinkError stops the
		// run before any work.
		System.loadLibrary("StaticVariableOrdering");

		initializeBDD();

		factory = Env.TRUE().getFactory();
		this.timeHelper = new TimeHelper(totalStartTime, runtimeStats);
		// Verbose is true, so each captured order is printed with its node count.
		this.orderHelper = new OrderHelper(orders, factory, true);

		// Copy the spec to a temporary file with the pattern import replaced
		String tempSpecPath = createTempSpecModifiedImport(specPath );
		// The outer try exists only so the finally cleanup covers every later step.
		try {
			try {
				input = getGameInput(tempSpecPath);
				fixGameInput();
			} catch (Exception e) {
				// The parse error is printed and then replaced by a generic exception; the finally
				// still deletes the temp file.
				e.printStackTrace();
				throw new RuntimeException("FAILED AT FIRST STEP");
			}
			// changeImportStatement put the configured import on the first line, so this reports
			// that pattern file resolved against the TEMP directory.
			System.out.println("IMPORT USED: " + extractImport(tempSpecPath));

			String fileName = FHelpers.getFileNameFromPath(specPath);




			// These are static flags, so they stay set for every later GR1 or Rabin game in this
			// JVM.
			setFirmanSettings();


			// In the triple, the left holds the result text and its data assignments, the middle
			// holds the game model, and the right holds the ModelInfo.
			Triple<Pair< String, Map<DataType, String>>, GameModel, ModelInfo> out = DoWork.doWork(runConfig.type, input, runConfig, tempSpecPath, extractImport(tempSpecPath),  timeHelper, orderHelper, fileName);
			String result = out.getLeft().getLeft();
			// Copied into a HashMap so the ModelInfo assignments can be merged in; when a key
			// appears in both, the ModelInfo value wins.
			Map<DataType, String> assignments = new HashMap<>(out.getLeft().getRight());
			assignments.putAll(out.getRight().ass);
			GameModel model = out.getMiddle();
			ModelInfo tracker = out.getRight();


			printBold("RESULT: " + result, false);
			// Records the span since timeHelper's last capture, which is the run start unless
			// DoWork captured in between.
			timeHelper.captureAddTime(WORK_TIME);
			timeHelper.addTime(TOTAL_TIME, totalStartTime);
			orderHelper.captureOrder(POST_WORK, Arrays.toString(factory.getVarOrder()));
			// Writes the elapsed total over the value set two lines earlier and then freezes the
			// map, so no time can be recorded through timeHelper after this.
			timeHelper.addTotalTime(TOTAL_TIME);
			printBold("WORK TIME: " + timeHelper.get(WORK_TIME) + "ms", false);
			printBold("TOTAL TIME: " + timeHelper.get(TOTAL_TIME) + "ms", false);

			FinalizedRunDataBuilder builder = new FinalizedRunDataBuilder(runConfig, input, factory);
			FinalizedRunData data;
			// The builder overload that takes a tracker is used only when ModelInfo carries one.
			if(tracker.tracker==null) {
				data = builder.build(specPath, tempSpecPath, timeHelper, orderHelper,   model, result, assignments);
			}else {
				data = builder.build(specPath,tempSpecPath, tracker.tracker,  timeHelper, orderHelper,  model, result, assignments);
			}

			return data;
		} finally {
			Env.resetEnv();
			Env.getFactory().reset();
			cleanupTempSpec(tempSpecPath);
		}

	}



	/**
	 * Turns on early fixpoint detection, fixpoint recycling and simultaneous conjunction
	 * abstraction for both game solvers, plus their early stop on initial states.
	 */
	private void setFirmanSettings() {
		GR1GameImplC.DETECT_FIX_POINT_EARLY = true;
		GR1GameImplC.STOP_WHEN_INITIALS_LOST = true;
		GR1GameImplC.USE_FIXPOINT_RECYCLE = true;
		GR1GameImplC.SIMULTANEOUS_CONJUNCTION_ABSTRACTION = true;

		RabinGameImplC.DETECT_FIX_POINT_EARLY = true;
		RabinGameImplC.STOP_WHEN_WIN_FROM_SOME_INITIALS = true;
		RabinGameImplC.USE_FIXPOINT_RECYCLE = true;
		RabinGameImplC.SIMULTANEOUS_CONJUNCTION_ABSTRACTION = true;
	}

	/**
	 * Trigger names come from one counter across aux, sys and env in that order; for example, two
	 * aux triggers and one sys trigger become $TRIGGER:0, $TRIGGER:1 and $TRIGGER:2. Constraints
	 * whose spec equals TRUE are dropped next, and then sys and env variables that no remaining
	 * constraint or trigger mentions are removed.
	 */
	private void fixGameInput() {
		AtomicInteger i = new AtomicInteger();
		input.getAux().getTriggers().forEach(x-> x.setName("$TRIGGER:"+ i.getAndIncrement()));
		input.getSys().getTriggers().forEach(x-> x.setName("$TRIGGER:"+ i.getAndIncrement()));
		input.getEnv().getTriggers().forEach(x-> x.setName("$TRIGGER:"+ i.getAndIncrement()));

		// toList collects the matches first, so the removals below do not change a list while it
		// is being streamed.
		List<Constraint> toRemoveSys = input.getSys().getConstraints().stream().filter(x-> x.getSpec().equals(new PrimitiveValue("TRUE"))).toList();
		List<Constraint> toRemoveEnv = input.getEnv().getConstraints().stream().filter(x-> x.getSpec().equals(new PrimitiveValue("TRUE"))).toList();

		toRemoveEnv.forEach(con-> {input.getEnv().removeConstraint(con);});
		toRemoveSys.forEach(con-> {input.getSys().removeConstraint(con);});

		// Usage is collected from the sys, aux and env constraints plus the env and sys triggers;
		// aux variables themselves are never pruned.
		List<Constraint> allCons = Stream.of(
				input.getSys().getConstraints(),
				input.getAux().getConstraints(),
				input.getEnv().getConstraints(),
				input.getEnv().getTriggers().stream().map(trigger -> (Constraint) trigger).toList(),
				input.getSys().getTriggers().stream().map(trigger -> (Constraint) trigger).toList()
		).flatMap(List::stream).toList();

		// Membership depends on Variable's equals and hashCode.
		Set<Variable> usedVars = allCons.stream()
				.flatMap(x -> this.getVar(x).stream())
				.collect(Collectors.toSet());

		Set<Variable> unusedSys = input.getSys().getVars().stream()
				.filter(x -> !usedVars.contains(x))
				.collect(Collectors.toSet());

		Set<Variable> unusedEnv = input.getEnv().getVars().stream()
				.filter(x -> !usedVars.contains(x))
				.collect(Collectors.toSet());

		// removeAll changes the lists that getVars returns, so the pruning is visible in the
		// GameInput.
		input.getSys().getVars().removeAll(unusedSys);
		input.getEnv().getVars().removeAll(unusedEnv);

		Set<Variable> unused = new HashSet<>(unusedSys);
		unused.addAll(unusedEnv);

		System.out.println("Vars Removed:" + unused);




	}


	/**
	 * A trigger is scanned through both of its regexps, and any other constraint through its spec
	 * tree.
	 */
	private List<Variable> getVar(Constraint con) {
		if(con instanceof TriggerConstraint) {
			return extractAllVariables((TriggerConstraint) con);
		}else {
			List<Variable> out = new ArrayList<>();
			recGetVarsHelper(con.getSpec(), out);
			return out;
		}
	}

	/**
	 * A variable reference adds its variable and any index variables, while a define reference
	 * adds only its index variables, not its body. A past-LTL operator stops the descent, so
	 * variables that appear only under such operators are not counted as used. Other spec kinds
	 * add nothing, and duplicates are kept.
	 */
	private void recGetVarsHelper(Spec spec, List<Variable> out) {
		if(spec instanceof VariableReference) {
			VariableReference vr = (VariableReference)spec;
			out.add(vr.getVariable());
			if(vr.getIndexVars()!=null) {
				out.addAll(vr.getIndexVars().values());
			}
		}else if(spec instanceof DefineReference) {
			DefineReference dr = (DefineReference) spec;
			if(dr.getIndexVars()!=null) {
				out.addAll(dr.getIndexVars().values());
			}
		}else if(spec instanceof SpecExp) {
			SpecExp se = (SpecExp)spec;
			if(se.getOperator().isPastLTLOp()) {
				return;
			}
			for( Spec s : se.getChildren()) {
				recGetVarsHelper(s, out);
			}
		}else if(spec instanceof SpecRegExp) {
			out.addAll(((SpecRegExp)spec).getVariables());
		}
	}

	/**
	 * Scans the effect regexp before the init regexp and returns the result in a new list.
	 */
	public List<Variable> extractAllVariables(TriggerConstraint con) {
		List<Variable> variables = new ArrayList<Variable>();
		recGetVarsHelper(con.getEffectSpecRegExp(), variables);
		recGetVarsHelper(con.getInitSpecRegExp(), variables);
		return new ArrayList<>(variables);
	}



	/**
	 * The file goes into TEMP under the working directory and is named after the current
	 * millisecond; createDirectories does nothing if TEMP already exists.
	 */
	private String createTempSpecModifiedImport(String originalSpecPath ) {
		try {
			// Use the current working directory as the project root
			Path projectRoot = Paths.get("").toAbsolutePath();

			// Define the path for the TEMP directory
			Path tempDir = projectRoot.resolve("TEMP");

			// Create the TEMP directory if it doesn't exist
			Files.createDirectories(tempDir);
			if(!Files.exists(tempDir)) {
				System.out.println("TEMP directory doesn't exist");
				System.exit(1);
			}

			// Create a unique temporary file in the TEMP directory
			String uniqueFileName = "temp_" + System.currentTimeMillis() + ".spectra";
			Path tempSpecPath = tempDir.resolve(uniqueFileName);

			// Read original spec file
			List<String> lines = Files.readAllLines(Paths.get(originalSpecPath));

			// Replace the pattern import statement
			lines = changeImportStatement(lines);

			// Write the modified content to the new temporary file
			Files.write(tempSpecPath, lines);

			return tempSpecPath.toString();
		} catch (IOException e) {
			throw new RuntimeException("Failed to create temporary spec file", e);
		}
	}

	private List<String> changeImportStatement(List<String> lines) {
		// Remove any existing pattern import and prepend the configured one
		List<String> modifiedLines = new ArrayList<>();
		// Drops every line containing both "import" and "DwyerPattern" unless it begins with // at
		// column 0, so an indented comment still counts. Zero such lines is allowed and more than
		// one throws. For example, a spec importing DwyerPatterns.spectra on its third line, run
		// with NEW_PATTERN true, loses that line and gains the reduced import as its first line.
		int dwyerPatternImportCount = 0;

		// Loop through the lines to remove lines containing 'DwyerPatterns' and count them
		for (String line : lines) {
			// Check if the line contains 'import' but ignore lines that start with '//' (commented out)
			if (line.contains("import") && !line.startsWith("//") && line.contains("DwyerPattern")) {
				dwyerPatternImportCount++;
				// Skip adding lines with 'DwyerPatterns' (ignoring commented-out ones)
			}
			else {
				modifiedLines.add(line);
			}
		}

		// If there is more than one import line containing 'DwyerPatterns', throw an error
		if (dwyerPatternImportCount > 1) {
			throw new RuntimeException("Error: More than one import line for DwyerPatterns found in the spec file.");
		}




		// Determine the new import statement based on configuration (REDUCED_PATTERN or PATTERN)
		String newImportStatement = (Boolean) runConfig.getAssignment(ConfigHyperparam.NEW_PATTERN )
				? "import \"" + REDUCED_PATTERN_FILE_NAME + "\""
				: "import \"" + PATTERN_FILE_NAME + "\"";

		// Add the new import statement to the very first line
		modifiedLines.add(0, newImportStatement);

		return modifiedLines;

	}

	/**
	 * A failed delete is reported but not thrown, so it cannot hide the run's result or exception
	 * when called from the finally.
	 */
	private void cleanupTempSpec(String tempSpecPath) {
		try {
			Files.deleteIfExists(Paths.get(tempSpecPath));
		} catch (IOException e) {
			// Log the error but don't throw, as cleanup is secondary
			System.err.println("Warning: Failed to delete temporary file: " + tempSpecPath);
			e.printStackTrace();
		}
	}


	/**
	 * Selects the BDD package and version from the config; with reordering disabled, the package
	 * does not change the variable order on its own.
	 */
	protected void initializeBDD() {
		BDDPackage.setCurrPackage(runConfig.getPACKAGE_TYPE(), runConfig.getPACKAGE_VERSION());
		Env.disableReorder();
	}


	/**
	 * Env SAFETY constraints are relabeled STATE_INV before the default translators run, and the
	 * Buchi intersection reduction is applied only when its hyperparameter is true.
	 */
	protected GameInput getGameInput(String path) throws Exception {
		GameInput gi = new SpectraInputProviderNoIDE(true).getGameInput(path);
		for (Constraint v : gi.getEnv().getConstraints()) {
            if( v.getKind() ==  Constraint.Kind.SAFETY )
                v.setKind(Constraint.Kind.STATE_INV);
        }
		TranslationProvider.translate(gi, DefaultTranslators.getDefaultTranslators());
		if ((Boolean) runConfig.getAssignment(ConfigHyperparam.BUCHI_INTERSECTION))
			IntersectionBuchiReduction.reducePatterns(gi);
		return gi;
	}



	/**
	 * Prints the config and the path, then exits the JVM with status 0.
	 */
	void handleException(String specPath, Exception e) {
		// Print the exception

		System.out.println("Run Level - Config ID: " + runConfig.toConfigString());
		System.out.println("Run Level - PATH: " + specPath);

		e.printStackTrace();

		System.exit(0);// do not go on

	}

	// Timing functions
	public static class TimeHelper {
		/**
		 * Public, and replaced by an unmodifiable view once addTotalTime runs.
		 */
		public Map<RuntimeStatType, Long> runtimeStats;
		private long lastCapturedTime;
		private final long initialTime;

		/**
		 * Every stat starts at -1 to mean not recorded; the map is the one run created, not a
		 * copy.
		 */
		public TimeHelper(long initialTime, Map<RuntimeStatType, Long> runtimeStats) {
			this.lastCapturedTime = initialTime;
			this.initialTime = initialTime;
			this.runtimeStats = runtimeStats;

			for (RuntimeStatType type : RuntimeStatType.values()) {
				runtimeStats.put(type, -1L);
			}
		}

		/**
		 * Returns the milliseconds since the previous capture and moves the mark; created at 1000
		 * and called at 1250 it returns 250, and a next call at 1300 returns 50.
		 */
		public long captureTimeUpdateCurrent() {
			long currentTime = System.currentTimeMillis();
			long elapsedTime = currentTime - lastCapturedTime;
			lastCapturedTime = currentTime;
			return elapsedTime;
		}

		public void captureAddTime(RuntimeStatType statType) {
			long elapsedTime = captureTimeUpdateCurrent();
			runtimeStats.put(statType, elapsedTime);
		}


		void addTotalTime(RuntimeStatType statType) {
			runtimeStats.put(statType, System.currentTimeMillis() - initialTime);
			runtimeStats = Collections.unmodifiableMap(runtimeStats);
		}

		/**
		 * Unboxes the stored value; since every type was prefilled, an unrecorded stat returns -1.
		 */
		public long get(RuntimeStatType statType) {
			return runtimeStats.get(statType);
		}

		public void addTime(RuntimeStatType statType, long time) {
			runtimeStats.put(statType, time);
		}
	}

	/**
	 * Keeps, for each OrderTypes, the factory's variable order at capture time and its node count,
	 * starting as an empty array with -1.
	 */
	public static class OrderHelper {
		public final Map<OrderTypes, Pair<int[], Integer>> orders;
		private final BDDFactory factory;
		private final boolean verbose;

		public OrderHelper(Map<OrderTypes, Pair<int[], Integer>> orders, BDDFactory factory, boolean verbose) {
			this.orders = orders;
			this.factory = factory;
			this.verbose = verbose;

			for (OrderTypes order : OrderTypes.values()) {
				orders.put(order, Pair.of(new int[0], -1));
			}
		}

		public void captureOrder(OrderTypes order, String text) {
			// Cloned so the stored array does not share storage with the array the factory
			// returned.
			int[] orderTemp = factory.getVarOrder().clone();
			orders.put(order, Pair.of(orderTemp, factory.getNodeNum()));

			if (verbose) {
				System.out.println("NodeNum: " + factory.getNodeNum() + "; " + text + ": " + Arrays.toString(orderTemp));
			}
		}
	}


	/**
	 * Takes the first trimmed line that starts with "import" and has two distinct quote marks,
	 * skipping any others. It resolves the quoted text against the spec's directory, so
	 * "../lib/p.spectra" in /proj/TEMP/x.spectra gives /proj/lib/p.spectra. Returns null when no
	 * line matches, and a path with no parent fails and is wrapped.
	 */
	public static String extractImport(String specPath) {
		try {
			List<String> lines = Files.readAllLines(Paths.get(specPath));

			// Resolve the directory of the spec file to handle relative paths
			Path specDir = Paths.get(specPath).getParent();

			for (String line : lines) {
				String trimmedLine = line.trim();
				if (trimmedLine.startsWith("import")) {
					int startQuote = trimmedLine.indexOf('"');
					int endQuote = trimmedLine.lastIndexOf('"');
					if (startQuote != -1 && endQuote != -1 && startQuote < endQuote) {
						String importPath = trimmedLine.substring(startQuote + 1, endQuote);
						// Resolve the path relative to specDir and normalize it

						return specDir.resolve(importPath).normalize().toString();
					}
				}
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * A null path is ignored silently, and the line is printed untrimmed after an IMPORT prefix.
	 */
	public static void printFirstNonEmptyLine(String filePath) {
		// Check if the file path is null
		if (filePath == null) {
			return;
		}

		// Reuse the getFirstNonEmptyLine method to find the first non-empty line
		String firstNonEmptyLine = getFirstNonEmptyLine(filePath);

		// Print the result
		if (firstNonEmptyLine != null) {
			System.out.println("IMPORT:" + firstNonEmptyLine);
		} else {
			System.out.println("The spec file is empty or contains only empty lines.");
		}
	}

	/**
	 * Skips whitespace-only lines and returns the first other line as is, or null when there is
	 * none; read errors are wrapped unchecked.
	 */
	public static String getFirstNonEmptyLine(String filePath) {
		try {
			// Read all lines from the file at the specified filePath
			List<String> lines = Files.readAllLines(Paths.get(filePath));

			// Find and return the first non-empty line (ignoring whitespace-only lines)
			return lines.stream()
					.filter(line -> !line.trim().isEmpty())  // Filter out lines that are empty or contain only whitespace
					.findFirst()  // Get the first non-empty line
					.orElse(null);  // Return null if no non-empty lines are found
		} catch (Exception e) {
			// Wrap any exceptions in a RuntimeException
			throw new RuntimeException(e);
		}
	}


}
