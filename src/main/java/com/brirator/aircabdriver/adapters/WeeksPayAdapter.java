/*
 * Feeds a RecyclerView with weekly pay rows and supports paged loading through a footer row. The
 * footer is not a separate structure: addLoadingFooter sets isLoadingAdded and appends a blank
 * WeeksPay. While that flag is set, getItemViewType treats the last position as the loading row,
 * so onCreateViewHolder inflates the loading layout there and onBindViewHolder leaves it
 * untouched. A footer left in place while items are added is no longer last, and is then bound as
 * an ordinary row. Row clicks reach the listener as the clicked WeeksPay id.
 */
package com.brirator.aircabdriver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brirator.aircabdriver.R;
import com.brirator.aircabdriver.models.WeeksPay;

import java.util.ArrayList;
import java.util.List;

public class WeeksPayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The backing list. setWeeksPayList swaps it without sending any change notification.
     */
    private List<WeeksPay> weeksPayList;
    private OnItemClickListener escucha;

    private static final int ITEM = 0;
    private static final int LOADING = 1;

    private boolean isLoadingAdded = false;

    public WeeksPayAdapter(OnItemClickListener escucha) {
        this.weeksPayList = new ArrayList<>();
        this.escucha = escucha;
    }

    public List<WeeksPay> getListWeeksPay() {
        return weeksPayList;
    }

    public void setWeeksPayList(List<WeeksPay> weeksPayList) {
        this.weeksPayList = weeksPayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType){
            case ITEM:
                viewHolder = getViewHolder(parent, inflater);
                break;
            case LOADING:
                View v2 = inflater.inflate(R.layout.layout_loading_item, parent, false);
                viewHolder = new LoadingVH(v2);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) == ITEM) {
            // The cast holds because every ITEM row is created as WeekListPays by getViewHolder.
            WeekListPays weekListPays = (WeekListPays) holder;
            WeeksPay wp = weeksPayList.get(position);
            weekListPays.week_status.setText(wp.getStatus());
            weekListPays.week_status_indicator.setBackgroundColor(wp.getColor());
            weekListPays.week_period.setText(wp.getDates_init() + wp.getDates_last());
            // Profit is held as text and parsed with Float.valueOf, so a non-numeric value throws
            // NumberFormatException. For example, "1234.5" is shown as $1234.50, formatted in the
            // device's default locale.
            weekListPays.week_profit.setText("$" + String.format("%.2f", Float.valueOf(wp.getProfit())));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        return weeksPayList == null ? 0 : weeksPayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position becomes LOADING, and only while the flag is set. For example,
        // with 5 items plus the footer, the size is 6 and position 5 is the footer.
        return (position == weeksPayList.size()-1 && isLoadingAdded) ? LOADING : ITEM;
    }

    public void add(WeeksPay wp) {
        weeksPayList.add(wp);
        // Notifies only the appended position, so existing rows are not rebound.
        notifyItemInserted(weeksPayList.size() - 1);
    }

    public void addAll(List<WeeksPay> list) {
        for (WeeksPay wp: list) {
            add(wp);
        }
    }

    public void clear() {
        // The flag is reset here so that no later last row is mistaken for the footer.
        isLoadingAdded = false;
        weeksPayList.clear();
        notifyDataSetChanged();
    }

    public void addLoadingFooter() {
        // The flag is set before add so that, when the insert makes the RecyclerView ask for the
        // new row's type, it already gets LOADING.
        isLoadingAdded = true;
        add(new WeeksPay());
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;
        // Expects the footer to be the last element. With an empty list this asks for index -1,
        // and the list throws IndexOutOfBoundsException.
        int position = weeksPayList.size() - 1;
        WeeksPay weeksPay = getItem(position);
        if (weeksPay != null) {
            weeksPayList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public WeeksPay getItem(int position){
        return weeksPayList.get(position);
    }

    protected class LoadingVH extends RecyclerView.ViewHolder {
        public LoadingVH(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.item_weeks_pay, parent, false);
        viewHolder = new WeekListPays(v1);
        return viewHolder;
    }

    public class WeekListPays extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView week_status;
        TextView week_period;
        TextView week_profit;
        View week_status_indicator;

        public WeekListPays(View itemView) {
            super(itemView);
            week_status = itemView.findViewById(R.id.week_status);
            week_period = itemView.findViewById(R.id.week_period);
            week_profit = itemView.findViewById(R.id.week_profit);
            week_status_indicator = itemView.findViewById(R.id.week_status_indicator);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while a layout is pending. obtenerId then
            // yields null, so the listener can receive a null id.
            escucha.onClick(this, WeeksPayAdapter.this.obtenerId(getAdapterPosition()));
        }
    }

    private String obtenerId(int adapterPosition) {
        String id = null;

        if (adapterPosition != RecyclerView.NO_POSITION) {
            id = weeksPayList.get(adapterPosition).getId();
        }

        return id;
    }

    public interface OnItemClickListener {

        void onClick(RecyclerView.ViewHolder holder, String id);
    }
}
