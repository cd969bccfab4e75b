/*
 * Orders the rows of a symmetric matrix by breadth-first search over its nonzero entries, queuing
 * each vertex's newly reached neighbours from lowest to highest degree.
 */
package tau.smlab.syntech.royhighlevel.svo.methods;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;

import org.apache.commons.math3.linear.RealMatrix;

public class CuthillMcKee {

	public static int[] reorderMatrix(RealMatrix matrix) {
		if (!isSymmetric(matrix)) {
			throw new IllegalArgumentException("Input matrix must be symmetric");
		}
		return cuthillMcKeeOrdering(matrix);
	}

	private static boolean isSymmetric(RealMatrix matrix) {
		int n = matrix.getRowDimension();
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				// Entries are compared exactly, so values that differ only by rounding make the
				// check fail.
				if (matrix.getEntry(i, j) != matrix.getEntry(j, i)) {
					return false;
				}
			}
		}
		return true;
	}

	private static int[] cuthillMcKeeOrdering(RealMatrix matrix) {
		int n = matrix.getRowDimension();
		boolean[] visited = new boolean[n];
		List<Integer> order = new ArrayList<>();

		// Each component starts at its lowest-numbered unvisited row. Every row is marked once, so
		// the result is a permutation of 0 to n-1.
		for (int i = 0; i < n; i++) {
			if (!visited[i]) {
				bfs(matrix, i, visited, order);
			}
		}

		return order.stream().mapToInt(Integer::intValue).toArray();
	}

	private static void bfs(RealMatrix matrix, int start, boolean[] visited, List<Integer> order) {
		// Use a FIFO queue to keep the BFS levels; each node's new neighbours enter it by their degree
		Queue<Integer> queue = new ArrayDeque<Integer>();
		queue.offer(start);
		visited[start] = true;

		while (!queue.isEmpty()) {
			int v = queue.poll();
			order.add(v);

			List<Integer> neighbours = new ArrayList<>();
			for (int u = 0; u < matrix.getColumnDimension(); u++) {
				if (matrix.getEntry(v, u) != 0 && !visited[u]) {
					// Marking on enqueue keeps a vertex reached from two neighbours from being
					// queued twice.
					visited[u] = true;
					neighbours.add(u);
				}
			}
			// The sort is stable, so equal-degree neighbours keep ascending index order. For the
			// path 0-1-2 started at 0, the order is 0, 1, 2.
			neighbours.sort(Comparator.comparingInt(u -> degree(matrix, u)));
			queue.addAll(neighbours);
		}
	}

	private static int degree(RealMatrix matrix, int vertex) {
		int degree = 0;
		for (int i = 0; i < matrix.getColumnDimension(); i++) {
			if (matrix.getEntry(vertex, i) != 0) {
				degree++;
			}
		}
		return degree;
	}
}
