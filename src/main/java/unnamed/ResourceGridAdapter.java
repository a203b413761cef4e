/*
 * Fills a grid with a fixed array of strings, one cell per entry, by inflating
 * R.layout.grid_download and writing each string into its grid_text view. A ViewHolder stored in
 * the view's tag lets recycled cells skip the findViewById lookup.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.fenriria.psp.R;

public class ResourceGridAdapter extends BaseAdapter
{
    public final Context context;
    public final String[] items;

    public ResourceGridAdapter(Context context, String[] items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // The count comes straight from the array, so items must not be null.
        return items.length;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        ViewHolder holder;

        if (convertView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(
                R.layout.grid_download,
                null
            );

            /** CACHE THE VIEWS FOR FUTURE USE**/
            holder.textView = (TextView) view.findViewById(R.id.grid_text);
            view.setTag(holder);
        }
        else
        {
            // Recycled views come from the branch above, so their tag holds a ViewHolder.
            holder = (ViewHolder) view.getTag();
        }
        holder.textView.setText(items[position]);

        return view;
    }

    public class ViewHolder
    {
        public TextView textView;
    }

}
