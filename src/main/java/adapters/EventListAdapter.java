/*
 * Lists scheduled events in a RecyclerView; each row shows a title, time range and days, plus a
 * delete icon. Tapping a row starts AddEditEventActivity in edit mode for that event's id and
 * type, launched for a result from the host activity. Tapping the delete icon records the row and
 * asks for confirmation. On confirm, the event is deleted through DatabaseHelper, the AlarmManager
 * alarm for each of its trigger ids is cancelled, and the event is dropped from the list.
 * clickedPosition and clickedEvent are the state shared between the click handlers and the dialog,
 * so the dialog acts on the last row tapped.
 */
package adapters;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.db.DatabaseHelper;

import com.caltezo.apps.schedulesilentmode.AddEditEventActivity;
import com.caltezo.apps.schedulesilentmode.EventTrigger;
import com.caltezo.apps.schedulesilentmode.EventsListActivity;
import com.caltezo.apps.schedulesilentmode.MainActivity;
import com.caltezo.apps.schedulesilentmode.R;

import models.EventItem;

import java.util.ArrayList;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

    private ArrayList<EventItem> events;
    private Context context;
    private int clickedPosition;
    private EventItem clickedEvent;
    private AlarmManager alarmManager;
    private EventItem boundEvent;
    private DatabaseHelper db;

    public EventListAdapter(Context context, ArrayList<EventItem> listItems, DatabaseHelper db) {
        this.context = context;
        this.events = listItems;
        this.db = db;
        // Fetched once here; the same context also builds the dialog and every Intent and
        // PendingIntent.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void cancelAlarm(int requestCode) {

        // AlarmManager.cancel matches a PendingIntent by its Intent target and request code, so
        // this rebuilds the broadcast to EventTrigger using the trigger id passed in as the
        // request code.
        Intent alarmIntent = new Intent(context, EventTrigger.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, 0);
        // Any exception from cancel is printed and swallowed, so one failed cancel does not stop
        // the other triggers or the list update.
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDeleteDialog() {

        new AlertDialog.Builder(context)
                .setTitle("Delete Event")
                .setMessage("Do you want to Delete?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Trigger ids are read before deleteEvent runs. Alarms are cancelled and
                        // the row is removed only when deleteEvent returns true.
                        ArrayList<Integer> triggerIds = db.getEventTriggerIds(clickedEvent.getEventID());

                        // Delete the clicked event by its ID
                        if(db.deleteEvent(clickedEvent.getEventID())) {

                            for(int i = 0; i < triggerIds.size(); ++i) {
                                // Cancel alarm set on trigger
                                cancelAlarm(triggerIds.get(i));
                            }
                            // Finally remove the clickedEvent from the events list
                            events.remove(clickedPosition);
                            // Rebinds all rows so the position tags on rows and delete icons shift
                            // for items after the removed one. For example, after removing
                            // position 1, the item that was at 2 is retagged 1.
                            notifyDataSetChanged();

                            // If event deleted from MainActivity, update the "no event" text on MainActivity
                            if(context instanceof MainActivity) {
                                ((MainActivity) context).updateEmptyView();
                            }
                        }
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {

        // Overwritten on every bind, so it ends up holding the last row bound, not the tapped one;
        // the click handlers look their item up by tag instead.
        boundEvent = events.get(position);

        holder.titleView.setText(boundEvent.getEventTitle());
        holder.timeView.setText(boundEvent.getEventTimeRange());
        holder.daysView.setText(boundEvent.getEventDays());

        // Set event-title
        holder.titleView.setText(boundEvent.getEventTitle());
        // The row's position is stored as a tag and read back on click, so the same listener
        // pattern works on every recycled view.
        holder.rootView.setTag(position);

        // User wants to edit the event
        // Show AddEditEventActivity with the current event to be edited
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View element) {
                clickedPosition = (int) element.getTag();
                clickedEvent = events.get(clickedPosition);

                // Pass the current event to be edited
                Intent intent = new Intent(context, AddEditEventActivity.class);
                intent.putExtra("isEditMode", true);
                intent.putExtra("eventID", clickedEvent.getEventID());
                intent.putExtra("eventType", clickedEvent.getEventType());
                int requestCode;
                // Any host that is not MainActivity is cast to EventsListActivity, so the context
                // must be one of those two activities or this cast throws ClassCastException. Each
                // host supplies its own request code field for startActivityForResult.
                if(context instanceof MainActivity) {
                    // Make AddEditEventActivity return to MainActivity
                    requestCode = ((MainActivity) context).addEventRequestCode;
                    ((MainActivity) context).startActivityForResult(intent, requestCode);
                }else {
                    // Make AddEditEventActivity return to EventsListActivity
                    requestCode = ((EventsListActivity) context).requestCode;
                    ((EventsListActivity) context).startActivityForResult(intent, requestCode);
                }
            }
        });

        // The delete icon carries its own copy of the position because its clicks do not go
        // through the row's listener.
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View element) {

                clickedPosition = (int) element.getTag();
                clickedEvent = events.get(clickedPosition);

                // User wants to delete current event
                showDeleteDialog();
            }
        });
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.lv_events_list, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    class EventViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView titleView;
        TextView timeView;
        TextView daysView;
        ImageView deleteButton;

        private EventViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            titleView = itemView.findViewById(R.id.tvTitle);
            timeView = itemView.findViewById(R.id.tvTime);
            daysView = itemView.findViewById(R.id.tvDays);
            deleteButton = itemView.findViewById(R.id.ivDelete);
        }
    }
}
