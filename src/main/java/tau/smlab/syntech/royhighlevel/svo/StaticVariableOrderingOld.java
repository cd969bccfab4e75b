/*
 * Turns a tracked model into a variable order, and into graphs of how its variables or domains are
 * tied together. The ordering path builds a dependency matrix, makes it symmetric, reorders it
 * with the chosen method, and reads variable numbers back from the reordered labels. Each graph
 * builder adds all vertices first and then makes a clique of each group tied by a constraint or a
 * domain.
 */
package tau.smlab.syntech.royhighlevel.svo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.math3.linear.RealMatrix;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;

import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.run.ModelTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;
import tau.smlab.syntech.roylowlevel.tracker.TrackerWithVars;

public class StaticVariableOrderingOld {

	/**
	 * The result has one slot per matrix column. Slots are filled in the order that labels of the
	 * form VAR:n appear in the reordered map.
	 */
	public static int [] reorderVariablesVars(ModelTracker tracker, FinalizedRunData.StaticOrderingMethod reMethod, int[] originalOrder, boolean verbose) {
		BidiMap<Integer, String> columnIndexToVarMapping = new DualHashBidiMap<Integer, String>();
		BidiMap<Integer, String> rowIndexToObjectMapping = new DualHashBidiMap<Integer, String>();
		RealMatrix matrix = CreateSpecMatrix.createDependencyMatrixComplexVars(tracker, columnIndexToVarMapping, rowIndexToObjectMapping);
		
		BidiMap<Integer, String> symmetrizedMapping = new DualHashBidiMap<Integer, String>();
		RealMatrix symmetrizedMatrix = MatrixReordering.symmetrizeMatrix(matrix, columnIndexToVarMapping, rowIndexToObjectMapping, symmetrizedMapping);
		BidiMap<Integer, String> updatedMap = new DualHashBidiMap<Integer, String>();
		MatrixReordering.reorderMatrix(symmetrizedMatrix, symmetrizedMapping, updatedMap, reMethod, null, verbose);
		int [] fullOrder = new int [columnIndexToVarMapping.size()];
		int j = 0;
		// Positions are read from 0 up to the map size in order, so a label's position in
		// updatedMap decides where its variable lands. Labels without the VAR: prefix are skipped
		// and take no slot.
		for (int i = 0; i < updatedMap.size(); i++) {
			String str = updatedMap.get(i);
			if(str.startsWith("VAR:")) {
				try {
	                // Extract the number after "VAR:" and convert it to an integer
	                fullOrder[j++] = Integer.parseInt(str.substring(4));
	            } catch (NumberFormatException e) {
	                // VAR:7 yields 7, while a label such as VAR:x7 fails the parse and is reported
	                // with the whole label.
	                throw new IllegalArgumentException("Invalid format in updatedMap: " + str);
	            }
			}
		}

		return fullOrder;
	}
	
	public static SimpleGraph<Integer, DefaultEdge> createVarsGraph(int [] currentOrdering, ModelTracker tracker) {
	 	SimpleGraph<Integer, DefaultEdge> graph = new SimpleGraph<>(DefaultEdge.class);
		 // Step 1: Add all variables (vertices) to the graph
        Set<Integer> vertices = tracker.domains.stream()
                .flatMap(x -> x.vars.stream())
                .collect(Collectors.toSet());
                vertices.forEach(graph::addVertex);

    	        // Step 2: Create edges based on constraints
    	        List<Set<Integer>> constraintSets = tracker.constraints.stream()
    	                .map(constraint -> 
                        constraint.getDoms().stream()
                        .flatMap(domainTracker -> domainTracker.vars.stream())
                        .collect(Collectors.toSet())).collect(Collectors.toList());
	        // Each constraint contributes the union of its domains' variables. A constraint over
	        // domains holding {1,2} and {3} therefore links 1, 2 and 3 pairwise.
	        makeCliques(graph, constraintSets);

	        // Step 3: Connect the variables of each domain
	        List<Set<Integer>> domSets = tracker.domains.stream()
	                .map(x -> new HashSet<>(x.vars))
	                .collect(Collectors.toList());
	        makeCliques(graph, domSets);

	        return graph;
	}

	// Helper method to add edges to fully connect a list of vertices
	private static void makeClique(SimpleGraph<Integer, DefaultEdge> graph, Set<Integer> vertices) {
	        // Every ordered pair is visited, so each undirected edge comes up twice. The
	        // containsEdge check skips the second visit, and the equals check skips self-loops,
	        // which a simple graph does not allow. The group {1,2,3} yields 1-2, 1-3 and 2-3.
	        for (Integer v1 : vertices) {
	            for (Integer v2 : vertices) {
	                if (!v1.equals(v2) && !graph.containsEdge(v1, v2)) {
	                    graph.addEdge(v1, v2);
	                }
	            }
            }
	}

	private static void makeCliques(SimpleGraph<Integer, DefaultEdge> graph, List<Set<Integer>> variableGroups) {
	        for (Set<Integer> vars : variableGroups) {
	        	// make group variables a clique
	        	makeClique(graph, vars);
	        }
	}
	
	public static SimpleGraph<String, DefaultEdge> createVertexGraph(ModelTracker tracker) {
		SimpleGraph<String, DefaultEdge> graph;
	        graph = new SimpleGraph<>(DefaultEdge.class);
	        // Vertices are keyed by domain name, so domains with the same name share one vertex.
	        tracker.domains.forEach(x -> graph.addVertex(x.name));
	        addEdges(graph,tracker.constraints);

	        return graph;
	}
	 // Helper method to add edges to fully connect each group
  private static void addEdges(SimpleGraph<String, DefaultEdge> graph, Set<? extends TrackerWithVars> trackers) {
  	// Every pair of distinct domains used by one tracker gets an edge. Pairs already joined by
  	// another tracker are left unchanged.
  	for (TrackerWithVars tracker : trackers) {
  		Set<DomainTracker> vars = tracker.getDoms();
  		for(DomainTracker x: vars) {
  			for(DomainTracker y: vars) {
  				if(!x.name.equals(y.name) && !graph.containsEdge(x.name, y.name)) {
  					graph.addEdge(x.name, y.name);
  				}
  			}
  		}
  	}
  	
  }
}
