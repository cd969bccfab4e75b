/*
 * Produces static variable orders as int arrays of variable indices, keeping each domain's or
 * domain pair's variables together. Two methods rank domains or pairs by how many constraints
 * mention them. combinedApproach blends that pair ranking with ascending-index order, and
 * reorderRandom shuffles the non-auxiliary pairs among their own slots. The two matrix methods
 * build a dependency matrix with CreateSpecMatrix and pass it through MatrixReordering's verify,
 * symmetrize and reorder steps. They then read domains or pairs back from the reordered name map
 * in their new order. Every method ends by flattening the chosen sequence into variables.
 */
package tau.smlab.syntech.royhighlevel.svo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.math3.linear.RealMatrix;

import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.general.VHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;

public class StaticVariableOrdering {

	

	// Method to reorder the domains based on their importance in constraints
	public static int[] reorderDomsBasedOnImportance(ModelTracker tracker) {

		// Counts the constraints that mention each domain. A constraint mentioning a domain
		// missing from tracker.domains makes get return null and throws.
		Map<DomainTracker, AtomicInteger> rankOnHowMany = new HashMap<>();

		for (DomainTracker d : tracker.domains) {
			rankOnHowMany.put(d, new AtomicInteger(0));
		}

		for (ConstraintTracker c : tracker.constraints) {
			c.getDomains().forEach(x -> rankOnHowMany.get(x).incrementAndGet());
		}

		List<DomainTracker> ranked = new ArrayList<>(tracker.domains);
		// The sort is descending by count and stable, so tied domains keep the iteration order of
		// tracker.domains.
		ranked.sort((d1, d2) -> rankOnHowMany.get(d2).get() - rankOnHowMany.get(d1).get());
		List<Integer> out = new ArrayList<>();

		for (DomainTracker d : ranked) {
			out.addAll(d.vars);
		}

		// Convert the list to an array and return
		return GHelpers.convertIntListToArray(out);
	}
	
	// Method to reorder domsPairs based on their importance in constraints
	public static int[] reorderDomsPairsBasedOnImportance(ModelTracker tracker) {

		// Keyed by name, so a pair counts a constraint only through domains whose name equals the
		// pair's name. Other domains hit the null check below and are skipped.
		Map<String, AtomicInteger> rankOnHowMany = new HashMap<>();

		for (DomainTrackerPair d : tracker.domainsPair) {
			rankOnHowMany.put(d.name, new AtomicInteger(0));
		}

		for (ConstraintTracker c : tracker.constraints) {
			for (DomainTracker x : c.getDomains()) {
				AtomicInteger count = rankOnHowMany.get(x.name);
				if (count != null) {
					count.incrementAndGet();
				}
			}
		}

		List<DomainTrackerPair> ranked = new ArrayList<>(tracker.domainsPair);

		ranked.sort((d1, d2) -> rankOnHowMany.get(d2.name).get() - rankOnHowMany.get(d1.name).get());
		List<Integer> out = new ArrayList<>();

		for (DomainTrackerPair d : ranked) {
			// A pair's variables follow the order of its getDoms list, domain by domain.
			out.addAll(d.getDoms().stream().flatMap(x-> x.vars.stream()).toList());
		}

		// Convert the list to an array and return
		return GHelpers.convertIntListToArray(out);
	}

	public static int[] combinedApproach(ModelTracker tracker) {
	
		System.out.println("DO COMBINED APPROACH");
	
		// Step 1: Get order1
		int[] order1 = StaticVariableOrdering.reorderDomsPairsBasedOnImportance(tracker);
	
		// Step 2: Prepare mapping from variable to DomainTracker
		Map<Integer, DomainTracker> varToDom = new HashMap<>();
		// A variable listed in more than one domain maps to the last one visited.
		for (DomainTracker dom : tracker.domains) {
			for (int var : dom.vars) {
				varToDom.put(var, dom);
			}
		}
	
		// Highest variable index among all domains
		int maxVar = varToDom.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
	
		// Step 3: Create domain orderings
		List<DomainTracker> domOrder1 = new ArrayList<>();
		List<DomainTracker> domOrderOriginal = new ArrayList<>();
	
		// Populate domOrder1 based on order1
		for (int var : order1) {
			DomainTracker dom = varToDom.get(var);
			// Records each domain once, at the first variable of it that appears in order1.
			if (!domOrder1.contains(dom)) {
				domOrder1.add(dom);
			}
		}
	
		// Populate domOrderOriginal based on original order (0 to maxVar)
		for (int i = 0; i <= maxVar; i++) {
			// Orders domains by their smallest variable index. Gaps in the numbering are skipped.
			if (varToDom.containsKey(i)) {
				DomainTracker dom = varToDom.get(i);
				if (!domOrderOriginal.contains(dom)) {
					domOrderOriginal.add(dom);
				}
			}
		}
	
		// Step 4: Assign ranks (index positions)
		Map<DomainTracker, Double> ranksOrder1 = assignRanks(domOrder1);
		Map<DomainTracker, Double> ranksOriginal = assignRanks(domOrderOriginal);
	
		// Step 5: Combine rankings from both orders with weights
		double weight1 = 0.2; // Weight for order1
		double weight2 = 0.8; // Weight for original order
	
		Map<DomainTracker, Double> weightedRanks = new HashMap<>();
		for (DomainTracker dom : tracker.domains) {
			double rank1 = ranksOrder1.getOrDefault(dom, 0.0);
			double rank2 = ranksOriginal.getOrDefault(dom, 0.0);
			// A lower weighted rank sorts earlier, and the original order carries most of the
			// weight. For example, ranks (3, 1) give 0.6+0.8=1.4, which comes before ranks (0, 2)
			// at 0+1.6=1.6. A domain missing from either list counts 0 there, which pulls it
			// forward.
			double weightedRank = weight1 * rank1 + weight2 * rank2;
			weightedRanks.put(dom, weightedRank);
		}
	
		// Step 6: Sort domains based on weighted ranks
		List<DomainTracker> sortedDoms = new ArrayList<>(tracker.domains);
		sortedDoms.sort(Comparator.comparingDouble(weightedRanks::get));
	
		// Step 7: Construct final variable order
		List<Integer> finalVariableOrder = new ArrayList<>();
		for (DomainTracker dom : sortedDoms) {
			finalVariableOrder.addAll(dom.vars);
		}
	
		// Convert to integer array
		return finalVariableOrder.stream().mapToInt(Integer::intValue).toArray();
	}
	
	// Helper method to assign ranks (index positions) to domains
	private static Map<DomainTracker, Double> assignRanks(List<DomainTracker> domOrder) {
		Map<DomainTracker, Double> ranks = new HashMap<>();
		// The rank is the list position, so 0 is first and each domain is assumed to appear once.
		for (int i = 0; i < domOrder.size(); i++) {
			DomainTracker dom = domOrder.get(i);
			ranks.put(dom, (double) i);
		}
		return ranks;
	}
	
	

	public static int[] reorderVariablesVarsDoms(ModelTracker tracker,FinalizedRunData.StaticOrderingMethod reMethod, boolean verbose, Set<DomainTracker> toSort) {

		BidiMap<Integer, String> columnIndexToVarMapping = new DualHashBidiMap<>();

		BidiMap<Integer, String> rowIndexToObjectMapping = new DualHashBidiMap<>();

		Map<String, Integer> domainPriorityMap = new HashMap<>();

		// CreateSpecMatrix fills both name maps and may preset priorities in domainPriorityMap.
		RealMatrix matrix = CreateSpecMatrix.createDependencyMatrixComplexDoms(tracker, columnIndexToVarMapping, rowIndexToObjectMapping, domainPriorityMap, toSort);

		MatrixReordering.verifyMatrix(matrix, columnIndexToVarMapping, rowIndexToObjectMapping);

		BidiMap<Integer, String> symmetrizedMapping = new DualHashBidiMap<>();
		RealMatrix symmetrizedMatrix = MatrixReordering.symmetrizeMatrix(matrix, columnIndexToVarMapping, rowIndexToObjectMapping, symmetrizedMapping);

		VHelpers.verifyNoNull(symmetrizedMapping);

		// Domain names ("DOM " prefix) keep any preset priority or get 2. Every other name is set
		// to 1.
		updateDomainPriorityMap(domainPriorityMap, symmetrizedMapping);

		int[] importanceArray = new int[symmetrizedMapping.size()];
		for (int i = 0; i < symmetrizedMapping.size(); i++) {
			String name = symmetrizedMapping.get(i);
			importanceArray[i] = name.startsWith("DOM ") ? domainPriorityMap.getOrDefault(name, 2) : 1;
		}

		BidiMap<Integer, String> updatedMap = new DualHashBidiMap<>();
		symmetrizedMatrix = MatrixReordering.reorderMatrix(symmetrizedMatrix, symmetrizedMapping, updatedMap, reMethod, importanceArray, verbose);

		DomainTracker[] fullDomOrder = new DomainTracker[columnIndexToVarMapping.size()];
		int j = 0;
		// Walks the new positions in order and keeps only domain names. Exactly as many "DOM "
		// names as columns must appear, since a shortfall leaves nulls that fail in the loop below
		// and an excess overruns the array.
		for (int i = 0; i < updatedMap.size(); i++) {
			String str = updatedMap.get(i);
			if (str.startsWith("DOM ")) {
				fullDomOrder[j++] = tracker.getDomByIdentifier(str);
			}
		}

		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < fullDomOrder.length; i++) {
			out.addAll(fullDomOrder[i].vars);
		}

		VHelpers.verifyNoDuplicates(out);

		// Compares against every variable in tracker.domains, not only toSort. The call therefore
		// fails unless the sorted domains cover them all.
		if (out.size() != (int) tracker.domains.stream().flatMap(x -> x.vars.stream()).count()) {
			throw new RuntimeException("Mismatch in variable count");
		}

		return GHelpers.convertIntListToArray(out);
	}

	/**
	 * putIfAbsent keeps a priority already set for a domain, while the unconditional put resets
	 * all other names to 1.
	 */
	private static void updateDomainPriorityMap(Map<String, Integer> domainPriorityMap, BidiMap<Integer, String> symmetrizedMapping) {
		for (String name : symmetrizedMapping.values()) {
			if (name.startsWith("DOM ")) {
				domainPriorityMap.putIfAbsent(name, 2);
			} else {
				domainPriorityMap.put(name, 1);
			}
		}
	}


	public static int[] reorderVariablesVarsDomsPairs(ModelTracker tracker,FinalizedRunData.StaticOrderingMethod reMethod, boolean verbose, List<DomainTrackerPair> vars) {

		BidiMap<Integer, String> columnIndexToVarMapping = new DualHashBidiMap<>();

		BidiMap<Integer, String> rowIndexToObjectMapping = new DualHashBidiMap<>();

		Map<String, Integer> domainPairPriorityMap = new HashMap<>();

		RealMatrix matrix = CreateSpecMatrix.createDependencyMatrixComplexPairDoms(tracker, columnIndexToVarMapping, rowIndexToObjectMapping, domainPairPriorityMap, vars);

		MatrixReordering.verifyMatrix(matrix, columnIndexToVarMapping, rowIndexToObjectMapping);

		BidiMap<Integer, String> symmetrizedMapping = new DualHashBidiMap<>();
		RealMatrix symmetrizedMatrix = MatrixReordering.symmetrizeMatrix(matrix, columnIndexToVarMapping, rowIndexToObjectMapping, symmetrizedMapping);

		VHelpers.verifyNoNull(symmetrizedMapping);

		updateDomainPairPriorityMap(domainPairPriorityMap, symmetrizedMapping);

		int[] importanceArray = new int[symmetrizedMapping.size()];
		for (int i = 0; i < symmetrizedMapping.size(); i++) {
			String name = symmetrizedMapping.get(i);
			importanceArray[i] = name.startsWith("DomPair: ") ? domainPairPriorityMap.getOrDefault(name, 2) : 1;
		}

		BidiMap<Integer, String> updatedMap = new DualHashBidiMap<>();
		symmetrizedMatrix = MatrixReordering.reorderMatrix(symmetrizedMatrix, symmetrizedMapping, updatedMap, reMethod, importanceArray, verbose);

		// The same walk as in reorderVariablesVarsDoms, but keyed on the "DomPair: " prefix and
		// resolved through getDomainPair.
		DomainTrackerPair[] fullDomPairOrder = new DomainTrackerPair[columnIndexToVarMapping.size()];
		int j = 0;
		for (int i = 0; i < updatedMap.size(); i++) {
			String str = updatedMap.get(i);
			if (str.startsWith("DomPair: ")) {
				fullDomPairOrder[j++] = tracker.getDomainPair(str);
			}
		}

		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < fullDomPairOrder.length; i++) {
			out.addAll(fullDomPairOrder[i].getDoms().stream().flatMap(x -> x.vars.stream()).collect(Collectors.toList()));
		}

		VHelpers.verifyNoDuplicates(out);

		// Here the count is checked against only the given pairs, not the whole tracker.
		if (out.size() != (int) vars.stream().flatMap(x -> x.getDoms().stream()).flatMap(x -> x.vars.stream()).count()) {
			throw new RuntimeException("Mismatch in variable count");
		}

		return GHelpers.convertIntListToArray(out);
	}

	private static void updateDomainPairPriorityMap(Map<String, Integer> domainPairPriorityMap, BidiMap<Integer, String> symmetrizedMapping) {
		for (String name : symmetrizedMapping.values()) {
			if (name.startsWith("DomPair: ")) {
				domainPairPriorityMap.putIfAbsent(name, 2);
			} else {
				domainPairPriorityMap.put(name, 1);
			}
		}
	}


///============ RANDOM ORDER

public static int[] reorderRandom(ModelTracker tracker, int[] originalOrder, boolean verbose) {
	// Map each variable to its corresponding DomainTrackerPair
	Map<Integer, DomainTrackerPair> varToPairMap = new HashMap<>();
	// As in combinedApproach, a variable in several pairs maps to the last pair visited.
	for (DomainTrackerPair pair : tracker.domainsPair) {
		for (int var : pair.getVars()) {
			varToPairMap.put(var, pair);
		}
	}

	// Build the list of DomainTrackerPairs in the original order
	List<DomainTrackerPair> orderedPairs = new ArrayList<>();
	// Pairs are taken in the order their first variable appears in originalOrder. Pairs with no
	// variable there are dropped, and a variable outside every pair throws.
	for (int var : originalOrder) {
		DomainTrackerPair pair = varToPairMap.get(var);
		if (pair == null) {
			throw new RuntimeException("Variable " + var + " not found in any DomainTrackerPair");
		}
		if (!orderedPairs.contains(pair)) {
			orderedPairs.add(pair);
		}
	}

	// Collect the non-auxiliary domain pairs
	List<DomainTrackerPair> nonAuxPairs = new ArrayList<>();
	for (DomainTrackerPair pair : orderedPairs) {
		if (!pair.isAux) {
			nonAuxPairs.add(pair);
		}
	}

	// Shuffle the non-auxiliary domain pairs
	Collections.shuffle(nonAuxPairs);

	// Put the shuffled non-auxiliary pairs back into the non-auxiliary positions
	List<DomainTrackerPair> reorderedPairs = new ArrayList<>(orderedPairs);
	// Auxiliary pairs keep their slots, and non-auxiliary slots are refilled from the front of the
	// shuffled list. For example, [A(aux), B, C] keeps A first and places B and C in shuffled
	// order. The list holds exactly one entry per non-auxiliary slot, so remove(0) never runs dry.
	for (int i = 0; i < reorderedPairs.size(); i++) {
		if (!reorderedPairs.get(i).isAux) {
			reorderedPairs.set(i, nonAuxPairs.remove(0));
		}
	}

	// Build the final ordered list of variables with sorted domains
	List<Integer> newOrderList = new ArrayList<>();
	for (DomainTrackerPair pair : reorderedPairs) {
		List<Integer> pairVars = new ArrayList<>(pair.getVars());
		// Within a pair, variables are placed in ascending index order regardless of their order
		// in originalOrder.
		Collections.sort(pairVars); // Sort within the domain pair
		newOrderList.addAll(pairVars);
	}

    if(verbose) {
		System.out.println("Randomly reordered non-auxiliary domain pairs (in place):");
	}

	return GHelpers.convertIntListToArray(newOrderList);
}

}
