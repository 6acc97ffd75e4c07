/*
 * Shows a list of strings, each with a delete icon, and deletes an entry by passing its text to
 * DatabaseHelper.deleteBlockedNumber. Rows reuse the lv_events_list layout, filling only its title
 * and delete views.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.DatabaseHelper;

import com.caltezo.apps.schedulesilentmode.R;

import java.util.ArrayList;

public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.TitleViewHolder> {

    /**
     * The constructor stores the caller's list itself, so removals here also change the caller's
     * list.
     */
    private ArrayList<String> items;
    private DatabaseHelper db;
    private int selectedPosition;

    public StringListAdapter(Context context, ArrayList<String> listItems, DatabaseHelper db) {
        this.items = listItems;
        this.db = db;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {

        holder.titleView.setText(items.get(position));
        // The position is stored on the icon and read back on click to pick the string to delete.
        holder.deleteButton.setTag(position);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = (int) view.getTag();
                // User wants to delete current Title
                // remove the title from database
                if(db.deleteBlockedNumber(items.get(selectedPosition))) {
                    // This runs only if the database delete returned true; otherwise the row
                    // stays. After removal, each later item moves up one index, and
                    // notifyDataSetChanged rebinds all rows so their delete tags match the new
                    // positions.
                    items.remove(selectedPosition);
                    // Update RecyclerView UI
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Uses the same layout as the event list, but looks up only tvTitle and ivDelete, so any
        // other views in it are left as inflated.
        View view = layoutInflater.inflate(R.layout.lv_events_list, parent, false);
        return new TitleViewHolder(view);
    }

    class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView deleteButton;

        private TitleViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tvTitle);
            deleteButton = itemView.findViewById(R.id.ivDelete);
        }
    }
}
