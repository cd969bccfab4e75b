/*
 * Tests MatrixReordering against orders from MatrixReorderingWrapper. reorderMatrix must give new
 * index i the label and row/column of old index order[i], and the result must again be a band
 * matrix. setNewOrderMatrix must permute the caller's matrix in place, keeping it in step with its
 * labels.
 */
package tau.smlab.syntech.royhighlevel.svo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

import tau.smlab.syntech.royhighlevel.svo.methods.MatrixReorderingWrapper;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData.StaticOrderingMethod;

class MatrixReorderingTest {

	/**
	 * Returns order back to front, e.g. {3, 0, 2} becomes {2, 0, 3}; the input array is not
	 * changed.
	 */
	private static int[] reversed(int[] order) {
		int[] out = new int[order.length];
		for (int i = 0; i < order.length; i++) {
			out[i] = order[order.length - 1 - i];
		}
		return out;
	}

	@Test
	void reorderMatrixRenumbersMatrixAndLabelsByTheMethodsOrder() {
		// the path a-b-c-d-e stored under scrambled indices
		String[] names = { "b", "d", "a", "e", "c" };
		int n = names.length;
		BidiMap<Integer, String> labels = new DualHashBidiMap<>();
		for (int i = 0; i < n; i++) {
			labels.put(i, names[i]);
		}
		RealMatrix m = new Array2DRowRealMatrix(n, n);
		String path = "abcde";
		// Sets both symmetric entries for each consecutive pair of the path. For example, k = 0
		// links a (index 2) and b (index 0) at (2, 0) and (0, 2), giving four undirected edges in
		// all.
		for (int k = 0; k + 1 < n; k++) {
			int i = labels.getKey(path.substring(k, k + 1));
			int j = labels.getKey(path.substring(k + 1, k + 2));
			m.setEntry(i, j, 1);
			m.setEntry(j, i, 1);
		}

		// KING and REVERSE_CUTHILL take the library's order reversed, Sloan as it is
		MatrixReorderingWrapper wrapper = new MatrixReorderingWrapper(m);
		Map<StaticOrderingMethod, int[]> orders = Map.of(
				StaticOrderingMethod.REVERSE_CUTHILL, reversed(wrapper.cuthillMcKeeOrdering()),
				StaticOrderingMethod.KING, reversed(wrapper.kingOrdering()),
				StaticOrderingMethod.Sloan, wrapper.sloanOrdering());

		orders.forEach((method, order) -> {
			BidiMap<Integer, String> out = new DualHashBidiMap<>();
			RealMatrix r = MatrixReordering.reorderMatrix(m, labels, out, method, null, false);
			// Collects the labels in their new order, so the final check sees the vertices read
			// along the path in one direction or the other.
			String read = "";
			for (int i = 0; i < n; i++) {
				// Label i of the result must be the old label at order[i], and entry (i, j) must
				// be m's entry at (order[i], order[j]), so rows and columns move by the same
				// permutation.
				assertEquals(labels.get(order[i]), out.get(i), method + " label " + i);
				read += out.get(i);
				for (int j = 0; j < n; j++) {
					assertEquals(m.getEntry(order[i], order[j]), r.getEntry(i, j), method + " entry " + i + "," + j);
				}
			}
			// a band matrix again: the path in sequence
			assertTrue(read.equals("abcde") || read.equals("edcba"), method + ": " + read);
		});
	}

	@Test
	void setNewOrderMatrixReordersTheCallersMatrixAsItsLabels() {
		// entry (i, j) = 10 * i + j: each entry names the old indices of its row and column
		int n = 3;
		RealMatrix m = new Array2DRowRealMatrix(n, n);
		BidiMap<Integer, String> labels = new DualHashBidiMap<>();
		for (int i = 0; i < n; i++) {
			labels.put(i, String.valueOf(i));
			for (int j = 0; j < n; j++) {
				m.setEntry(i, j, 10 * i + j);
			}
		}
		Integer[] order = { 2, 0, 1 };
		new MatrixReordering().setNewOrderMatrix(m, labels, order, order);
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				// The expected value is read from the labels after the call, so the test passes
				// only when matrix and labels move alike. For example, if new row 0 is labelled
				// "2" and column 1 is labelled "0", the entry there must be 20.
				assertEquals(10 * Integer.parseInt(labels.get(i)) + Integer.parseInt(labels.get(j)), m.getEntry(i, j), i + "," + j);
			}
		}
	}
}
