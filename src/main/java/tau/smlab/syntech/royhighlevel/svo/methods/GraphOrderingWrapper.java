/*
 * Computes vertex orderings of a JGraphT graph by passing its structure to a native library
 * through JNA. The constructor numbers the vertices 0 to n-1 in vertex-set iteration order. Each
 * public method then runs applyOrdering with a different native routine. That routine rebuilds the
 * graph over those integers, flattens its edges into pairs and lets the native call fill an int
 * array of length n, whose values are in terms of the constructor's numbering.
 */
package tau.smlab.syntech.royhighlevel.svo.methods;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.HashMap;
import java.util.Map;

import org.jgrapht.graph.DefaultEdge;

public class GraphOrderingWrapper<V> {
    private final org.jgrapht.graph.SimpleGraph<V, DefaultEdge> originalGraph;
    /**
     * Both maps are filled only in the constructor, so indices reflect the vertex set at that time
     * and stay the same across every ordering call.
     */
    private final Map<V, Integer> vertexToIndex;
    private final Map<Integer, V> indexToVertex;

    public GraphOrderingWrapper(org.jgrapht.graph.SimpleGraph<V, DefaultEdge> graph) {
        this.originalGraph = graph;
        this.vertexToIndex = new HashMap<>();
        this.indexToVertex = new HashMap<>();

        // Create mappings between graph vertices and matrix indices
        int index = 0;
        for (V vertex : graph.vertexSet()) {
            vertexToIndex.put(vertex, index);
            indexToVertex.put(index, vertex);
            index++;
        }
    }

    public int[] cuthillMcKeeOrdering() {
        return applyOrdering(GraphLibrary.INSTANCE::reorderGraphCuthill);
    }

    public int[] kingOrdering() {
        return applyOrdering(GraphLibrary.INSTANCE::reorderGraphKing);
    }

    public int[] sloanOrdering() {
        return applyOrdering(GraphLibrary.INSTANCE::reorderGraphSloan);
    }

    public int [] forceOrdering() {
    	return applyOrdering(GraphLibrary.INSTANCE::reorderGraphFORCE);
    }
    
    /**
     * Shared by all four public methods. The passed function decides which native routine runs,
     * while input preparation and the result array are the same for each.
     */
    private int[] applyOrdering(OrderingFunction orderingFunction) {
       
        // Convert SimpleGraph<V, DefaultEdge> to SimpleGraph<Integer, DefaultEdge>
    	org.jgrapht.graph.SimpleGraph<Integer, DefaultEdge> simpleGraph = convertToSimpleGraph(originalGraph, vertexToIndex);

        // Extract vertices and edges from the graph
        int numNodes = simpleGraph.vertexSet().size();
        int numEdges = simpleGraph.edgeSet().size();
        
        // Edge k occupies slots 2k and 2k+1; for edges 0-1 and 1-2 the array is [0, 1, 1, 2] with
        // numEdges 2.
        int[] edges = new int[numEdges * 2]; // Flatten edges: u1, v1, u2, v2, ...
        int[] result = new int[numNodes]; // Array to store the ordering

        // Populate edges array
        int edgeIndex = 0;
        for (DefaultEdge edge : simpleGraph.edgeSet()) {
            int source = simpleGraph.getEdgeSource(edge);
            int target = simpleGraph.getEdgeTarget(edge);
            edges[edgeIndex * 2] = source;
            edges[edgeIndex * 2 + 1] = target;
            edgeIndex++;
        }

        // Call the specific native ordering function
        orderingFunction.apply(edges, numNodes, numEdges, result);

        // JNA copies a primitive array back after the native call returns, so result holds the
        // values the routine wrote, one slot per vertex index.
        return result;
    }

    private org.jgrapht.graph.SimpleGraph<Integer, DefaultEdge> convertToSimpleGraph(
            org.jgrapht.graph.SimpleGraph<V, DefaultEdge> originalGraph, 
            Map<V, Integer> vertexToIndex) {
        org.jgrapht.graph.SimpleGraph<Integer, DefaultEdge> simpleGraph = new org.jgrapht.graph.SimpleGraph<>(DefaultEdge.class);
        
        // Add all vertices as integers
        for (V vertex : originalGraph.vertexSet()) {
        	simpleGraph.addVertex(vertexToIndex.get(vertex));
        }

        // Add all edges
        for (DefaultEdge edge : originalGraph.edgeSet()) {
            V source = originalGraph.getEdgeSource(edge);
            V target = originalGraph.getEdgeTarget(edge);
            // Endpoints are looked up through the constructor's map, so the integer graph has the
            // same edges as the original with each vertex replaced by its index.
            simpleGraph.addEdge(vertexToIndex.get(source), vertexToIndex.get(target));
        }

        return simpleGraph;
    }
    
    private interface OrderingFunction {
        void apply(int[] edges, int numNodes, int numEdges, int[] result);
    }

    public interface GraphLibrary extends Library {
        /**
         * JNA resolves the library when the interface is first initialized; if it cannot be found
         * the load throws, and no ordering method can run.
         */
        GraphLibrary INSTANCE = Native.load("StaticVariableOrdering", GraphLibrary.class);

        void reorderGraphCuthill(int[] edges, int numNodes, int numEdges, int[] result);
        void reorderGraphKing(int[] edges, int numNodes, int numEdges, int[] result);
        void reorderGraphSloan(int[] edges, int numNodes, int numEdges, int[] result);
        void reorderGraphFORCE(int[] edges, int numNodes, int numEdges, int[] result);
    }
}
