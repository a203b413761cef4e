/*
 * Turns the apptDtls map into list cells. The constructor collects the nested maps stored under
 * consecutive string keys from "0". getView renders each map as an appointment-number title plus
 * four labelled lines.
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
import java.util.List;
import java.util.Map;

/**
 * Past appointments, one cell each. apptDtls holds them under the keys "0", "1", ...
 */
public class AppointmentHistoryAdapter extends BaseAdapter {
    /**
     * FIELDS and LABELS are paired by index, so both arrays must keep the same length.
     */
    private static final String[] FIELDS = {"appointmentDate", "slotFromTime", "pfcName", "status"};
    private static final String[] LABELS = {"Date : ", "Time : ", "PSK : ", "Status : "};

    private final Context context;
    private final List<Map> appointments = new ArrayList<Map>();

    public AppointmentHistoryAdapter(Context context, ResponseMap apptDtls) {
        this.context = context;
        // Collection stops at the first key that is missing or not a map. For example, keys "0",
        // "1", "3" give two rows, and a null apptDtls gives none.
        for (int i = 0; apptDtls != null && apptDtls.get(String.valueOf(i)) instanceof Map; i++) {
            appointments.add((Map) apptDtls.get(String.valueOf(i)));
        }
    }

    @Override
    public int getCount() {
        return appointments.size();
    }

    @Override
    public Object getItem(int position) {
        return appointments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_result, parent, false);
        }
        Map appointment = appointments.get(position);
        StringBuilder details = new StringBuilder();
        for (int i = 0; i < FIELDS.length; i++) {
            // The newline goes before every line except the first, so the text has no trailing
            // break.
            if (i > 0) {
                details.append("\n");
            }
            details.append(LABELS[i]).append(text(appointment.get(FIELDS[i])));
        }
        ((TextView) view.findViewById(R.id.item_title)).setText("Appointment No : " + text(appointment.get("appointmentNo")));
        ((TextView) view.findViewById(R.id.item_details)).setText(details.toString());
        return view;
    }

    private static String text(Object value) {
        // A missing field shows as empty text, not as "null".
        return value == null ? "" : value.toString();
    }
}
