/*
 * Lists the stored events of one type, taken from the "eventType" extra, and opens
 * AddEditEventActivity to add one. The events list is shared with EventListAdapter; when the add
 * screen returns RESULT_OK for this request code, the list is cleared and refilled in place from
 * the database so the adapter shows the new rows.
 */
package com.caltezo.apps.schedulesilentmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import adapters.EventListAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import models.EventItem;

import java.util.ArrayList;

public class EventsListActivity extends AppBaseActivity {
    /**
     * Ties startActivityForResult to the check in onActivityResult; results with other codes are
     * ignored.
     */
    public int requestCode = 1000;
    RecyclerView eventsList;
    ArrayList<EventItem> events;
    /**
     * Replaced in onCreate by the extra, which also becomes the screen title.
     */
    String eventType = "Place Events";
    EventListAdapter adapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The list is refilled in place rather than replaced, because the adapter holds
                // this same object.
                events.clear();
                events.addAll(db.getEvents(eventType));
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_list);
        //activating back arrow button on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // extras, db, context and layoutManager are not declared in this class and come from
        // AppBaseActivity.
        eventType = extras.getString("eventType");
        setTitle(eventType);

        //define views
        eventsList = findViewById(R.id.rvEvents);

        // configuring events list
        events = db.getEvents(eventType);
        layoutManager = new LinearLayoutManager(context);
        eventsList.setLayoutManager(layoutManager);
        adapter = new EventListAdapter(context, events, db);
        eventsList.setAdapter(adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.draw_rv_divider));
        eventsList.addItemDecoration(itemDecoration);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_events, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.actionAddEvent) {
            Intent intent = new Intent(context, AddEditEventActivity.class);
            intent.putExtra("isEditMode", false);
            intent.putExtra("eventID", -1);
            intent.putExtra("eventType", eventType);
            // Started for a result with requestCode, so a successful save reloads this list in
            // onActivityResult.
            startActivityForResult(intent, requestCode);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
