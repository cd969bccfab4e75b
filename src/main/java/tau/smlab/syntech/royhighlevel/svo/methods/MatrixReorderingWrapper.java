/*
 * Computes orderings of a square RealMatrix by flattening it row-major into a double array and
 * passing it, with its size and an int result array, to one of three native routines loaded
 * through JNA.
 */
package tau.smlab.syntech.royhighlevel.svo.methods;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.apache.commons.math3.linear.RealMatrix;

public class MatrixReorderingWrapper {
    private final RealMatrix matrix;

    public MatrixReorderingWrapper(RealMatrix matrix) {
        this.matrix = matrix;
    }

    public int[] cuthillMcKeeOrdering() {
        return applyOrdering(MatrixLibrary.INSTANCE::reorderMatrixCuthill);
    }

    public int[] sloanOrdering() {
        return applyOrdering(MatrixLibrary.INSTANCE::reorderMatrixSloan);
    }

    public int[] kingOrdering() {
        return applyOrdering(MatrixLibrary.INSTANCE::reorderMatrixKing);
    }

    private int[] applyOrdering(OrderingFunction orderingFunction) {
        // Only the row count is read and it is used for both dimensions, so the matrix must be
        // square; a 2x2 matrix [[a,b],[c,d]] flattens to [a, b, c, d].
        int size = matrix.getRowDimension();

        // Prepare input data
        double[] flatMatrix = new double[size * size];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                flatMatrix[i * size + j] = matrix.getEntry(i, j);
            }
        }
        int[] result = new int[size]; // Array to store the ordering

        // Call the specific native ordering function
        orderingFunction.apply(flatMatrix, size, result);

        return result;
    }

    private interface OrderingFunction {
        void apply(double[] flatMatrix, int size, int[] result);
    }

    public interface MatrixLibrary extends Library {
        /**
         * Loads the same native library name as the graph wrapper, here through its matrix entry
         * points.
         */
        MatrixLibrary INSTANCE = Native.load("StaticVariableOrdering", MatrixLibrary.class);

        void reorderMatrixCuthill(double[] flatMatrix, int size, int[] result);
        void reorderMatrixSloan(double[] flatMatrix, int size, int[] result);
        void reorderMatrixKing(double[] flatMatrix, int size, int[] result);
    }
}
