// Stand-in for the FancyTable library, written for this app: a view that lays the adapter's
// cells out in rows and columns and scrolls both ways. Docking and shadows are not drawn.
package thiha.aung.fancytable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class FancyTable extends ScrollView {

    private final LinearLayout rows;
    private BaseFancyTableAdapter adapter;

    public FancyTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.addView(rows);
        addView(horizontal);
    }

    public void setAdapter(BaseFancyTableAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.setTable(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setTable(this);
        }
        rebuild();
    }

    void rebuild() {
        rows.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int row = 0; row < adapter.getRowCount(); row++) {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < adapter.getColumnCount(); column++) {
                // Every cell is built at once with a null convertView, so no view is reused,
                // unlike FancyTable, which recycles cells as they scroll out of sight.
                rowLayout.addView(adapter.getView(row, column, null, rowLayout),
                        new LinearLayout.LayoutParams(adapter.getWidth(column), adapter.getHeight(row)));
            }
            rows.addView(rowLayout);
        }
    }
}
