/*
 * List adapter that shows a name and a code per row from two lists owned by the caller. The lists
 * are kept by reference, so pages the caller appends appear after notifyDataSetChanged. The row
 * count and each row's item come from names alone.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.fenriria.psp.R;

import java.util.ArrayList;

/**
 * Police station rows: name and SP/DP HQ code. Keeps the caller's lists, which grow page by page.
 */
public class StationAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> names;
    private final ArrayList<String> codes;

    public StationAdapter(Context context, ArrayList<String> names, ArrayList<String> codes) {
        this.context = context;
        this.names = names;
        this.codes = codes;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_station, parent, false);
        }
        ((TextView) view.findViewById(R.id.station_name)).setText(names.get(position));
        ((TextView) view.findViewById(R.id.station_code)).setText(position < codes.size() ? codes.get(position) : "");
        return view;
    }
}
