/*
 * Orders the rows of a symmetric matrix by treating each nonzero entry as an edge and visiting
 * nodes breadth-first, one component at a time. reorderMatrix validates the input, then the
 * ordering loop picks an unvisited start node by lowest degree and then highest importance. From
 * each start, bfs appends every reachable node to a shared order list and marks a shared visited
 * array. The result lists each index once, in visit order.
 */
package tau.smlab.syntech.royhighlevel.svo.methods;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import org.apache.commons.math3.linear.RealMatrix;

public class ModifiedCuthillMcKee {

	public static int[] reorderMatrix(RealMatrix matrix, int[] importance) {
		if (!isSymmetric(matrix)) {
			throw new IllegalArgumentException("Input matrix must be symmetric");
		}
		if (matrix.getRowDimension() != importance.length) {
			throw new IllegalArgumentException("Importance array length must match matrix dimensions");
		}
		return modifiedCuthillMcKeeOrdering(matrix, importance);
	}

	private static boolean isSymmetric(RealMatrix matrix) {
		int n = matrix.getRowDimension();
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				// Exact double comparison, so any difference, however small, counts as asymmetric.
				if (matrix.getEntry(i, j) != matrix.getEntry(j, i)) {
					return false;
				}
			}
		}
		return true;
	}

	private static int[] modifiedCuthillMcKeeOrdering(RealMatrix matrix, int[] importance) {
		int n = matrix.getRowDimension();
		boolean[] visited = new boolean[n];
		List<Integer> order = new ArrayList<>();

		// Find a starting node with the lowest degree and highest importance
		int start = getStartNode(matrix, importance, visited);
		while (start != -1) {
			bfs(matrix, start, visited, order, importance);
			start = getStartNode(matrix, importance, visited);
		}

		return order.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int getStartNode(RealMatrix matrix, int[] importance, boolean[] visited) {
		int minDegree = Integer.MAX_VALUE;
		int startNode = -1;

		for (int i = 0; i < matrix.getRowDimension(); i++) {
			if (!visited[i]) {
				int nodeDegree = degree(matrix, i);
				if (nodeDegree < minDegree) {
					minDegree = nodeDegree;
					startNode = i;
				} else if (nodeDegree == minDegree && importance[i] > importance[startNode]) {
					startNode = i;
				}
			}
		}

		return startNode;
	}

	private static void bfs(RealMatrix matrix, int start, boolean[] visited, List<Integer> order, int[] importance) {
		// Use a priority queue to order nodes by their degree and importance
		Queue<Integer> queue = new PriorityQueue<Integer>((a, b) -> {
			int degreeDiff = Integer.compare(degree(matrix, a), degree(matrix, b));
			if (degreeDiff != 0) {
				return degreeDiff;
			}
			return Integer.compare(importance[b], importance[a]); // Higher importance first
		});
		queue.offer(start);
		// Nodes are marked when enqueued, not when polled, so each is offered only once.
		visited[start] = true;

		while (!queue.isEmpty()) {
			int v = queue.poll();
			order.add(v);

			for (int u = 0; u < matrix.getColumnDimension(); u++) {
				if (matrix.getEntry(v, u) != 0 && !visited[u]) {
					visited[u] = true;
					queue.offer(u);
				}
			}
		}
	}

	/**
	 * Counts the nonzero entries in the row, including a nonzero diagonal entry.
	 */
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
