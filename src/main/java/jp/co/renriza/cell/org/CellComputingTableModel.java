/*
 * A table model built from column names and a row count in which every cell refuses editing, so
 * the table is display-only.
 */
package jp.co.renriza.cell.org;

import javax.swing.table.DefaultTableModel;

public class CellComputingTableModel extends DefaultTableModel {

	public CellComputingTableModel(Object[] obj, int rows) {
		super(obj, rows);
	}
    public boolean isCellEditable(int row, int column) {
    	return false;
    }
}
