/*
 * An ArrayAdapter that inflates the given row layout for each Product and puts its name into
 * R.id.product_name.
 */
package com.brirator.aircabdriver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirator.aircabdriver.models.Product;

import java.util.List;

public class ProductsAdapter extends ArrayAdapter<Product> {
    private LayoutInflater inflater = null;
    private int resourceId = 0;
    private Context context;

    public ProductsAdapter(Context context, int resourceId, List<Product> items) {
        super(context, resourceId, items);
        this.resourceId = resourceId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View view = inflater.inflate(resourceId, parent, false);
        try {
            Product item = getItem(position);
            TextView productName = view.findViewById(R.id.product_name);
            productName.setText(item.name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }
}
