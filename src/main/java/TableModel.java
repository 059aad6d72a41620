import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * custom model for reporting data in a JTable.  Rows are stored
 * flattened in a single vector, four entries per row.
 */
class TableModel extends AbstractTableModel {
    public int getColumnCount()
    {
        return kNumColumns;
    }

    public String getColumnName(int column)
    {
        return (kColumnNames[column]);
    }

    public int getRowCount()
    {
        return (fElementVector.size()/kNumColumns);
    }

    public void insertRow(String samples, String percent, String image, String symbol)
    {
        fElementVector.add(samples);
        fElementVector.add(percent);
        fElementVector.add(image);
        fElementVector.add(symbol);
    }

    public void finishUpdate()
    {
        // tell the components that use this model that
        // we've changed a whole bunch.
        fireTableRowsInserted(0, fElementVector.size()/kNumColumns - 1);
    }

    public void removeAllElements()
    {
        // tell the components that use this model that
        // we've changed a whole bunch.
        int rows = getRowCount();
        fElementVector.removeAllElements();
        if (rows > 0)
            fireTableRowsDeleted(0, rows - 1);
    }

    public Object getValueAt(int row, int column)
    {
        // Row-major flattening: row 2, column 1 maps to index 2*4+1 = 9.
        int index = row*kNumColumns + column;
        return (fElementVector.elementAt(index));
    }

    private static final int kNumColumns = 4;
    private String[] kColumnNames = {"Samples", "%", "Image", "Function"};
    private Vector fElementVector = new Vector();
}
