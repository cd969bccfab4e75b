/*
 * Builds square 0/1 adjacency matrices from variable-dependency data and permutes them so their
 * nonzeros move toward the diagonal. A rectangular object-by-variable matrix is first checked
 * against its row and column name maps. symmetrizeMatrix then expands it into a bipartite square
 * matrix with one combined index-to-name map. reorderMatrix permutes that matrix with a King,
 * Sloan or reverse Cuthill–McKee order from MatrixReorderingWrapper, and moves each name to its
 * row's new position in a caller-supplied map. calculateProfile measures the spread around the
 * diagonal, fillMatrix builds a square variable-by-variable matrix instead, and displayMatrix
 * shows a matrix with its names in a window.
 */
package tau.smlab.syntech.royhighlevel.svo;

import java.awt.event.WindowAdapter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

import tau.smlab.syntech.royhighlevel.svo.methods.MatrixReorderingWrapper;
import tau.smlab.syntech.roylowlevel.general.GHelpers;
import tau.smlab.syntech.roylowlevel.general.VHelpers;
import tau.smlab.syntech.roylowlevel.run.FinalizedRunData;
import tau.smlab.syntech.roylowlevel.tracker.ArrayTracker;
import tau.smlab.syntech.roylowlevel.tracker.ConstraintTracker;
import tau.smlab.syntech.roylowlevel.tracker.DomainTracker;

public class MatrixReordering {

	/**
	 * Returns a new matrix and leaves the input untouched, writing the new position to name pairs
	 * into mapToUpdate. Any method other than the three handled below leaves newOrder null and
	 * ends in the RuntimeException at the bottom.
	 */
	public static RealMatrix reorderMatrix(RealMatrix matrix, BidiMap<Integer, String> symmetricMap, 
			BidiMap<Integer, String> mapToUpdate,
			FinalizedRunData.StaticOrderingMethod reMethod, int[] importanceArray, boolean verbose) {

		int size = matrix.getRowDimension();
		MatrixReorderingWrapper reorderer = new MatrixReorderingWrapper(matrix);

		int[] newOrder = null;
		
		if (FinalizedRunData.StaticOrderingMethod.KING == reMethod) {
			newOrder = reorderer.kingOrdering();
			// The wrapper's King and Cuthill–McKee orders are reversed before use, while the Sloan
			// order is used as returned.
			GHelpers.reverseArray(newOrder);

		} 

		if(FinalizedRunData.StaticOrderingMethod.Sloan == reMethod) {
			newOrder = reorderer.sloanOrdering();
			
		}

		if(FinalizedRunData.StaticOrderingMethod.REVERSE_CUTHILL == reMethod) {
			newOrder = reorderer.cuthillMcKeeOrdering();
			GHelpers.reverseArray(newOrder);
		}

		if (newOrder != null) {
			// newOrder[i] is the old index placed at position i, so this inverts it. For example,
			// [2,0,1] gives 2→0, 0→1 and 1→2. newOrder must be a permutation of 0..size-1, or a
			// lookup below returns null and fails on unboxing.
			Map<Integer, Integer> OldValToNewLocation = new HashMap<>();

			for (int i = 0; i < newOrder.length; i++) {
				OldValToNewLocation.put(newOrder[i], i);
			}

			int profileBefore = calculateProfile(matrix);

			RealMatrix reorderedMatrix = new Array2DRowRealMatrix(size, size);

			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size; j++) {

					// Moves row and column together, so symmetry is kept. With the map above, old
					// entry (0,1) lands at (1,2).
					reorderedMatrix.setEntry(OldValToNewLocation.get(i), OldValToNewLocation.get(j),
							(matrix.getEntry(i,j)));

				}
			}

			int profileAfter = calculateProfile(reorderedMatrix);

			// Keys of symmetricMap must be matrix indices. Each name is stored under its row's new
			// position, so mapToUpdate.get(k) names row k of the returned matrix.
			for (Map.Entry<Integer, String> entry : symmetricMap.entrySet()) {
				mapToUpdate.put(OldValToNewLocation.get(entry.getKey()),
						entry.getValue());
			}

			if(verbose) {
				System.out.println("PROFILE BEFORE:"+profileBefore+"; PROFILE AFTER:"+profileAfter);
			}

			return reorderedMatrix;
		}


		
		throw new RuntimeException();
	}



	

	/**
	 * Permutes the given matrix in place and rebuilds indexToID in place. Both arrays must hold
	 * valid indices for every position below size.
	 */
	public void setNewOrderMatrix(RealMatrix matrix, BidiMap<Integer, String> indexToID, Integer[] oldOrder, Integer[] newOrder) {
        int size = matrix.getRowDimension();
        RealMatrix reorderedMatrix = new Array2DRowRealMatrix(size, size);

        // Apply the new order to the matrix
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                // Row i of the result is old row newOrder[i], which is the reverse of
                // reorderMatrix's old to new lookup.
                reorderedMatrix.setEntry(i, j, matrix.getEntry(newOrder[i], newOrder[j]));
            }
        }
        matrix.setSubMatrix(reorderedMatrix.getData(), 0, 0);

        // Update the indexToID mapping
        BidiMap<Integer, String> newIndexToID = new DualHashBidiMap<>();
        for (int i = 0; i < size; i++) {
            String id = indexToID.get(oldOrder[i]);
            newIndexToID.put(i, id);
        }

        // Clear the old map and put all entries from the new map
        indexToID.clear();
        // Building a separate map first keeps the reads from indexToID unaffected while its
        // entries are replaced.
        indexToID.putAll(newIndexToID);
    }


	/**
	 * Sets a 1 between every two distinct variables that share a constraint, an array or a domain.
	 * Variable numbers are used directly as indices, so the matrix must be square and larger than
	 * the highest variable. Existing entries and the diagonal are not cleared.
	 */
	public static void fillMatrix(RealMatrix matrix, Set<ConstraintTracker> constraints,
			Set<DomainTracker> doms, Set<ArrayTracker> arrays) {

		// Process constraints from the set
		for (ConstraintTracker constraint : constraints) {
			Set<Integer> constraintVars = constraint.getVars();
			addCliqueToMatrix(matrix, constraintVars);
		}

		for(ArrayTracker array : arrays) {
			Set<Integer> arrayVars = array.getVars();
			addCliqueToMatrix(matrix, arrayVars);
		}

		for (DomainTracker dom : doms) {
			addCliqueToMatrix(matrix, new HashSet<>(dom.vars));
		}
	}

	// Helper method to add a clique (fully connected subgraph) for the given set of vars to the matrix
	private static void addCliqueToMatrix(RealMatrix matrix, Set<Integer> vars) {
		// A set with fewer than two variables adds nothing.
		for (int firstVar : vars) {
			for (int secondVar : vars) {
				if (firstVar != secondVar) {
					matrix.setEntry(firstVar, secondVar, 1);
					matrix.setEntry(secondVar, firstVar, 1);  // Ensure symmetry
				}
			}
		}
	}
	/**
	 * For an M×N matrix A, returns the (M+N)-square block matrix [[0, A], [Aᵀ, 0]]. Indices 0..M-1
	 * are the rows, which are named from rowIndexToObjectMapping, and indices M..M+N-1 are the
	 * columns. For example, with M=2 and N=3, column 0 becomes index 2.
	 */
	public static RealMatrix symmetrizeMatrix(RealMatrix matrix,
	BidiMap<Integer, String> columnIndexToVarMapping,
	BidiMap<Integer, String> rowIndexToObjectMapping,
	BidiMap<Integer, String> indexMappingToUpdate) {
	int M = matrix.getRowDimension();
	int N = matrix.getColumnDimension();
	int newSize = M + N;
	
	RealMatrix symmetrizedMatrix = new Array2DRowRealMatrix(newSize, newSize);
	
	symmetrizedMatrix.setSubMatrix(matrix.getData(), 0, M);
	
	RealMatrix transposed = matrix.transpose();
	symmetrizedMatrix.setSubMatrix(transposed.getData(), M, 0);
	
	// The target map is cleared first, so it ends with exactly M+N entries.
	indexMappingToUpdate.clear();
	for (int i = 0; i < M; i++) {
	indexMappingToUpdate.put(i, rowIndexToObjectMapping.get(i));
	}
	for (int i = M; i < M + N; i++) {
	indexMappingToUpdate.put(i, columnIndexToVarMapping.get(i - M));
	}
	
	verifySymmetric(symmetrizedMatrix);
	
	return symmetrizedMatrix;
	}
	
	/**
	 * Compares each pair above the diagonal with its mirror using a 1e-10 tolerance. The first
	 * mismatch is printed and throws IllegalArgumentException.
	 */
	private static void verifySymmetric(RealMatrix symmetrizedMatrix) {
	int rows = symmetrizedMatrix.getRowDimension();
	int cols = symmetrizedMatrix.getColumnDimension();
	
	if (rows != cols) {
	System.out.println("Matrix is not symmetric: not square");
	throw new IllegalArgumentException("Matrix is not square");
	}
	
	for (int i = 0; i < rows; i++) {
	for (int j = i + 1; j < cols; j++) {
	if (Math.abs(symmetrizedMatrix.getEntry(i, j) - symmetrizedMatrix.getEntry(j, i)) > 1e-10) {
	System.out.printf("Matrix is not symmetric: m[%d][%d] != m[%d][%d] (%f != %f)%n",
	i, j, j, i, symmetrizedMatrix.getEntry(i, j), symmetrizedMatrix.getEntry(j, i));
	throw new IllegalArgumentException("Matrix is not symmetric");
	}
	}
	}
	}

	/**
	 * Only the entry counts are compared with the dimensions. The keys themselves are not checked
	 * to be 0..n-1.
	 */
	public static void verifyMatrix(RealMatrix m,
		BidiMap<Integer, String> colMapping, BidiMap<Integer, String> rowsMapping) {
		int matrixRows = m.getRowDimension();
		int matrixCols = m.getColumnDimension();
		int mappedRows = rowsMapping.size();
		int mappedCols = colMapping.size();

		VHelpers.verifyNoNull(colMapping);
		VHelpers.verifyNoNull(rowsMapping);

		if (matrixRows != mappedRows) {
			String errorMessage = String.format(
					"Mismatch in row count: Matrix has %d rows, but mapping has %d entries",
					matrixRows, mappedRows);
			System.err.println(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}

		if (matrixCols != mappedCols) {
			String errorMessage = String.format(
					"Mismatch in column count: Matrix has %d columns, but mapping has %d entries",
					matrixCols, mappedCols);
			System.err.println(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
	}

	/**
	 * Sums each row's farthest nonzero distance from the diagonal. An all-zero row adds 0. For
	 * example, a row 0 with nonzeros at columns 0 and 3 adds 3.
	 */
	public static int calculateProfile(RealMatrix matrix) {
		int rows = matrix.getRowDimension();
		int cols = matrix.getColumnDimension();
		int profile = 0;

		for (int i = 0; i < rows; i++) {
			int bandwidth = calculateBandwidth(matrix, i);
			profile += bandwidth;
		}

		return profile;
	}

	private static int calculateBandwidth(RealMatrix matrix, int row) {
		int cols = matrix.getColumnDimension();
		int maxDistance = 0;

		for (int j = 0; j < cols; j++) {
			if (matrix.getEntry(row, j) != 0) {
				int distance = Math.abs(row - j);
				maxDistance = Math.max(maxDistance, distance);
			}
		}

		return maxDistance;
	}

	public static void displayMatrix(RealMatrix matrix, BidiMap<Integer, String> columnIndexToVarMapping,
			BidiMap<Integer, String> rowIndexToObjectMapping, String title) {
		// Builds the window on the Swing event thread and returns at once. Note that the row
		// mapping is passed to MatrixGUI before the column mapping.
		SwingUtilities.invokeLater(() -> {
			MatrixGUI gui = new MatrixGUI(matrix, rowIndexToObjectMapping, columnIndexToVarMapping);
			gui.addWindowListener(new WindowAdapter() {

			});
			gui.setVisible(true);
		});
	}


}
