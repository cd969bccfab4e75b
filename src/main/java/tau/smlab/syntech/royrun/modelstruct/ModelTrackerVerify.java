/*
 * Checks that a ModelTracker is consistent with the GameInput it was built from and with the
 * GameModel it describes. Each private check adds readable messages to a shared error set. The
 * public entry points then throw one IllegalStateException that lists all the messages;
 * verifyNoDuplicateNames and verifyUnused instead throw on their own at the first failure.
 * verifyTrackerFromGI checks the complex trackers, constraints, domains, arrays, types and trace
 * ids. verifyTrackerFromGameModel compares field naming, domain names, value names, justice counts
 * and BDD supports with the model's player modules.
 */
package tau.smlab.syntech.royrun.modelstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.javabdd.BDD;
import net.sf.javabdd.BDDDomain;

import tau.smlab.syntech.gameinput.model.GameInput;
import tau.smlab.syntech.gamemodel.GameModel;
import tau.smlab.syntech.gamemodel.PlayerModule;
import tau.smlab.syntech.jtlv.Env;
import tau.smlab.syntech.jtlv.env.module.ModuleBDDField;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.tracker.ArrayTracker;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.roylowlevel.tracker.TypeTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.ComplexTracker;
import tau.smlab.syntech.roylowlevel.tracker.complex.PatternTracker;

public class ModelTrackerVerify {

	/**
	 * Standalone form of the trace-id check: it collects errors into its own set and throws if any
	 * were found, without running the other GameInput checks.
	 */
	public static void verifyConstraintIDs(ModelTracker modelTracker, GameInput gameInput) {
		Set<String> errors = new HashSet<>();
		verifyConstraintIDs(modelTracker, gameInput, errors);
		if (!errors.isEmpty()) {
			throw new IllegalStateException("ModelTracker integrity verification failed:\n" + String.join("\n", errors));
		}
	}

	/**
	 * Verify the integrity of the ModelTracker compared to Gameinput
	 * @param modelTracker
	 * @param gameInput
	 */
	public static void verifyTrackerFromGI(ModelTracker modelTracker, GameInput gameInput) {
        // The checks below only add to this set and never stop early, so one call reports every
        // independent problem at once.
        Set<String> errors = new HashSet<>();
        // Unlike the other checks, this one throws immediately on a repeated name, so no later
        // check runs in that case.
        verifyNoDuplicateNames(modelTracker);

        // Verify each pattern
        verifyPatterns(modelTracker, errors);

        // Verify each trigger
        verifyTriggers(modelTracker, errors);

        // Verify each monitor
        verifyMonitors(modelTracker, errors);

        // Verify each counter
        verifyCounters(modelTracker, errors);

        // Verify each constraint
        verifyConstraints(modelTracker, errors);

        // Verify each domain
        verifyDomains(modelTracker, errors);

        // Verify each array
        verifyArrays(modelTracker, errors);

        // Verify types
        verifyTypes(modelTracker, errors);

		// Verify the constraint IDs
        verifyConstraintIDs(modelTracker, gameInput, errors);

		// Verify no constraint is in two different ComplexTrackers
        verifyNoIntersectionBetweenComplexTrackers(modelTracker, errors);

        // If there were any errors, throw an exception with all of them
        if (!errors.isEmpty()) {
            // Because errors is a HashSet, identical messages appear once and the joined order is
            // not the order in which the checks ran.
            throw new IllegalStateException("ModelTracker integrity verification failed:\n" + String.join("\n", errors));
        }
    }
	
    /**
     * Constraints produced for a complex tracker carry one of these prefixes followed by the
     * tracker's integer ID, e.g. "$PATTERN:12" or "$PATTERN:12.3"; extractTrackerId relies on that
     * shape.
     */
    private static final String PATTERN_PREFIX = "$PATTERN:";
    private static final String TRIGGER_PREFIX = "$TRIGGER:";
    private static final String MONITOR_PREFIX = "$MONITOR:";
    private static final String COUNTER_PREFIX = "$COUNTER:";
    
    /**
     * Built once when the class is initialised by reading the reduction-info JSON; if the read
     * fails, the RuntimeException from PatternTypes surfaces as an ExceptionInInitializerError on
     * first use of this class.
     */
    private static final Map<String, Integer> PATTERNS = 
    		new PatternTypes();

    private static void verifyPatterns(ModelTracker modelTracker, Set<String> errors) {
        // Pattern trackers must own exactly 2 or 3 constraints; patterns whose type is not a key
        // of PATTERNS are skipped entirely inside verifyComplexTrackers.
        verifyComplexTrackers(modelTracker, errors, PATTERN_PREFIX, modelTracker.patterns, "Pattern", Set.of(2, 3));
    }

    private static void verifyTriggers(ModelTracker modelTracker, Set<String> errors) {
        // Triggers use the same size rule as patterns: 2 or 3 constraints each.
        verifyComplexTrackers(modelTracker, errors, TRIGGER_PREFIX, modelTracker.triggers, "Trigger", Set.of(2, 3));
    }

    private static void verifyMonitors(ModelTracker modelTracker, Set<String> errors) {
        // An empty size set disables the size check, so monitors may own any number of
        // constraints.
        verifyComplexTrackers(modelTracker, errors, MONITOR_PREFIX, modelTracker.monitors, "Monitor", Set.of());
    }

    private static void verifyCounters(ModelTracker modelTracker, Set<String> errors) {
        // Counters may own between 1 and 6 constraints inclusive.
        verifyComplexTrackers(modelTracker, errors, COUNTER_PREFIX, modelTracker.counters, "Counter", Set.of(1, 2, 3, 4, 5, 6));
    }

    /**
     * Checks one kind of complex tracker against the main constraint set. Every constraint whose
     * name has the prefix should belong to some tracker. Each tracker's name must parse as an
     * integer ID. Every constraint the tracker owns must carry the prefix and that same ID, and
     * the number it owns must equal the number of prefixed constraints with that ID.
     */
    private static <T extends ComplexTracker> void verifyComplexTrackers(
            ModelTracker modelTracker, Set<String> errors, String prefix, Set<T> trackers, String trackerType, Set<Integer> expectedConstraintSizes) {
        
        // Collects the tracker-owned constraints by prefix alone; null names are skipped so the
        // startsWith call cannot throw.
        Set<ConstraintTracker> allConstraints = new HashSet<>();
        for (ConstraintTracker constraint : modelTracker.constraints) {
            if (constraint.getName() != null && constraint.getName().startsWith(prefix)) {
                allConstraints.add(constraint);
            }
        }
        
        // With no prefixed constraints at all, the trackers of this kind are not examined, even if
        // some exist.
        if (allConstraints.isEmpty()) {
            return; // No constraints to verify, exit early
        }

        // Maps each ID to the number of prefixed constraints naming it, e.g. "$COUNTER:4",
        // "$COUNTER:4.1" and "$COUNTER:4.2" give {4=3}. A prefixed name without an integer ID
        // throws here, outside any catch, and aborts the whole verification.
        Map<Integer, Integer> constraintCounts = countXConstraints(modelTracker.constraints, prefix);
        // Computed once before the loop, so the unassigned list reflects tracker membership only,
        // not the removals made further down.
        List<String> unassigned = allConstraints.stream()
                .filter(c -> trackers.stream().noneMatch(t -> t.getConstraints().contains(c)))
                .map(ConstraintTracker::getName).toList();

        for (T complexTracker : trackers) {
            if (complexTracker instanceof PatternTracker) {
            	// Only PatternTracker has a pattern type to filter on; the other tracker kinds are
            	// always checked.
            	String patternName = ((PatternTracker) complexTracker).patternType;
            	// Skip patterns that are not listed in the reduction info
                if (!PATTERNS.keySet().contains(patternName)) {
                    continue;
                }
            }
            
            // Verify tracker name
            String trackerName = complexTracker.getName();
            Integer trackerId;
            try {
                // The tracker name is its numeric ID, the same number that appears after the colon
                // in its constraints' names.
                trackerId = Integer.parseInt(trackerName);
            } catch (Exception e) {
                errors.add(trackerType + " has invalid name (not an integer): " + trackerName);
                continue;
            }

            // Verify number of constraints
            Integer expectedCount = constraintCounts.get(trackerId);
            // A tracker whose ID never appears in a constraint name gets null here and is reported
            // as a mismatch, like one whose size differs. Example: counts {7=2} with tracker "7"
            // owning 3 constraints gives "actual: 3".
            if (expectedCount == null || !expectedCount.equals(complexTracker.getConstraints().size())) {
                errors.add("Mismatch in constraint count for " + trackerType + " " + trackerName + "; actual: " + complexTracker.getConstraints().size());
            }

            // Verify all prefix constraints are assigned to a complexTracker
            if (!unassigned.isEmpty()) {
                // This is checked inside the loop, so it is added once per tracker, but the error
                // set keeps only one copy of the identical message.
                errors.add("Unassigned " + prefix + " constraints found: " + String.join(", ", unassigned));
            }

            // Verify each constraint
            for (ConstraintTracker constraint : complexTracker.getConstraints()) {
                // Verify the prefix of the constraint name
                if (!constraint.getName().startsWith(prefix)) {
                    errors.add(trackerType + " constraint " + constraint.getName() + " does not start with " + prefix);
                }

                // Verify the constraint is in the main constraints set
                if (!modelTracker.constraints.contains(constraint)) {
                    errors.add(trackerType + " constraint " + constraint.getName() + " is not in the main constraints set");
                }

                // Extract and verify the ID in the constraint name
                Integer constraintId;
                try {
                    // Returns the integer between the first ':' and the next '.', or the end of
                    // the name; a malformed name is recorded and the ID comparison is skipped for
                    // that constraint.
                    constraintId = extractTrackerId(constraint.getName());
                } catch (IllegalArgumentException e) {
                    errors.add(e.getMessage());
                    continue;
                }
                if (!constraintId.equals(trackerId)) {
                    errors.add("Constraint " + constraint.getName() + " does not match " + trackerType + " ID " + trackerName);
                }

                // Remove constraint from allConstraints set
                allConstraints.remove(constraint);
            }

            // Verify the number of constraints falls within the expected range
            if (expectedConstraintSizes.size() != 0 && !expectedConstraintSizes.contains(complexTracker.getConstraints().size())) {
                errors.add(trackerType + " " + trackerName + " does not have expected number of constraints");
            }
        }
    }
    
    /**
     * Reports constraints owned by trackers of more than one kind, e.g. both a Pattern and a
     * Counter. The values are sets of kind names, so a constraint shared by two trackers of the
     * same kind records one name and is not reported.
     */
    private static void verifyNoIntersectionBetweenComplexTrackers(ModelTracker modelTracker, Set<String> errors) {
        Map<ConstraintTracker, Set<String>> constraintToComplexTrackers = new HashMap<>();

        // Gather all constraints from all complex trackers
        collectConstraints(modelTracker.patterns, "Pattern", constraintToComplexTrackers);
        collectConstraints(modelTracker.triggers, "Trigger", constraintToComplexTrackers);
        collectConstraints(modelTracker.monitors, "Monitor", constraintToComplexTrackers);
        collectConstraints(modelTracker.counters, "Counter", constraintToComplexTrackers);

        // Check for any constraint used by more than one complex tracker
        for (Map.Entry<ConstraintTracker, Set<String>> entry : constraintToComplexTrackers.entrySet()) {
            if (entry.getValue().size() > 1) {
                errors.add("Constraint " + entry.getKey().getName() + 
                           " is used in multiple ComplexTrackers: " + String.join(", ", entry.getValue()));
            }
        }
    }

    private static <T extends ComplexTracker> void collectConstraints(Set<T> trackers, String trackerType, 
                                                                      Map<ConstraintTracker, Set<String>> constraintMap) {
        for (T tracker : trackers) {
            for (ConstraintTracker constraint : tracker.getConstraints()) {
                // Creates the kind set on first sight of a constraint, then adds this kind; adding
                // the same kind again leaves the set unchanged.
                constraintMap.computeIfAbsent(constraint, k -> new HashSet<>()).add(trackerType);
            }
        }
    }

    /**
     * Checks each tracked constraint on its own: every referenced domain must resolve by name in
     * the tracker, the player must be set, and constraintID must not repeat.
     */
    private static void verifyConstraints(ModelTracker modelTracker, Set<String> errors) {
        Set<Integer> constraintIDs = new HashSet<>();

        for (ConstraintTracker constraint : modelTracker.constraints) {
            String name = constraint.getName();

            // Verify domains
            if (constraint.getDomains() != null) {
                for (DomainTracker domain : constraint.getDomains()) {
                    try {
                        // Used only as a lookup: getDom signals an unknown name by throwing
                        // NoSuchElementException, which the catch below turns into an error
                        // message.
                        modelTracker.getDom(domain.name);
                    } catch (NoSuchElementException e) {
                        errors.add("Domain " + domain.name + " in constraint " + constraint.getName() + " not found in tracker");
                    }
                }
            } else {
                errors.add("Constraint " + constraint.getName() + " has null domains");
            }

            // Verify player type
            if (constraint.p == null) {
                errors.add("Constraint " + constraint.getName() + " has null player type");
            }

            // Verify unique ID
            if (!constraintIDs.add(constraint.constraintID)) {
                errors.add("Duplicate constraint ID: " + constraint.constraintID);
            }
        }
    }

    /**
     * Each domain needs a unique name, a non-null type and at least one bit variable.
     */
    private static void verifyDomains(ModelTracker modelTracker, Set<String> errors) {
        Set<String> domainNames = new HashSet<>();
        for (DomainTracker domain : modelTracker.domains) {
            // Verify unique name
            if (!domainNames.add(domain.getName())) {
                errors.add("Duplicate domain name: " + domain.getName());
            }

            // Verify type
            if (domain.type == null) {
                errors.add("Domain " + domain.getName() + " has null type");
            }

            // Verify bit variables
            if (domain.vars == null || domain.vars.isEmpty()) {
                errors.add("Domain " + domain.getName() + " has null or empty variables");
            }
            
            modelTracker.constraints.stream().anyMatch(x -> x.getDomains().contains(domain));
        }
    }

    private static void verifyArrays(ModelTracker modelTracker, Set<String> errors) {
        // Each array needs a type, at least one dimension and at least one variable; the three
        // checks are independent, so one array can yield up to three messages.
        for (ArrayTracker array : modelTracker.arrays) {
            // Verify type
            if (array.getType() == null) {
                errors.add("Array " + array.getName() + " has null type");

            }

            // Verify dimensions
            if (array.dim == null || array.dim.isEmpty()) {
                errors.add("Array " + array.getName() + " has null or empty dimensions");
            }

            // Verify vars
            if (array.getVars() == null || array.getVars().isEmpty()) {
                errors.add("Array " + array.getName() + " has null or empty variables");

            }
        }
    }

    private static void verifyTypes(ModelTracker modelTracker, Set<String> errors) {
        // Only bounded integers and enums are checked; other type kinds pass without checks.
        for (TypeTracker type : modelTracker.types.getTypes()) {
            if (type instanceof TypeTracker.BoundedInteger) {
                TypeTracker.BoundedInteger boundedInt = (TypeTracker.BoundedInteger) type;
                // Equal bounds are accepted, as a single-value range; e.g. low 5 with high 3 is
                // reported, while low 3 with high 3 is not.
                if (boundedInt.getLow() > boundedInt.getHigh()) {
                    errors.add("BoundedInteger type has lower bound greater than upper bound");
                }
            } else if (type instanceof TypeTracker.EnumType) {
                TypeTracker.EnumType enumType = (TypeTracker.EnumType) type;
                if (enumType.getValues() == null || enumType.getValues().isEmpty()) {
                    errors.add("EnumType has null or empty values");
                }
            }
        }
    }

    /**
     * Every constraint of the env, sys and aux players in the GameInput must have a tracker in
     * modelTracker.map, and that tracker's traceID must equal the constraint's trace id.
     */
    private static void verifyConstraintIDs(ModelTracker modelTracker, GameInput gameInput, Set<String> errors) {
        Stream.of(gameInput.getEnv(), gameInput.getSys(), gameInput.getAux())
                .flatMap(player -> player.getConstraints().stream())
                .forEach(con -> {
                    ConstraintTracker tracker = modelTracker.map.get(con);
                    if (tracker == null) {
                        errors.add("Constraint " + con.getName() + " of line " + con.getTraceId() + " has no tracker");
                    } else if (tracker.traceID != con.getTraceId()) {
                        // Reached only when a tracker exists but records a different trace id than
                        // the GameInput constraint it is mapped from.
                        errors.add("Constraint " + tracker.getIdentifier() + " has trace id " + tracker.traceID + " instead of " + con.getTraceId());
                    }
                });
    }
    
    /**
     * Verify that there are no unused variables in the model tracker vs used in the model
     * @param gameModel
     */
    public static void verifyUnused(GameModel gameModel, ModelTracker tracker) {
    	// Get all the BDDs from the model
    	List<BDD> allBDDs = new ArrayList<>();
    	// Justices, transitions and the initial condition of both players together make up every
    	// BDD the model uses for this comparison.
    	allBDDs.addAll(Arrays.asList(gameModel.getEnv().getJustices()));
    	allBDDs.addAll(Arrays.asList(gameModel.getSys().getJustices()));
    	allBDDs.addAll(Arrays.asList(gameModel.getEnv().trans()));
    	allBDDs.addAll(Arrays.asList(gameModel.getSys().trans()));
    	allBDDs.add(gameModel.getEnv().initial());
    	allBDDs.add(gameModel.getSys().initial());
    	// The support of a BDD is the set of variables it depends on; its domains give the names
    	// of the model variables that actually appear.
    	Set<String> allActuallyUsedDoms = allBDDs.stream()
    			.flatMap(bdd -> Arrays.stream(bdd.support().getDomains())) // From each bdd to its domains as a stream of streams, to a list of streams
    			.map(BDDDomain::getName) // From list of domains to list of names
    			.collect(Collectors.toSet());
    	Set<String> trackerUsedDoms = tracker.constraints.stream()
    			.flatMap(constraint -> constraint.getDomains().stream()) // From each constraint to its domain trackers as a stream of streams, to a list of streams
    			.map(DomainTracker::getName)
    			.collect(Collectors.toSet());
    	
    	// Set differences in both directions: names the tracker's constraints use that no model
    	// BDD depends on, and names the model depends on that no constraint tracks.
    	Set<String> unusedInModel = new HashSet<>(trackerUsedDoms);
    	unusedInModel.removeAll(allActuallyUsedDoms);
    	Set<String> unusedInTracker = new HashSet<>(allActuallyUsedDoms);
    	unusedInTracker.removeAll(trackerUsedDoms);
    	
    	// The tracker-only direction is checked first, so if both differences are non-empty only
    	// that message is thrown.
    	if (!unusedInModel.isEmpty()) {
    		throw new IllegalStateException("Domains in tracker but not used in model: " + String.join(", ", unusedInModel));
    	}
    	if (!unusedInTracker.isEmpty()) {
    		throw new IllegalStateException("Domains used in model but not in tracker: " + String.join(", ", unusedInTracker));
    	}    	
	}

	/**
	 * Compares the tracker with the built GameModel. It first checks that auxiliary naming (a "$"
	 * prefix) matches each module's aux and non-aux field lists. It then checks domain names,
	 * justice counts, BDD supports and the variable-index shape of each constraint.
	 */
	public static void verifyTrackerFromGameModel(ModelTracker modelTracker, GameModel gm, GameInput gameInput) {
        Set<String> errors = new HashSet<String>();
        
        var envModule = gm.getEnv();
        var sysModule = gm.getSys();
        
        // verify that every SYS aux field not declared as an aux variable of the input is auxiliary ("$"-prefixed)
		List<String> auxVars = gameInput.getAux().getVars().stream().map(v -> v.getName()).toList();
        // A copy is taken so that removeIf does not change the module's own aux field list.
        var fields = new ArrayList<>(sysModule.getAuxFields());
        fields.removeIf(x -> auxVars.contains(x.getName())); // declared aux variables
        // Removes elements of declared aux arrays: for an aux variable "arr" the regex is the
        // quoted name followed by "[digits]", so "arr[0]" and "arr[12]" are removed but "arr"
        // alone or "arr[i]" are not. The quoting keeps any regex characters in the name literal.
        fields.removeIf(x -> auxVars.stream().anyMatch(auxVar -> x.getName().matches(Pattern.quote(auxVar) + "\\[\\d+\\]"))); // elements of declared aux arrays
        // What remains in the SYS aux fields after both removals must carry the "$" prefix.
        if(fields.stream().anyMatch(f -> !f.getName().startsWith("$"))) {
        	errors.add("Non-auxiliary variables found in SYS aux fields");
        }
        // ENV has no declared-aux exemption: every ENV aux field must start with "$".
        if (envModule.getAuxFields().stream().anyMatch(f -> !f.getName().startsWith("$"))) {
        	errors.add("Non-auxiliary variables found in ENV aux fields");
        }      
        // Non-aux fields are all fields minus the aux ones; none of these may start with "$".
        var nonAuxSys = new ArrayList<>(sysModule.getAllFields()).stream()
        		.filter(x -> !sysModule.getAuxFields().contains(x))
        		.toList();
        var nonAuxEnv = new ArrayList<>(envModule.getAllFields()).stream()
        		.filter(x -> !envModule.getAuxFields().contains(x))
        		.toList();
        if (nonAuxSys.stream().anyMatch(f -> f.getName().startsWith("$"))) {
        	errors.add("auxiliary variables found in SYS non-aux fields");
        }
        if (nonAuxEnv.stream().anyMatch(f -> f.getName().startsWith("$"))) {
        	errors.add("auxiliary variables found in ENV non-aux fields");
        }

        verifyDomainsGM(modelTracker, envModule, sysModule, errors);

        verifyConstraintsGMNumber(modelTracker, envModule, sysModule, errors);
        
		verifyDomConstraintSemantics(modelTracker, envModule, sysModule, errors);

		verifyConstraintConDomains(modelTracker, errors);


		// If there were any errors, throw an exception with all of them
	     if (!errors.isEmpty()) {
	         throw new IllegalStateException("ModelTracker integrity verification failed:\n" + String.join("\n", errors));
	     }
	}

	private static void verifyDomConstraintSemantics(ModelTracker modelTracker, PlayerModule envModule, PlayerModule sysModule,
			Set<String> errors) {
		for (ConstraintTracker con : modelTracker.constraints) {
			// The support's variable indices are collected; any index left after removing the
			// constraint's own variables is a dependency the tracker does not record.
			Set<Integer> read = Arrays.stream(con.bdd.support().toArray()).boxed().collect(Collectors.toSet());
			read.removeAll(con.getVars());
			if (!read.isEmpty()) {
				errors.add("Constraint " + con.getIdentifier() + " reads variables outside its domains: " + read);
			}
		}
	}

	private static void verifyConstraintConDomains(ModelTracker modelTracker, Set<String> errors) {
		// check that every constraint has zero to n
		for (ConstraintTracker con : modelTracker.constraints) {
			// check if sorted and sorted by one
			List<Integer> sortedVars = new ArrayList<Integer>(con.getVars());
			// The variables are sorted into a fresh list, so the constraint's own variable
			// collection is not reordered.
			Collections.sort(sortedVars);
			int[] sortedArray = GHelpers.convertIntListToArray(sortedVars);
			if (GHelpers.zeroToNArray(sortedArray.length).equals(sortedArray)) {
				errors.add("Not sorted by one");
			}
		}
	}

	private static void verifyConstraintsGMNumber(ModelTracker modelTracker, PlayerModule envModule,
			PlayerModule sysModule, Set<String> errors) {
		// constraints
		long envJustAmount1 = modelTracker.constraints.stream().filter(x -> x.conType == ConstraintTracker.ConType.JUSTICE && x.p == DomainTracker.OfPlayer.ENV).count();
		// Any player other than ENV counts as system here, so a constraint of a third player kind
		// would be added to the system total.
		long sysJustAmount1 = modelTracker.constraints.stream().filter(x -> x.conType == ConstraintTracker.ConType.JUSTICE && x.p != DomainTracker.OfPlayer.ENV).count();
		
		// The model's justice lists are the reference; each player's count must equal the
		// tracker's count of JUSTICE constraints for that player.
		long envJustAmount2 = envModule.getJustList().size();
		long sysJustAmount2 = sysModule.getJustList().size();
		if (envJustAmount1 != envJustAmount2) {
			errors.add("Mismatch in environment justice numbers: tracker=" + envJustAmount1 + ", model=" + envJustAmount2);
		}
		if (sysJustAmount1 != sysJustAmount2) {
			errors.add("Mismatch in system justice numbers: tracker=" + sysJustAmount1 + ", model=" + sysJustAmount2);
		}

	}

	/**
	 * Verify that trackers represent the same domains in the gamemodel
	 * @param modelTracker
	 * @param envModule
	 * @param sysModule
	 * @param errors
	 */
	private static void verifyDomainsGM(ModelTracker modelTracker, PlayerModule envModule, PlayerModule sysModule,
			Set<String> errors) {
		// domains
        Set<String> domEnvNames1 = envModule.getAllFields().stream()
    			.flatMap(f1 -> Stream.of(f1.getName(), f1.getName() + "'"))
    			.collect(Collectors.toSet());
        // Each model field yields two names, the current-state name and a primed next-state name,
        // e.g. field "x" gives {"x", "x'"}, because the tracker holds a separate domain for each.
        Set<String> domSysNames1 = sysModule.getAllFields().stream()
    			.flatMap(f1 -> Stream.of(f1.getName(), f1.getName() + "'"))
    			.collect(Collectors.toSet());

        // As with the justice counts, a domain of any player other than ENV is grouped with the
        // system domains.
        Set<String> domEnvNames2 = modelTracker.domains.stream()
    			.filter(x -> x.varOf == DomainTracker.OfPlayer.ENV)
    			.map(DomainTracker::getName)
    			.collect(Collectors.toSet());
        Set<String> domSysNames2 = modelTracker.domains.stream()
    			.filter(x -> x.varOf != DomainTracker.OfPlayer.ENV)
    			.map(DomainTracker::getName)
    			.collect(Collectors.toSet());

        // Set equality needs both directions: an extra tracker domain fails just as a missing one
        // does.
        if (!domEnvNames2.equals(domEnvNames1)) {
        	errors.add("Environment domain names do not match between tracker and model");
        }
        if (!domSysNames2.equals(domSysNames1)) {
        	errors.add("System domain names do not match between tracker and model");
        }
    	
    	// aux domains
    	List<ModuleBDDField> auxEnv = envModule.getAuxFields();
    	List<ModuleBDDField> auxSys = sysModule.getAuxFields();
    	// These two lists are filtered the same way as the name sets below; the comparison uses
    	// only the name sets.
    	List<DomainTracker> envDom = modelTracker.domains.stream().filter(x -> x.isAux && x.varOf == DomainTracker.OfPlayer.ENV).collect(Collectors.toList());
    	List<DomainTracker> sysDom = modelTracker.domains.stream().filter(x -> x.isAux && x.varOf != DomainTracker.OfPlayer.ENV).collect(Collectors.toList());
    	// Applies the same current-plus-primed naming to aux fields, so "$c" expands to {"$c",
    	// "$c'"}.
    	Function<List<ModuleBDDField>, TreeSet<String>> processFields = (fields) -> {
            return fields.stream()
        		.flatMap(f1 -> Stream.of(f1.getName(), f1.getName() + "'"))
        			.collect(Collectors.toCollection(TreeSet::new));
        	};
    	
    	TreeSet<String> auxEnvString = processFields.apply(auxEnv);
    	TreeSet<String> auxSysString = processFields.apply(auxSys);

    	TreeSet<String> envDomString = modelTracker.domains.stream()
    			.filter(x -> x.isAux && x.varOf == DomainTracker.OfPlayer.ENV)
    			.map(DomainTracker::getName)
    			.collect(Collectors.toCollection(TreeSet::new));
    	TreeSet<String> sysDomString = modelTracker.domains.stream()
    			.filter(x -> x.isAux && x.varOf != DomainTracker.OfPlayer.ENV)
    			.map(DomainTracker::getName)
    			.collect(Collectors.toCollection(TreeSet::new));
        
        // Only aux domains are compared here, on top of the full-name comparison above.
        if (!sysDomString.equals(auxSysString)) {
        	errors.add("System auxiliary domains do not match between tracker and model");
        }
        if (!envDomString.equals(auxEnvString)) {
        	errors.add("Environment auxiliary domains do not match between tracker and model");
        }
        
        // verify that the value names of all the fields match the types in the tracker
        List<ModuleBDDField> allFields = new ArrayList<>(envModule.getAllFields());
        allFields.addAll(sysModule.getAllFields());
        // For every field of both players, the value names the environment reports for it must
        // equal, as a set, the assignments of the type on the tracker domain of that name; order
        // and repeats are ignored.
        for (ModuleBDDField f : allFields) {
        	Set<String> names = new HashSet<>(Env.getValueNames(f.getName()));
        	Set<String> names2 = new HashSet<>(modelTracker.getDom(f.getName(), true).type.getAllAssignments());
        	if (!names.equals(names2)) {
        		errors.add("Value names do not match for domain " + f.getName());
        	}
        }
	}

	/**
	 * Count how many times x id at the start of the name start with prefix.
	 * Has format {[x,count]}
	 */
    static Map<Integer, Integer> countXConstraints(Set<ConstraintTracker> constraints, String prefix) {
        // Only names with the prefix are counted; a prefixed name whose ID cannot be parsed makes
        // extractTrackerId throw, and this method passes that exception on.
        Map<Integer, Integer> constraintCounts = new HashMap<>();
        for (ConstraintTracker con : constraints) {
        	String name = con.getName();
        	if (name != null && name.startsWith(prefix)) {
        		Integer id = extractTrackerId(name);
        		// extractTrackerId either returns a parsed int or throws, so in the code shown
        		// this check always passes.
        		if (id != null) {
                    constraintCounts.put(id, constraintCounts.getOrDefault(id, 0) + 1);
                }
            }
        }
        return constraintCounts;
    }
    
    private static Integer extractTrackerId(String constraintName) {
        try {
            // Without a ':' indexOf gives -1 and parsing starts at index 0, so the prefix itself
            // is parsed and fails. Example: "$TRIGGER:5.2" starts after the colon at index 9,
            // stops at the '.' at index 10, and yields 5.
            int startIndex = constraintName.indexOf(':') + 1;
            int endIndex = constraintName.indexOf('.', startIndex);
            if (endIndex == -1) {
                // With no '.', the ID runs to the end, so "$MONITOR:8" yields 8.
                endIndex = constraintName.length();
            }
            String idString = constraintName.substring(startIndex, endIndex);
            return Integer.parseInt(idString);
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            // Both parse failures and out-of-range substring indices become one
            // IllegalArgumentException, which verifyComplexTrackers records as an error message.
            throw new IllegalArgumentException("Invalid constraint name format: " + constraintName, e);
        }
    }
    
	public static void verifyNoDuplicateNames(ModelTracker modelTracker) {
        Set<String> allNames = new HashSet<>();
        
        // allMatch stops at the first name that Set.add rejects, so the result is false only when
        // some name is seen a second time.
        boolean noDuplicates = Stream.of(
                modelTracker.getNames().keySet().stream()
            )
            .flatMap(stream -> stream)
            .allMatch(allNames::add);
        
        if (!noDuplicates) {
            // Thrown directly rather than collected, so callers see this failure on its own.
            throw new RuntimeException("Duplicates found across arrays, variables, and constraints!");
        }
    }	
    
}
