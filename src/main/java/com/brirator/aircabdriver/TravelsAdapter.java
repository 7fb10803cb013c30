/*
 * Turns a list of Travel models into list rows. Each call to getView inflates a row from the
 * layout id given to the constructor, then fills its date, its cost and a "Viaje a" label from the
 * Travel at that position.
 */
package com.brirator.aircabdriver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brirator.aircabdriver.models.Travel;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TravelsAdapter extends ArrayAdapter<Travel> {

    private LayoutInflater inflater;
    private int resourceId = 0;
    private Context context;

    public TravelsAdapter(@NonNull Context context, int resource, @NonNull List<Travel> objects) {
        super(context, resource, objects);

        this.context = context;
        resourceId = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused, so no row is
        // recycled.
        View view = inflater.inflate(this.resourceId, parent, false);
        Travel item = this.getItem(position);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy - h:mm a");
        String dateString = sdf.format(item.createdAt);
        // Two decimals in the device locale, so a cost of 45.5 shows "$45.50", or "$45,50" where a
        // comma is the decimal separator.
        String costString = "$" + String.format(Locale.getDefault(), "%.2f", item.cost);

        TextView dateView = view.findViewById(R.id.dateView);
        dateView.setText(dateString);

        TextView costView = view.findViewById(R.id.totalCostView);
        costView.setText(costString);

        TextView destinyView = view.findViewById(R.id.destinyView);
        destinyView.setText("Viaje a "+item.originName);

        return view;
    }
}
