/*
 * Computes a static BDD variable order by the chosen method and installs it in the factory. Each
 * switch branch builds an order array from the model tracker, or, for clustering, from the model
 * info's graph data. The result is then extended with the factory's current order, checked to be a
 * permutation of it, and set on the factory. Only the clustering branch uses the name argument and
 * writes run data.
 */
package tau.smlab.syntech.royrun.modelstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.javabdd.BDDFactory;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;

import tau.smlab.syntech.royhighlevel.svo.MatrixReordering;
import tau.smlab.syntech.royhighlevel.svo.StaticVariableOrdering;
import tau.smlab.syntech.royhighlevel.svo.StaticVariableOrderingOld;
import tau.smlab.syntech.royhighlevel.svo.methods.CuthillMcKee;
import tau.smlab.syntech.royhighlevel.svo.methods.GraphOrderingWrapper;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.general.VHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.StaticOrderingMethod;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTrackerPair;

/**
 * Computes a static variable order for the model's domains and applies it to the BDD factory.
 */
public class VariableSorter {
	private final boolean verbose;
	private final BDDFactory factory;
	private final ModelInfo manager;

	public VariableSorter(boolean verbose, BDDFactory factory, ModelInfo manager) {
		this.verbose = verbose;
		this.factory = factory;
		this.manager = manager;
	}

	public void sort(StaticOrderingMethod method, String name) {
		ModelTracker tracker = manager.getTracker();
		// The current order is read before any branch runs; it serves as the fallback when
		// clustering finds nothing and as the filler for variables a method left out.
		int[] current = factory.getVarOrder();
		int[] order;

		switch (method) {
			case REVERSE_CUTHILL, KING, Sloan -> {
				// constraint x domain-pair matrix, reordered by the native library
				List<DomainTrackerPair> pairs = new ArrayList<>(tracker.domainsPair);
				// Pairs are fed in order of their smallest variable; a pair with no variables
				// counts as 0 and comes first.
				pairs.sort(Comparator.comparingInt(p -> p.getVars().stream().mapToInt(Integer::intValue).min().orElse(0)));
				order = StaticVariableOrdering.reorderVariablesVarsDomsPairs(tracker, method, verbose, pairs);
			}
			case CUTHILL -> {
				// variable x variable matrix (constraints, arrays and domains as cliques)
				RealMatrix matrix = new Array2DRowRealMatrix(factory.varNum(), factory.varNum());
				MatrixReordering.fillMatrix(matrix, tracker.constraints, tracker.domains, tracker.arrays);
				order = CuthillMcKee.reorderMatrix(matrix);
			}
			case CUTHILL_VARS -> {
				// constraint x variable matrix, reverse Cuthill-McKee
				order = StaticVariableOrderingOld.reorderVariablesVars(tracker, StaticOrderingMethod.REVERSE_CUTHILL,
						current, verbose);
			}
			case REVERSE_CUTHILL_GRAPH -> {
				// graph of the variables (x and x' together) connected by shared constraints
				SimpleGraph<String, DefaultEdge> graph = StaticVariableOrderingOld.createVertexGraph(tracker);
				List<String> vertices = new ArrayList<>(graph.vertexSet());
				int[] positions = new GraphOrderingWrapper<>(graph).cuthillMcKeeOrdering();
				// Reversing the Cuthill-McKee sequence gives the reverse Cuthill-McKee order.
				GHelpers.reverseArray(positions);
				List<Integer> out = new ArrayList<>();
				for (int p : positions) {
					// Each position indexes the vertex list. All variables of that vertex's domain
					// pair are appended in ascending order, so the bits of x and x' stay together.
					out.addAll(tracker.getDomainPair(vertices.get(p)).getVars().stream().sorted().toList());
				}
				order = GHelpers.convertIntListToArray(out);
			}
			case CUTHILL_CLUSTERED -> {
				manager.graphStandard.runClustering(name);
				List<List<DomainTrackerPair>> clusters = manager.graphStandard.getVariableClusters(name);
				// With no clusters, the current order is kept and no cluster data is recorded.
				if (clusters == null) {
					order = current;
				} else {
					order = manager.graphStandard.clusterToVarOrder(clusters);
					manager.ass.put(FinalizedRunData.DataType.CLUSTER_VAR_DATA,
							String.valueOf(manager.graphStandard.getVariableClusterData(name)));
				}
			}
			case RANDOM -> order = StaticVariableOrdering.reorderRandom(tracker, current, verbose);
			default -> throw new IllegalArgumentException("Unsupported StaticOrderingMethod: " + method);
		}

		// Completion runs before the check, so an order that omits variables still has exactly one
		// entry per factory variable.
		order = completeOrder(order, current);
		VHelpers.verifyPermutation(order, current);
		if (verbose) {
			System.out.println("STATIC ORDER " + method + ": " + Arrays.toString(order));
		}
		factory.setVarOrder(order);
	}

	/**
	 * Variables the method did not place (e.g. of domains no constraint reads) follow in their current
	 * order.
	 */
	private static int[] completeOrder(int[] order, int[] current) {
		Set<Integer> out = new LinkedHashSet<>();
		for (int v : order) {
			out.add(v);
		}
		for (int v : current) {
			out.add(v);
		}
		return GHelpers.convertIntListToArray(new ArrayList<>(out));
	}
}
