/*
 * Builds a ModelTracker that mirrors a game's BDD encoding: one domain tracker per variable copy,
 * plus trackers for constraints, arrays, triggers, patterns, monitors and counters. createTracker
 * runs a fixed sequence. Domains come first, then their BDD support variables are filled in from
 * Env. Constraints follow because they look their domains up by name, and the composite trackers
 * come last because they gather constraints and domains by name prefix. The result is checked
 * against the BDD factory's domain and variable counts, then its collections are frozen. Pattern
 * reductions come from a JSON file read once per builder.
 */
package tau.smlab.syntech.royrun.modelstruct;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

import tau.smlab.syntech.gameinput.model.Constraint;
import tau.smlab.syntech.gameinput.model.Counter;
import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gameinput.model.Monitor;
import tau.smlab.syntech.gameinput.model.PatternConstraint;
import tau.smlab.syntech.gameinput.model.Player;
import tau.smlab.syntech.gameinput.model.TriggerConstraint;
import tau.smlab.syntech.gameinput.model.TypeDef;
import tau.smlab.syntech.gameinput.model.Variable;
import tau.smlab.syntech.gameinput.spec.DefineReference;
import tau.smlab.syntech.gameinput.spec.Spec;
import tau.smlab.syntech.gameinput.spec.SpecExp;
import tau.smlab.syntech.gameinput.spec.VariableReference;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.general.TempConstraint;
import tau.smlab.syntech.roylowlevel.run.HyperparamAssignments;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.run.RunConfig;
import tau.smlab.syntech.roylowlevel.tracker.ArrayTracker;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;
import tau.smlab.syntech.roylowlevel.tracker.TypeTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.CounterTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.MonitorTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.PatternTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.TriggerTracker;

public class ModelTrackerBuilder {
	/**
	 * Replaced by a fresh ModelTracker on each createTracker call; every initialize method writes
	 * into it.
	 */
	private ModelTracker tracker;
	/**
	 * The array and constraint counters are instance fields that createTracker never resets, so a
	 * second call on the same builder continues numbering from where the first stopped.
	 */
	int arrayIDTracker = 0;
	int constraintIDTracker = 0;
	int triggerIDTracker = 0;
	int patternIDTracker = 0;
	
	private AtomicInteger nextConstraintId = new AtomicInteger(0);

	
	/**
	 * Identity hash codes of every processed Constraint; like the counters, it accumulates across
	 * createTracker calls.
	 */
	Set<Integer> seenHashes = new HashSet<>();
	

	/**
	 * Maps a pattern name to its reduction set; loaded in the constructor and read only when the
	 * NEW_PATTERN hyperparameter is on.
	 */
	private Map<String, TreeSet<String>> PATTERNS;
	/**
	 * Set at the start of createTracker; initializePatterns reads it, so it must be assigned
	 * before patterns are built.
	 */
	private RunConfig config;


	
	public ModelTrackerBuilder() { //read reduce info from pattern_reduce/reduction_info.json to the map PATTERNS
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			PATTERNS = objectMapper.readValue(new File("pattern_reduce/reduction_info.json"), new TypeReference<Map<String, TreeSet<String>>>(){});
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or malformed file makes construction fail with an unchecked exception, so
			// no builder exists without PATTERNS loaded.
			throw new RuntimeException(e);
		}
	}

	public ModelTracker createTracker(GameInput gi, GameModel model, RunConfig config) {
		this.config = config;
		tracker = new ModelTracker();

		initializeVariables(gi.getEnv(), DomainTracker.OfPlayer.ENV, false);
		initializeVariables(gi.getSys(), DomainTracker.OfPlayer.SYS, false);
		initializeVariables(gi.getAux(), DomainTracker.OfPlayer.AUX, true);
		List<TriggerConstraint> envTriggers = gi.getEnv().getTriggers();
		List<TriggerConstraint> sysTriggers = gi.getSys().getTriggers();
		initializeTriggerDoms(envTriggers, model.getEnv(), DomainTracker.OfPlayer.ENV);
		initializeTriggerDoms(sysTriggers, model.getSys(), DomainTracker.OfPlayer.SYS);
		// Each tracker's vars are the support of the BDD field that Env finds under the tracker's
		// getName(), so every domain name, array element names included, must resolve in Env here.
		tracker.domains.stream().forEach(dom->{
			ModuleBDDField f = Env.getVar(dom.getName());
			dom.vars = Arrays.stream(f.support().toArray()).boxed().collect(Collectors.toSet());
		});
		tracker.domains.forEach(var -> tracker.types.add(var.type));

		// Unprimed and primed trackers share a name, so this set has one entry per variable, and
		// each name yields exactly one DomainTrackerPair.
		Set<String> domNames = tracker.domains.stream().map(x->x.name).collect(Collectors.toSet());
		domNames.stream().forEach(n->{
			DomainTracker unprime = tracker.getDom(n, false);
			DomainTracker prime = tracker.getDom(n, true);
			// The pair takes its name, type and owner from the unprimed tracker and its aux flag
			// from the primed one.
			DomainTrackerPair dtp = new DomainTrackerPair(unprime.name, unprime.type, unprime.varOf, prime, unprime, prime.getIsAux());
			tracker.domainsPair.add(dtp);
		});

		initializeConstraints(gi.getEnv(), DomainTracker.OfPlayer.ENV);
		initializeConstraints(gi.getSys(), DomainTracker.OfPlayer.SYS);
		initializeConstraints(gi.getAux(), DomainTracker.OfPlayer.AUX);


		initializePatterns(gi.getAux().getPatterns());
		initializePatterns(gi.getSys().getPatterns());
		initializePatterns(gi.getEnv().getPatterns());

		initializeTriggers(gi.getEnv().getTriggers(), model.getEnv(), DomainTracker.OfPlayer.ENV);
		initializeTriggers(gi.getSys().getTriggers(), model.getSys(), DomainTracker.OfPlayer.SYS);

		initializeMonitors(gi.getMonitors());
		initializeCounters(gi.getCounters());
		
		// Every domain must have received at least one BDD variable in the fill step above.
		if( tracker.domains.stream().anyMatch(x->x.getVars()==null|| x.getVars().isEmpty())  ) {
			throw new RuntimeException("Some domains were not updated");
		}
		
		// Each BDD domain must be covered by exactly one tracker, with the unprimed and primed
		// copies counted separately.
		if( model.getEnv().trans().getFactory().numberOfDomains()!=tracker.domains.size()   ) {
			throw new RuntimeException("Incorrect number of domains");
		}
		
		// Summing the vars of all trackers must give the factory's full variable order, so no BDD
		// variable is left untracked.
		if( model.getEnv().trans().getFactory().getVarOrder().length!=
				tracker.domains.stream().flatMap(x -> x.vars.stream()).count()    ) {
			throw new RuntimeException("Incorrect number of variables"); 
		}
		
		// From here on, any add to these collections throws UnsupportedOperationException.
		tracker.constraints = Collections.unmodifiableSet(tracker.constraints);
		tracker.triggers = Collections.unmodifiableSet(tracker.triggers);
		tracker.patterns = Collections.unmodifiableSet(tracker.patterns);
		tracker.domains = Collections.unmodifiableSet(tracker.domains);
		tracker.monitors = Collections.unmodifiableSet(tracker.monitors);
		tracker.arrays = Collections.unmodifiableSet(tracker.arrays);
		tracker.counters = Collections.unmodifiableSet(tracker.counters);
		tracker.types.makeUnmodificable();
		tracker.domainsPair = Collections.unmodifiableSet(tracker.domainsPair);
		return tracker;
	}


	private void initializeTriggerDomains(GameModel model) {



	}
	
	/**
	 * Each trigger must own exactly one aux field named trigger name plus ".VAR". Zero or several
	 * matches abort with the matching list. Two enum-typed trackers are created from Env's value
	 * names for that field: one updated with getDomain and one with getOtherDomain.
	 */
	private void initializeTriggerDoms(List<TriggerConstraint> triggers, PlayerModule p, DomainTracker.OfPlayer player) {
		Set<DomainTracker> disSet = new HashSet<>();
		for (TriggerConstraint trigger: triggers) {
			List<ModuleBDDField> doms =  p.getAuxFields().stream().filter(x-> x.getName().equals(trigger.getName() + ".VAR")).toList();
			if(doms.size()!= 1) {
				throw new RuntimeException(doms.toString());
			} 
			ModuleBDDField unprime = doms.get(0);
			TypeTracker typeUnprime = new TypeTracker.EnumType(Env.getValueNames(unprime.getName()));
			TypeTracker typePrime = new TypeTracker.EnumType(Env.getValueNames(unprime.getName()));
			DomainTracker unprimeTracker = new DomainTracker(unprime.getName(), typeUnprime, player, false, true);
			DomainTracker primeTracker = new DomainTracker(unprime.getName(), typePrime, player, true, true);
			unprimeTracker.update(unprime.getDomain());
			primeTracker.update(unprime.getOtherDomain());
			
			tracker.domains.addAll(List.of(unprimeTracker, primeTracker));

		}
		
	}
	

	private void initializeTriggers(List<TriggerConstraint> triggers, PlayerModule p, DomainTracker.OfPlayer player) {
		for (TriggerConstraint trigger: triggers) {
			String name = trigger.getName();
			// The id is the integer after the first colon, e.g. "X:3" gives 3. A name without a
			// colon or with a non-numeric part throws.
			Integer id = Integer.parseInt(name.split(":")[1]);
			
			// The trigger's constraints are those whose names start with the trigger name and a
			// dot. Unnamed constraints are skipped.
			List<ConstraintTracker> cons = tracker.constraints.stream().filter(x ->
					x.getName()!=null &&  x.getName().startsWith(name + "."))
					.toList();
			List<DomainTracker> doms = tracker.domains.stream()
					.filter(x->x.getName().startsWith(name + ".VAR"))
					.toList();
			
			
			// The two expected trackers are the ones initializeTriggerDoms added for this trigger.
			if (doms.size() != 2) {
			    throw new RuntimeException("Expected exactly two domain trackers for pattern " + name + 
			        ", but found " + doms.size());
			}

			//pair of the form Pair<UnprimeDomainTracker, PrimeDomainTracker>
			Pair<DomainTracker, DomainTracker> aux = Pair.of(tracker.getDom(doms.get(0).name, false), tracker.getDom(doms.get(0).name, true));
			
			// The trigger's id is also used, as a string, for its tracker name.
			TriggerTracker triggerTracker = new TriggerTracker(Integer.toString(id), cons, id, aux, trigger.reduced);
			tracker.triggers.add(triggerTracker);
		}
	}
	
	private void initializeMonitors(List<Monitor> monitors) {
		Set<MonitorTracker> monitorTrackers = new HashSet<>();
		for (Monitor monitor: monitors) {
			// The trailing dot in the prefix stops monitor 1 from picking up constraints of
			// monitor 12, because "$MONITOR:1." does not prefix "$MONITOR:12.x".
			String name = Integer.toString(monitor.i);
			
			List<ConstraintTracker> cons = tracker.constraints.stream().filter(x -> x.getName() != null &&  
					x.getName().startsWith("$MONITOR:" + name + ".")).toList();
			
			MonitorTracker monitorTracker = new MonitorTracker(name, cons);
			monitorTrackers.add(monitorTracker);
			
		}
		// Replaces the tracker's monitor set instead of adding to it.
		tracker.monitors = monitorTrackers;
	}
	
	private void initializeCounters(List<Counter> counters) {
		Set<CounterTracker> counterTrackers = new HashSet<>();
		
		
		for (Counter counter: counters) {
			String name = Integer.toString(counter.i);
			
			List<ConstraintTracker> cons = tracker.constraints.stream().filter(x -> x.getName() != null && 
					x.getName().startsWith("$COUNTER:" + name + ".")).toList();
			// A counter's domains share its constraint prefix, and one unprimed and one primed
			// tracker are required.
			List<DomainTracker> doms = tracker.domains.stream().
					filter(x-> x.getName().startsWith("$COUNTER:" + name + "."))
					.toList();
			

			if(doms.size() != 2) {
				throw new RuntimeException("Expected exactly two domain trackers for pattern " + name + 
				        ", but found " + doms.size());
			}
			
			//pair of the form Pair<UnprimeDomainTracker, PrimeDomainTracker>
			Pair<DomainTracker, DomainTracker> aux = Pair.of(tracker.getDom(doms.get(0).getName(), false), tracker.getDom(doms.get(0).getName(), true));
			
			CounterTracker counterTracker = new CounterTracker(name, cons, aux);
			counterTrackers.add(counterTracker);
		}
		// Replaces the tracker's counter set, as initializeMonitors does.
		tracker.counters = counterTrackers;
	}
	
	/**
	 * Called once per player. Results are added to tracker.patterns, so patterns from all three
	 * players accumulate.
	 */
	private void initializePatterns(List<PatternConstraint> patt) {
		Set<PatternTracker> patternTrackers = new HashSet<>();
		for (PatternConstraint pattern : patt) {
			String name = Integer.toString(pattern.i);
			
			List<ConstraintTracker> cons = tracker.constraints.stream().filter(x-> x.getName() != null &&  
					x.getName().startsWith("$PATTERN:" + name + ".")).toList();
			// Exactly one unprimed and one primed tracker must carry this pattern's prefix, or
			// building stops.
			List<DomainTracker> doms = tracker.domains.stream().filter(x-> x.getName().startsWith("$PATTERN:" + name + ".")).toList();

			if (doms.size() != 2) {
			    throw new RuntimeException("Expected exactly two domain trackers for pattern " + name + 
			        ", but found " + doms.size());
			}

			//pair of the form Pair<UnprimeDomainTracker, PrimeDomainTracker>
			Pair<DomainTracker, DomainTracker> aux = Pair.of(tracker.getDom(doms.get(0).getName(), false), tracker.getDom(doms.get(0).getName(), true));

			String patternName = pattern.getPattern().getPatternName();
			TreeSet<String> reduce;
			// With NEW_PATTERN on, the reduction set is looked up by pattern name and is null when
			// the JSON has no entry for that name. With it off, every pattern gets an empty set.
			if((Boolean) this.config.getAssignment(HyperparamAssignments.ConfigHyperparam.NEW_PATTERN)) {
				reduce =  PATTERNS.get(patternName);
			} else {
				reduce = new TreeSet<String>();
			}
			PatternTracker patternTracker = new PatternTracker(name, cons, Integer.parseInt(name), aux,patternName, reduce);
			patternTrackers.add(patternTracker);
		}
		tracker.patterns.addAll(patternTrackers);
	}

	private void initializeVariables(Player player, DomainTracker.OfPlayer playerType, boolean isInAuxPart) {
		player.getVars().forEach(var -> addNewVar(var, playerType, isInAuxPart));
	}

	private void addNewVar(Variable var, DomainTracker.OfPlayer varOf, boolean isInAuxPart) {
		// Everything in the aux part is aux. Elsewhere, only names starting with "$" are.
		var isAux = !isInAuxPart ? var.getName().startsWith("$") : true;
		TypeDef type = var.getType();
		TypeTracker typeTracker = convertTypes(type);

		if (type.isArray()) {
			// Each array gets the next array id, and a copy of its dimension list.
			ArrayTracker arr = new ArrayTracker(typeTracker, new ArrayList<>(type.getDimensions()), arrayIDTracker++);

			tracker.arrays.add(arr);
			List<String> suffixes = generateArraySuffixes(type.getDimensions());

			Set<DomainTracker> arrayDomains = new HashSet<>();
			
			// Every index combination yields an element tracker named like "a[1][2]", in an
			// unprimed and a primed version. The array receives all of them through setItsVars.
			suffixes.forEach(sfx -> {
				arrayDomains.add(new DomainTracker(var.getName() + sfx, typeTracker, varOf, arr, false, isAux));
				arrayDomains.add(new DomainTracker(var.getName() + sfx, typeTracker, varOf, arr, true, isAux));
			});

			tracker.domains.addAll(arrayDomains);

			arr.setItsVars(arrayDomains, var.getName());
		} else {
			// A scalar variable gets exactly two trackers: unprimed and primed.
			tracker.domains.add(new DomainTracker(var.getName(), typeTracker, varOf, false, isAux));
			tracker.domains.add(new DomainTracker(var.getName(), typeTracker, varOf, true, isAux));
		}
	}

	
	private void initializeConstraints(Player player, DomainTracker.OfPlayer playerType) {
		for (Constraint c : player.getConstraints()) {
			Set<DomainTracker> doms;
			if (c instanceof TempConstraint) {
				// A TempConstraint's aux domain is named from the constraint name up to its first
				// dot plus ".VAR", e.g. "a.b" gives "a.VAR". Both copies are added to the domains
				// listed on the constraint.
				DomainTracker domUnprime = tracker.getDom(c.getName().split("\\.")[0] + ".VAR", false );
				DomainTracker domPrime = tracker.getDom(c.getName().split("\\.")[0] + ".VAR", true );
				Set<DomainTracker> nonAuxDoms = ((TempConstraint)c).doms.stream().map(x -> tracker.getDom(x.getName())).collect(Collectors.toSet());
				doms = Stream.concat(Stream.of(domUnprime, domPrime), nonAuxDoms.stream()).collect(Collectors.toSet());
			} else {
				Set<Pair<String, Boolean>> vars = getVarsOfConstraint(c);
				// Other constraints take their domains from the variable references in their spec,
				// each looked up with its primed flag.
				doms = vars.stream().map(x-> (tracker.getDom(x.getLeft(), x.getRight()))).collect(Collectors.toSet());
			}

			// A constraint that touches no domain is rejected with its spec in the message.
			if(doms.size()==0) {
				throw new RuntimeException(c.getSpec() + " - ERROR");
			}
			

			ConstraintTracker ct;
			if (c instanceof TempConstraint) {
				// TempConstraints carry no spec text; other constraints store their spec's
				// toString.
				ct =  new ConstraintTracker(constraintIDTracker++, playerType, doms, c.getName(), null,c.getTraceId(),c,playerType, toConType(c.getKind()));

			}else {
				ct = new ConstraintTracker(constraintIDTracker++, playerType, doms, c.getName(), c.getSpec().toString(), c.getTraceId(), c, playerType, toConType(c.getKind()) );

			}
			// The map from source Constraint to tracker is keyed by the Constraint object itself.
			tracker.map.put(c, ct);
			tracker.constraints.add(ct);
			seenHashes.add(System.identityHashCode(c));
		}
	}



	/**
	 * Only INI, SAFETY and JUSTICE are accepted. Any other kind throws.
	 */
	private ConstraintTracker.ConType toConType(Constraint.Kind kind) {
		switch(kind) {
		case INI: 
			return ConstraintTracker.ConType.INITIAL;
		case SAFETY: 
			return ConstraintTracker.ConType.SAFETY;
		case JUSTICE: 
			return ConstraintTracker.ConType.JUSTICE;
		default:
			throw new RuntimeException("ERROR");		
		}
	}

	/**
	 * Collects every variable reference in the spec tree. Define references are not expanded, and
	 * the walk does not descend below a past-LTL operator, so variables used only under such
	 * operators are not collected.
	 */
	private void recGetVarsHelper(Spec spec, Set<Pair<String, Boolean>> out) {
		if(spec instanceof VariableReference) {
			var vr = (VariableReference)spec;
			if(vr.getIndexVars() != null) {
				out.add(varToInfo(vr));
			} else {
				out.add(varToInfo(vr));
			}
		} else if ( (spec instanceof DefineReference) ){
			// references to defines are not followed
		}

		if(spec instanceof SpecExp) {
			var se = (SpecExp)spec;
			var op = se.getOperator();
			if(op.isPastLTLOp())
				return;
			for(Spec s : se.getChildren()) {
				recGetVarsHelper(s, out);
			}
		} 
	}

	public Pair<String, Boolean> varToInfo(VariableReference vr) {
		// Primedness is read from the reference's text, and the quote is stripped from the name:
		// "x'" gives ("x", true). A spec using both x and x' yields two distinct pairs.
		boolean isPrime = vr.toString().contains("'");
		return Pair.of(vr.getReferenceName().replace("'", ""), isPrime);
	}

	private Set<Pair<String, Boolean>> getVarsOfConstraint(Constraint c) {
		Set<Pair<String, Boolean>> out = new HashSet<>();
		recGetVarsHelper(c.getSpec(), out);
		return out;
	}

	private List<String> generateArraySuffixes(List<Integer> dimensions) {
		// dimensions have the sizes of the array dimensions 
		List<String> suffixes = new ArrayList<>();
		// Sizes are turned into largest indices on a copy, leaving the caller's list untouched, so
		// a dimension of size 3 becomes 2.
		List<Integer> dim = new ArrayList<>(dimensions);
		for (int i = 0; i < dim.size(); i++) {
			dim.set(i, dim.get(i) - 1);  // Adjust each value directly
		}


		List<int[]> combs = GHelpers.generateCombinations(GHelpers.convertIntListToArray(dim));
		for (int[] comb : combs) {
			// Each combination is rendered as bracketed indices: {1, 2} becomes "[1][2]", matching
			// the element names used for domain lookup.
			String indexString = Arrays.stream(comb)
					.mapToObj(String::valueOf)  // Convert each integer to a string
					.collect(Collectors.joining("][", "[", "]"));  // Format as index string
			suffixes.add(indexString);
		}
		return suffixes;
	}

	private TypeTracker convertTypes(TypeDef typeDef) {
		if(typeDef.isBoolean())
			return new TypeTracker.BooleanType();
		if(typeDef.isInteger())
			return new TypeTracker.BoundedInteger(typeDef.getLower(), typeDef.getUpper());

		// Any type that is neither boolean nor integer is treated as an enum of its values.
		return new TypeTracker.EnumType(typeDef.getValues());
	}

}
