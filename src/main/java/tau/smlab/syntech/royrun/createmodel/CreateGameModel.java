/*
 * Builds a GameModel from a GameInput in three BDD generation stages, with variable-order
 * heuristics and timing and order snapshots between them. run() drives the flow. The first part is
 * generated with dynamic reordering off, and ModelInfo then creates the constraint tracker. Order
 * manipulation and static variable sorting follow, then the factory's auto-reorder is switched on.
 * The second part adds constraints in the order ConstraintSorter returns, then checks the justice
 * order and may re-sort justices and verify the tracker. The third part builds transition
 * functions. The model, manager's tracker and verify flag are set by the first step and read by
 * the later ones, so the steps must run in this order.
 */
package tau.smlab.syntech.royrun.createmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.sf.javabdd.BDDFactory;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.bddgenerator.BDDGenerator;
import tau.smlab.syntech.bddgenerator.sfa.SFAGeneratorFactory.RegExpSFAGeneratorType;
import tau.smlab.syntech.bddgenerator.sfa.SFAGeneratorFactory.TriggerSFAGeneratorType;
import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.roylowlevel.general.FHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.DataType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.GroupAux;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.GroupOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.IncrementalAdditionOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.IncrementalJusticesOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.OrderTypes;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.PartitionedOption;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.RuntimeStatType;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.StaticOrderingMethod;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments.ConfigHyperparam;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.run.OrderManipulation;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker.ConType;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker.OfPlayer;
import tau.smlab.syntech.royrun.modelstruct.ConstraintSorter;
import tau.smlab.syntech.royrun.modelstruct.JusticeSorter;
import tau.smlab.syntech.royrun.modelstruct.ModelInfo;
import tau.smlab.syntech.royrun.modelstruct.ModelTrackerVerify;
import tau.smlab.syntech.royrun.modelstruct.VariableSorter;
import tau.smlab.syntech.royrun.run.SpecRun;

public class CreateGameModel {
	/**
	 * BDD Factory
	 */
	private final BDDFactory factory;
	/**
	 * ANSI escape that starts bold terminal text; BOLD_END resets all text attributes.
	 */
	private static final String BOLD_START = "\033[1m";

	private static final String BOLD_END = "\033[0m";
	protected final RunConfig runConfig;
	private GameModel model;
	private final GameInput input;
	/**
	 * Owns the tracker created in firstStepGameModel; the sorters and order manipulation all read
	 * and change state through it.
	 */
	public final ModelInfo manager;
	private static final String LINE_SEPARATOR = "-----------------------------------------------------------------------------------";

	private final SpecRun.TimeHelper time;
	private final SpecRun.OrderHelper order;
	private final boolean verbose;
	private String specPath;

	/**
	 * A graph is created only when this flag and the CREATE_GRAPH hyperparameter are both true.
	 */
	private boolean createGraph = false;

	public void setCreateGraph(boolean createGraph) {
		this.createGraph = createGraph;
	}

	/**
	 * Set from the VERIFICATION hyperparameter in firstStepGameModel and read in
	 * secondStepGameModel, so it stays false until the first step has run.
	 */
	private boolean verify;

	public CreateGameModel(GameInput gi, BDDFactory factory, RunConfig runConfig, SpecRun.TimeHelper timeHelper,
			SpecRun.OrderHelper orderHelper, boolean verbose, boolean createGraph) {
		input = gi;
		time = timeHelper;
		order = orderHelper;
		this.factory = factory;
		this.runConfig = runConfig;
		this.manager = new ModelInfo();
		this.verbose = verbose;
		this.createGraph = createGraph;

		// The fields are assigned before this check, so a null factory still fails construction
		// with a RuntimeException.
		if (factory == null)
			throw new RuntimeException("FAC CANT BE NULL");

	}

	/**
	 * Works on a deep copy of the given game input with its own clock and order
	 * helpers.
	 */
	public CreateGameModel(GameInput gi, BDDFactory factory, RunConfig runConfig) {

		GameInput copiedGI = FHelpers.deserialize(FHelpers.serialize(gi), GameInput.class);
		// This constructor fixes verbose to false, leaves createGraph false and specPath null, and
		// builds fresh helpers over empty stat and order maps.
		this.verbose = false;
		Map<OrderTypes, Pair<int[], Integer>> orders = new HashMap<>();
		Map<RuntimeStatType, Long> runtimeStats = new HashMap<RuntimeStatType, Long>();
		input = copiedGI;
		// initialize clock
		long lastCapturedTime = System.currentTimeMillis();
		time = new SpecRun.TimeHelper(lastCapturedTime, runtimeStats);
		order = new SpecRun.OrderHelper(orders, factory, this.verbose);
		this.factory = factory;
		this.manager = new ModelInfo();
		this.runConfig = runConfig;

	}

	public CreateGameModel(GameInput gi, BDDFactory factory, RunConfig runConfig, boolean doEnv, boolean doSys) {
		this(gi, factory, runConfig);
	}

	/**
	 * Any exception from any stage is printed and rethrown as a RuntimeException, so callers deal
	 * with no checked exception.
	 */
	public GameModel run() {
		if (verbose)
			printBold("Running Config: " + runConfig.toConfigString(), true);

		try {
			SpecRun.printFirstNonEmptyLine(specPath);
			// Reordering stays off through the first step and the heuristics, so the PRE_ROYBDD
			// snapshot and the static sorting work on an order no automatic reorder has changed.
			Env.disableReorder();
			firstStepGameModel();
			time.captureAddTime(RuntimeStatType.INITIAL_BDD);
			order.captureOrder(OrderTypes.PRE_ROYBDD, "RIGHT AFTER FIRST STEP");

			orderManipulation();
			applyStaticOrdering();
			time.captureAddTime(RuntimeStatType.HEURISTICS);
			order.captureOrder(OrderTypes.POST_HEURISTICS, "BEFORE SECOND STEP");

			// Auto-reorder is configured and enabled only now, for the constraint-adding second
			// step.
			setFacConfigurationsFirstPart();
			Env.enableReorder();
			secondStepGameModel();
			time.captureAddTime(RuntimeStatType.SECOND_STEP);
			order.captureOrder(OrderTypes.POST_SECOND_STEP, "BEFORE REALIZABILITY STEP");

			if (verbose)
				System.out.println("REORDER METHOD: " + factory.getReorderMethod());
			setFacConfigurationsSecondPart();
			return model;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("FAILED AT FIRST STEP");
		}

	}

	/**
	 * DECOMPOSED_FUNC_NEW maps to the same DECOMPOSED_FUNC type as DECOMPOSED_FUNC. The two differ
	 * only through the boolean that secondStepGameModel passes to the third part.
	 */
	private PlayerModule.TransFuncType convertPartition(PartitionedOption optPart) {
		return switch (optPart) {
			case SINGLE_FUNC -> PlayerModule.TransFuncType.SINGLE_FUNC;
			case DECOMPOSED_FUNC-> PlayerModule.TransFuncType.DECOMPOSED_FUNC;
			case DECOMPOSED_FUNC_NEW -> PlayerModule.TransFuncType.DECOMPOSED_FUNC;
			case PARTIAL_DECOMPOSED_FUNC -> PlayerModule.TransFuncType.PARTIAL_DECOMPOSED_FUNC;
			// This case should never occur if PartitionedOption is fully handled
			default -> throw new IllegalArgumentException("Unexpected PartitionedOption: " + optPart);
		};
	}

	/**
	 * Generates with full trace info, a SIMPLE trigger generator and a SYMBOLIC regexp generator.
	 * The reduced-trigger flag is fixed at false and recorded as the string "false" in
	 * manager.ass.
	 */
	protected void firstStepGameModel() throws Exception {
		Boolean reducedTrigger = false;
		GameModel model = BDDGeneratorRoyNew.generateGameModelFirstPart(input, BDDGenerator.TraceInfo.ALL,convertPartition((PartitionedOption) runConfig.getAssignment(ConfigHyperparam.PARTITIONED)),
				false, TriggerSFAGeneratorType.SIMPLE, RegExpSFAGeneratorType.SYMBOLIC, (Boolean)runConfig.getAssignment(ConfigHyperparam.NEW_TRIGGER), reducedTrigger);
		manager.ass.put(DataType.REDUCED_TRIGGER,Boolean.toString(reducedTrigger));
		this.model = model;

		// For example, createGraph true from the constructor but CREATE_GRAPH false in the config
		// gives a tracker without a graph.
		boolean createGraph = this.createGraph && (Boolean) runConfig.getAssignment(ConfigHyperparam.CREATE_GRAPH);
		verify = (Boolean) runConfig.getAssignment(ConfigHyperparam.VERIFICATION);
		manager.createTracker(input, model, runConfig, createGraph,verify);

	}

	/**
	 * The sorter is always built, but variables are sorted only when STATIC_ORDER is not
	 * NO_STATIC_ORDERING, using the config's VAR_METHOD_NAME.
	 */
	protected void applyStaticOrdering() {
		StaticOrderingMethod toReorder = (StaticOrderingMethod) runConfig.getAssignment(ConfigHyperparam.STATIC_ORDER);
		String method = runConfig.VAR_METHOD_NAME;
		VariableSorter sorter = new VariableSorter(verbose, factory, manager);
		if (toReorder != StaticOrderingMethod.NO_STATIC_ORDERING)
			sorter.sort(toReorder, method);

	}

	private void applyJustIncremental(ConstraintOrderNew order, IncrementalJusticesOption optJust,
			List<ConstraintTracker> originalOrder) {
		JusticeSorter sorter = new JusticeSorter(manager, model, order);
		if (optJust != IncrementalJusticesOption.NO_INCREMENTAL)
			sorter.sort(optJust, originalOrder);
	}

	/**
	 * Returns the trackers in the order the second generation part adds constraints, using the
	 * config's TRANS_METHOD_NAME.
	 */
	private List<ConstraintTracker> calculateAdditionIncremental(ConstraintOrderNew order,
			IncrementalAdditionOption optAdd) {
		ConstraintSorter sorter = new ConstraintSorter(manager, model, order);

		return sorter.sort(optAdd, runConfig.TRANS_METHOD_NAME);

	}

	/**
	 * Needs the tracker from the first step, since the unused domains, domain map and complex
	 * trackers all come from manager.
	 */
	void orderManipulation() {

		GroupAux isGroupAux = (GroupAux) runConfig.getAssignment(ConfigHyperparam.GROUP_AUX);
		boolean isMakeLast = (boolean) runConfig.getAssignment(ConfigHyperparam.MAKE_LAST);
		GroupOption groupOp = (GroupOption) runConfig.getAssignment(ConfigHyperparam.GROUP_OPTION);
		OrderManipulation.handleOrderManipulation(groupOp, false, isMakeLast, manager.getUnusedDomains(),
				manager.getAllDomainsAsMap(), manager.getComplexTrackers(), isGroupAux);

	}

	protected void secondStepGameModel() throws Exception {

		IncrementalAdditionOption optAdd = (IncrementalAdditionOption) runConfig
				.getAssignment(ConfigHyperparam.INCREMENTAL_ADDITION);
		IncrementalJusticesOption optJust = (IncrementalJusticesOption) runConfig
				.getAssignment(ConfigHyperparam.INCREMENTAL_JUSTICES);

		// Every input constraint must map to exactly one tracker, or building the order throws.
		ConstraintOrderNew order = buildConOrderNew();

		List<ConstraintTracker> originalOrder = order.originalOrder;
		List<ConstraintTracker> finalOrder = calculateAdditionIncremental(order, optAdd);

		BDDGeneratorRoyNew.generateGameModelSecondPart(model, input, BDDGenerator.TraceInfo.ALL, false, finalOrder,
				manager.tracker);
		// Runs before the justices are re-sorted, so it compares the model's justices with the
		// input order.
		verifyJustice(model, runConfig, originalOrder);

		// just incremental
		if (optJust != IncrementalJusticesOption.NO_INCREMENTAL)
			applyJustIncremental(order, optJust, originalOrder);

		if (verify) {
			ModelTrackerVerify.verifyTrackerFromGameModel(this.getTracker(), model, input);
		}
		PartitionedOption optPart = (PartitionedOption) runConfig.getAssignment(ConfigHyperparam.PARTITIONED);
		// The flag is true only for DECOMPOSED_FUNC_NEW.
		BDDGeneratorRoyNew.generateGameModelThirdPart(model,convertPartition(optPart),optPart == PartitionedOption.DECOMPOSED_FUNC_NEW);




	}

	/**
	 * Fails only when incremental justices are enabled. The model's env and sys justice trace IDs
	 * must then equal, element by element and in order, the IDs filtered from originalOrder.
	 * Example: ENV justices with trace IDs 3 and 7 and a SYS justice with ID 5 require env [3, 7]
	 * and sys [5].
	 */
	private void verifyJustice(GameModel model, RunConfig runConfig2, List<ConstraintTracker> originalOrder) {
		List<ConstraintTracker> onlyEnvJust = originalOrder.stream().filter(x -> {
			ConType conType = x.conType;
			if (ConType.JUSTICE == x.conType && x.type == OfPlayer.ENV)
				return true;
			return false;
		}).toList();
		// Any tracker whose type is not ENV counts as a system justice here.
		List<ConstraintTracker> onlySysJust = originalOrder.stream().filter(x -> {
			ConType conType = x.conType;
			if (ConType.JUSTICE == x.conType && x.type != OfPlayer.ENV)
				return true;
			return false;
		}).toList();

		List<Integer> onlyEnvJustTraceID = onlyEnvJust.stream().map(x -> x.getConstraint().getTraceId()).toList();
		List<Integer> onlySysJustTraceID = onlySysJust.stream().map(x -> x.getConstraint().getTraceId()).toList();

		List<Integer> actualSysTraceID = model.getSys().getJusticeIDs();
		List<Integer> actualEnvTraceID = model.getEnv().getJusticeIDs();

		boolean noIncrementalCon = (IncrementalAdditionOption) runConfig
				.getAssignment(ConfigHyperparam.INCREMENTAL_ADDITION) == IncrementalAdditionOption.NO_INCREMENTAL;
		boolean noIncrementalJust = (IncrementalJusticesOption) runConfig
				.getAssignment(ConfigHyperparam.INCREMENTAL_JUSTICES) == IncrementalJusticesOption.NO_INCREMENTAL;

		if (!noIncrementalJust) {
			if (!actualEnvTraceID.equals(onlyEnvJustTraceID)) {
				throw new RuntimeException("bad justice ordering env");
			}
			if (!actualSysTraceID.equals(onlySysJustTraceID)) {
				throw new RuntimeException("bad justice ordering sys");
			}
		}

	}

	/**
	 * Concatenates env, sys and aux constraints in that order and maps each to its tracker.
	 * originalOrder is a mutable ArrayList, while the two justice lists come from toList().
	 */
	private ConstraintOrderNew buildConOrderNew() {
		ConstraintOrderNew newConOrder = new ConstraintOrderNew();
		List<Constraint> conEnv = input.getEnv().getConstraints();
		List<Constraint> conSys = input.getSys().getConstraints();
		List<Constraint> conAux = input.getAux().getConstraints();

		List<ConstraintTracker> conOrder = new ArrayList(
				Stream.of(conEnv, conSys, conAux).flatMap(List::stream).map(this::conToConTracker).toList());
		newConOrder.originalOrder = conOrder;

		// These justice lists use Constraint.isJustice() and keep input order. Only trackers of
		// type ENV or SYS go into them.
		newConOrder.envJOrderUnsorted = conOrder.stream()
				.filter(x -> x.getConstraint().isJustice() && x.type.equals(OfPlayer.ENV)).toList();

		newConOrder.sysJOrderUnsorted = conOrder.stream()
				.filter(x -> x.getConstraint().isJustice() && x.type.equals(OfPlayer.SYS)).toList();

		return newConOrder;

	}

	/**
	 * Linear search by equals over all trackers for each constraint. Zero matches or a duplicate
	 * both throw a RuntimeException with no message.
	 */
	private ConstraintTracker conToConTracker(Constraint c) {
		List<ConstraintTracker> matching = manager.tracker.constraints.stream()
				.filter(x -> x.getConstraint().equals(c)).toList();
		if (matching.size() != 1) {
			throw new RuntimeException();
		}
		return matching.get(0);
	}

	/**
	 * Takes the reorder method from the run config before turning dynamic reordering on.
	 */
	void setFacConfigurationsFirstPart() {
		factory.autoReorder(runConfig.getREORDER_METHOD());
		factory.enableReorder();
	}

	void setFacConfigurationsSecondPart() {

	}

	/**
	 * With seperator set, the bold message is framed by LINE_SEPARATOR lines above and below.
	 */
	private void printBold(String message, boolean seperator) {
		if (seperator)
			System.out.println(LINE_SEPARATOR);
		System.out.println(BOLD_START + message + BOLD_END);

		if (seperator)
			System.out.println(LINE_SEPARATOR);
	}

	public ModelTracker getTracker() {
		return manager.tracker;
	}

	/**
	 * Fluent setter returning this. run() passes the path to SpecRun.printFirstNonEmptyLine, so it
	 * should be set first.
	 */
	public CreateGameModel specPath(String specPath) {
		this.specPath = specPath;
		return this;

	}

	public ModelInfo getManager() {
		return manager;
	}

	/**
	 * Holder filled by buildConOrderNew and shared with ConstraintSorter and JusticeSorter. The
	 * Unsorted lists keep justices in input order.
	 */
	public static class ConstraintOrderNew {
		public List<ConstraintTracker> originalOrder;
		public List<ConstraintTracker> sysJOrderUnsorted;
		public List<ConstraintTracker> envJOrderUnsorted;
	}

}
