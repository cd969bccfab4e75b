/*
 * Builds the constraint-by-column 0/1 matrices for static variable ordering. The three public
 * methods differ only in the column list, the column name and the test for whether a constraint
 * reads a column, and all hand these to build. build sorts the rows by constraint ID, so row i is
 * the same constraint in every matrix of one model. build also clears and refills the caller's two
 * index-to-name maps, and when a priority map is given it stores, per column name, how many
 * constraints read that column.
 */
package tau.smlab.syntech.royhighlevel.svo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;

/**
 * Dependency matrices of a spec: one row per constraint (named by its identifier), one column per
 * domain, domain pair or BDD variable; an entry is 1 where the constraint reads the column.
 */
public class CreateSpecMatrix {

	// constraints x domains (columns "DOM {name}"), priority = number of constraints reading the domain
	public static RealMatrix createDependencyMatrixComplexDoms(ModelTracker tracker,
			BidiMap<Integer, String> columnIndexToVarMapping, BidiMap<Integer, String> rowIndexToObjectMapping,
			Map<String, Integer> domainPriorityMap, Set<DomainTracker> toSort) {
		// Columns follow each domain's smallest BDD variable, so their order matches the order in
		// which the variables were allocated. A domain with no variables sorts last, and ties keep
		// the set's iteration order because List.sort is stable.
		List<DomainTracker> cols = new ArrayList<>(toSort);
		cols.sort(Comparator.comparingInt(d -> minVar(d.vars)));
		// The match compares identifier strings, not object identity, so an equal but distinct
		// DomainTracker instance still counts as read.
		return build(tracker, cols, DomainTracker::getIdentifier,
				(c, d) -> c.getDomains().stream().anyMatch(x -> x.getIdentifier().equals(d.getIdentifier())),
				columnIndexToVarMapping, rowIndexToObjectMapping, domainPriorityMap);
	}

	// constraints x domain pairs (columns "DomPair: name"), a constraint reads a pair if it reads x or x'
	public static RealMatrix createDependencyMatrixComplexPairDoms(ModelTracker tracker,
			BidiMap<Integer, String> columnIndexToVarMapping, BidiMap<Integer, String> rowIndexToObjectMapping,
			Map<String, Integer> domainPairPriorityMap, List<DomainTrackerPair> vars) {
		// The columns are not sorted here; column j is the j-th element of the caller's list.
		return build(tracker, vars, DomainTrackerPair::getIdentifier,
				(c, p) -> c.getDomains().stream().anyMatch(d -> d.name.equals(p.name)),
				columnIndexToVarMapping, rowIndexToObjectMapping, domainPairPriorityMap);
	}

	// constraints x BDD variables of all domains (columns "VAR:<index>")
	public static RealMatrix createDependencyMatrixComplexVars(ModelTracker tracker,
			BidiMap<Integer, String> columnIndexToVarMapping, BidiMap<Integer, String> rowIndexToObjectMapping) {
		// The TreeSet drops variables shared by several domains and yields ascending indices. For
		// example, domains with variables {0,1} and {2,3,4} give five columns, VAR:0 to VAR:4.
		TreeSet<Integer> vars = new TreeSet<>();
		tracker.domains.forEach(d -> vars.addAll(d.vars));
		// No priority map is passed, so no reader counts are kept for single variables.
		return build(tracker, new ArrayList<>(vars), v -> "VAR:" + v, (c, v) -> c.getVars().contains(v),
				columnIndexToVarMapping, rowIndexToObjectMapping, null);
	}

	/**
	 * Decides whether one constraint depends on one column; each public method supplies its own
	 * test.
	 */
	private interface Reads<T> {
		boolean reads(ConstraintTracker c, T col);
	}

	private static <T> RealMatrix build(ModelTracker tracker, List<T> cols, Function<T, String> colName,
			Reads<T> reads, BidiMap<Integer, String> colMapping, BidiMap<Integer, String> rowMapping,
			Map<String, Integer> priorityMap) {
		// The constraints are copied before sorting, so the tracker's own list keeps its order.
		List<ConstraintTracker> rows = new ArrayList<>(tracker.constraints);
		rows.sort(Comparator.comparingInt(ConstraintTracker::getConstraintID));

		// The maps are outputs and are emptied first. A BidiMap keeps its values unique, so if two
		// columns share a name, the later put removes the earlier index's mapping.
		colMapping.clear();
		rowMapping.clear();
		for (int j = 0; j < cols.size(); j++) {
			colMapping.put(j, colName.apply(cols.get(j)));
		}
		for (int i = 0; i < rows.size(); i++) {
			rowMapping.put(i, rows.get(i).getIdentifier());
		}

		// All entries start at 0 and only reads are set to 1. With no constraints or no columns,
		// this constructor throws, because Commons Math requires both dimensions to be at least 1.
		RealMatrix matrix = new Array2DRowRealMatrix(rows.size(), cols.size());
		for (int j = 0; j < cols.size(); j++) {
			int readers = 0;
			for (int i = 0; i < rows.size(); i++) {
				if (reads.reads(rows.get(i), cols.get(j))) {
					matrix.setEntry(i, j, 1);
					readers++;
				}
			}
			// For example, a column read by 3 of the constraints gets priority 3 under its column
			// name; columns with the same name overwrite each other's count.
			if (priorityMap != null) {
				priorityMap.put(colMapping.get(j), readers);
			}
		}
		return matrix;
	}

	/**
	 * Returns Integer.MAX_VALUE for an empty collection, which pushes such domains to the end of
	 * the sort.
	 */
	private static int minVar(Collection<Integer> vars) {
		return vars.stream().mapToInt(Integer::intValue).min().orElse(Integer.MAX_VALUE);
	}
}
