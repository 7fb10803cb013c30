/*
 * Turns each Deliver in the list into one row of the given layout, filling the row's username and
 * product_name text views from the item's username and product.
 */
package com.brirator.aircabdriver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirator.aircabdriver.models.Deliver;

import java.util.List;

public class DeliverAdapter extends ArrayAdapter<Deliver> {
    private LayoutInflater inflater = null;
    private int resourceId = 0;

    public DeliverAdapter(Context context, int resourceId, List<Deliver> items) {
        super(context, resourceId, items);
        this.resourceId = resourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing parent with attachToRoot false applies the parent's layout parameters without
        // attaching the row; the ListView adds the returned view itself.
        View view = inflater.inflate(resourceId, parent, false);
        Deliver item = getItem(position);
        ((TextView) view.findViewById(R.id.username)).setText(item.username);
        ((TextView) view.findViewById(R.id.product_name)).setText(item.product);
        return view;
    }
}
