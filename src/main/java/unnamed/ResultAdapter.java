/*
 * Grid adapter over a SparseArray of ResultItem. It keeps the caller's array by reference, so the
 * owner's changes appear after notifyDataSetChanged. Positions map through valueAt, and item ids
 * are the array's keys.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.fenriria.psp.R;

/**
 * Grid cells of the locate screens: the title, then each detail line. The array is read live.
 */
public class ResultAdapter extends BaseAdapter {
    private final Context context;
    private final SparseArray<ResultItem> items;

    public ResultAdapter(Context context, SparseArray<ResultItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null array counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the key as the id: keys {3, 7} give ids 3 and 7 at positions 0 and 1.
        return items.keyAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_result, parent, false);
        }
        ResultItem item = items.valueAt(position);
        ((TextView) view.findViewById(R.id.item_title)).setText(item == null ? "" : item.title);
        ((TextView) view.findViewById(R.id.item_details)).setText(item == null ? "" : TextUtils.join("\n", item.details));
        return view;
    }
}
