/*
 * Shows a RealMatrix in a read-only Swing table. The constructor turns every entry into text,
 * prepends a column of row labels, and then sets each column's preferred width from its widest
 * text. Labels come from the two index-to-name maps and fall back to the index number. The frame
 * is sized but not made visible, so the caller must show it.
 */
package tau.smlab.syntech.royhighlevel.svo;

import java.awt.FontMetrics;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * A window showing a matrix as a table, the first column holding the row labels and the header the
 * column labels.
 */
public class MatrixGUI extends JFrame {

	private static final long serialVersionUID = 1L;

	public MatrixGUI(RealMatrix matrix, BidiMap<Integer, String> rowIndexToObjectMapping,
			BidiMap<Integer, String> columnIndexToVarMapping) {
		super("Matrix " + matrix.getRowDimension() + " x " + matrix.getColumnDimension());
		int rows = matrix.getRowDimension();
		int cols = matrix.getColumnDimension();

		Object[] header = new Object[cols + 1];
		header[0] = "";
		for (int j = 0; j < cols; j++) {
			header[j + 1] = label(columnIndexToVarMapping, j);
		}
		Object[][] data = new Object[rows][cols + 1];
		for (int i = 0; i < rows; i++) {
			data[i][0] = label(rowIndexToObjectMapping, i);
			for (int j = 0; j < cols; j++) {
				double v = matrix.getEntry(i, j);
				// Whole numbers print without a fraction, so 1.0 shows as "1", while 0.5 stays
				// "0.5".
				data[i][j + 1] = v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
			}
		}

		JTable table = new JTable(new DefaultTableModel(data, header) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Every cell is read-only, whatever the row or column.
				return false;
			}
		});
		// With auto-resize off, the preferred widths set below are kept and the scroll pane
		// scrolls sideways instead of squeezing the columns to the frame width.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// each column as wide as its longest label or entry
		FontMetrics fm = table.getFontMetrics(table.getFont());
		// The bound is inclusive because column 0 holds the row labels. The 12 pixels added below
		// are padding around the widest text.
		for (int j = 0; j <= cols; j++) {
			int width = fm.stringWidth(String.valueOf(header[j]));
			for (int i = 0; i < rows; i++) {
				width = Math.max(width, fm.stringWidth(String.valueOf(data[i][j])));
			}
			table.getColumnModel().getColumn(j).setPreferredWidth(width + 12);
		}
		add(new JScrollPane(table));
		// Closing this window disposes only this frame and does not end the program.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(900, 600);
	}

	/**
	 * A null map or an index missing from the map gives the index itself, for example "3".
	 */
	private static String label(BidiMap<Integer, String> mapping, int index) {
		String name = mapping == null ? null : mapping.get(index);
		return name == null ? String.valueOf(index) : name;
	}
}
