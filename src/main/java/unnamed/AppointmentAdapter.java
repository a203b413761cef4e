/*
 * Feeds an ExpandableListView from a SparseArray of ResultItem, one group per stored value in
 * index order (valueAt, not by key), with each item's detail lines as children. Group and child
 * ids are plain positions, so they are not stable. Row views are inflated only when no recycled
 * view is passed in. A null value appears as a blank header with no children.
 */
package unnamed;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import gov.fenriria.psp.R;

/**
 * One group per centre (its title), with the centre's detail lines as children. A null group
 * (empty result) shows as an empty header without children.
 */
public class AppointmentAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final SparseArray<ResultItem> groups;

    public AppointmentAdapter(Activity activity, SparseArray<ResultItem> groups) {
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ResultItem group = groups.valueAt(groupPosition);
        // A null value reports zero children, so getChild is never asked for children of that
        // group.
        return group == null ? 0 : group.details.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.valueAt(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Reached only for child positions that getChildrenCount allowed, and those exist only for
        // non-null groups.
        return groups.valueAt(groupPosition).details.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are positions, which shift whenever the array changes, so they cannot be
        // declared stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_appointment_group, parent, false);
        }
        ResultItem group = groups.valueAt(groupPosition);
        ((TextView) view.findViewById(R.id.group_text)).setText(group == null ? "" : group.title);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_appointment_child, parent, false);
        }
        ((TextView) view.findViewById(R.id.child_text)).setText((String) getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only display text and do not react to taps.
        return false;
    }
}
