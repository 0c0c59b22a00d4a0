// Stand-in for the FancyTable library, written for this app: the adapter that supplies a
// FancyTable's cells, sizes and counts, and tells the table to rebuild when its data changes.
package thiha.aung.fancytable;

import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFancyTableAdapter {

    private FancyTable table;

    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    public abstract int getWidth(int column);

    public abstract int getHeight(int row);

    public abstract int getDockedColumnCount();

    public abstract int getDockedRowCount();

    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();

    public abstract boolean isColumnShadowShown();

    public abstract boolean isRowOneColumn(int position);

    public abstract boolean isRowShadowShown();

    /** Rebuilds the table this adapter is attached to, if any. */
    public void notifyDataSetChanged() {
        if (table != null) {
            table.rebuild();
        }
    }

    void setTable(FancyTable table) {
        this.table = table;
    }
}
