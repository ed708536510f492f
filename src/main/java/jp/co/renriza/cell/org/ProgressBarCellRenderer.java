/*
 * A single JProgressBar serves every cell that uses this renderer: each call parses the cell value
 * as a decimal string, truncates it to an int and shows it with its percentage text.
 */
package jp.co.renriza.cell.org;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ProgressBarCellRenderer extends JProgressBar implements
		TableCellRenderer {

	public ProgressBarCellRenderer() {
		super();
		setStringPainted(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		try {
			// "12.7" shows as 12. A null value or a non-String value throws and is caught below,
			// and an unparsable string is caught too; each of these shows 0.
			double num = Double.parseDouble((String) value);
			setValue((int) num);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			setValue(0);
		} catch (Exception e) {
			e.printStackTrace();
			setValue(0);
		}
		return this;
	}
}
