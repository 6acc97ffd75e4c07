/*
 * Shows a list of DayItem entries as checkable rows in a RecyclerView and lets the list be
 * narrowed by a case-insensitive substring of each day's name. The adapter keeps two references:
 * allDays, the full source the filter scans, and visibleDays, the list on screen that every
 * position indexes into. Both start as the same list passed to the constructor. After a filter
 * run, visibleDays points to a new list holding the same DayItem objects, so a toggle made while
 * filtered also shows on that item in allDays.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.caltezo.apps.schedulesilentmode.R;

import models.DayItem;

import java.util.ArrayList;

public class DayListAdapter extends RecyclerView.Adapter<DayListAdapter.DayViewHolder> implements Filterable {

    /**
     * Full set of days that the filter searches; it is never reassigned after construction.
     */
    private ArrayList<DayItem> allDays;
    /**
     * Rows currently shown; getItemCount, binding and click lookups all index this list, not
     * allDays.
     */
    private ArrayList<DayItem> visibleDays;
    private DayFilter dayFilter = new DayFilter();
    /**
     * Index into visibleDays of the row clicked last, read back from that row's tag.
     */
    public int selectedPosition;
    public DayItem clickedDay = null;
    public DayItem boundDay = null;

    public DayListAdapter(Context context, ArrayList<DayItem> listItems) {
        this.allDays = listItems;
        this.visibleDays = listItems;
    }

    @Override
    public int getItemCount() {
        return visibleDays.size();
    }

    @Override
    public Filter getFilter() {
        return dayFilter;
    }

    private class DayFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Calling toString means the constraint must not be null. An empty constraint keeps
            // every day because contains("") is true. For example, "tu" keeps "Tuesday" and
            // "Saturday" but drops "Monday".
            final String contraintStr = constraint.toString().toLowerCase();
            final FilterResults results = new FilterResults();
            final int allDaysCount = allDays.size();
            final ArrayList<DayItem> filteredItems = new ArrayList<>(allDaysCount);

            DayItem allDay;
            String allDayName;

            // Traverse the ArrayList and filter out all days which do not contain filter expression
            for(int i = 0; i < allDaysCount; ++i) {

                allDay = allDays.get(i);
                allDayName = allDay.getName().toLowerCase();

                // If day contains expression, add it to filteredItems
                if(allDayName.contains(contraintStr)) {
                    filteredItems.add(allDay);
                }
            }

            results.values = filteredItems;
            results.count = filteredItems.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Update visibleDays to the results
            visibleDays = (ArrayList<DayItem>) results.values;
            // Rebinds every row, which also rewrites each row's position tag to match the new
            // visibleDays.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(final DayViewHolder holder, int position) {

        // For every DayItem there is a CheckBox in the list
        // Update CheckBox according to each DayItem
        boundDay = visibleDays.get(position);
        holder.checkBox.setText(boundDay.getName());
        holder.checkBox.setChecked(boundDay.isSelected());

        // The shared click handler finds its item through this tag. The tag stays correct only
        // because every change ends in notifyDataSetChanged, which rebinds the rows and rewrites
        // their tags.
        holder.rootView.setTag(position);
        // Click event for each row toggles its day
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Event for current clicked Day,
                selectedPosition = (int) view.getTag();
                clickedDay = visibleDays.get(selectedPosition);

                // Toggle the value of Selected
                boolean newSelectedValue = !clickedDay.isSelected();
                // Changes the DayItem in place; the checkbox is not flipped directly but is
                // redrawn from isSelected on the next bind.
                clickedDay.setSelected(newSelectedValue);

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.lv_drop_down_days_selection, parent, false);
        return new DayViewHolder(view);
    }

    class DayViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private View rootView;

        DayViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            checkBox = itemView.findViewById(R.id.cbDay);
        }
    }
}
