/*
 * Checks only that each of the four wrapper orderings is a permutation of the six vertex indices,
 * on a graph with three components.
 */
package tau.smlab.syntech.royhighlevel.svo.methods;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.List;
import java.util.stream.IntStream;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.SimpleGraph;
import org.junit.jupiter.api.Test;

class GraphOrderingWrapperTest {

	@Test
	void everyOrderingIsAPermutationOfTheVertices() {
		// a triangle, an edge and an isolated vertex
		SimpleGraph<String, DefaultEdge> g = new SimpleGraph<>(DefaultEdge.class);
		List.of("x", "y", "z", "u", "w", "alone").forEach(g::addVertex);
		g.addEdge("x", "y");
		g.addEdge("y", "z");
		g.addEdge("z", "x");
		g.addEdge("u", "w");
		GraphOrderingWrapper<String> wrapper = new GraphOrderingWrapper<>(g);
		for (int[] order : List.of(wrapper.cuthillMcKeeOrdering(), wrapper.kingOrdering(), wrapper.sloanOrdering(),
				wrapper.forceOrdering())) {
			// Sorting the order and comparing it with 0..5 fails on any missing, repeated or
			// out-of-range index, e.g. an ordering that dropped the isolated vertex.
			assertArrayEquals(IntStream.range(0, 6).toArray(), IntStream.of(order).sorted().toArray());
		}
	}
}
