/*
 * Lets the user add phone numbers to a blocked list kept in the database and shows them in a
 * scrolling list. onCreate loads the stored numbers into one ArrayList that StringListAdapter also
 * holds, so the add button's handler appends to that same list and calls notifyDataSetChanged to
 * show the new row. A number is saved only when it is non-empty after trimming, is not already in
 * the list, and the database insert does not return -1.
 */
package com.caltezo.apps.schedulesilentmode;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import adapters.StringListAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AddBlockNumbersActivity extends AppBaseActivity {
    StringListAdapter adapter;
    /**
     * This list object is shared with the adapter, so rows appear only by changing it in place and
     * notifying; assigning a new list here would leave the adapter showing the old one.
     */
    ArrayList<String> blockedNumbers;
    EditText numberInput;
    RecyclerView blockedList;
    ImageView addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_block_numbers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.block_numbers);

        //define views
        numberInput = findViewById(R.id.etNo);
        addButton = findViewById(R.id.ivAddBlockNo);
        blockedList = findViewById(R.id.rvBlockedNumbers);


        // configure blocked list
        blockedNumbers = db.getBlockedNumbers();
        adapter = new StringListAdapter(this, blockedNumbers, db);
        blockedList.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context);
        blockedList.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.draw_rv_divider));
        blockedList.addItemDecoration(itemDecoration);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = numberInput.getText().toString().trim(); //to remove surrounding spaces
                if (number.isEmpty()) {
                    showToast("Plz enter no", Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    // The duplicate check compares exact trimmed strings: " 555 " becomes "555"
                    // and is rejected if "555" is listed, but "555" and "+555" count as different
                    // numbers.
                    if (!blockedNumbers.contains(number)) {
                        long inserted = db.insertBlockedNumber(number);
                        // The number joins the in-memory list only after a successful insert, so
                        // the list matches the database, and the input is cleared only then so a
                        // failed entry stays for another try.
                        if (inserted != -1) {
                            blockedNumbers.add(number);
                            adapter.notifyDataSetChanged();
                            numberInput.setText("");
                        } else {
                            showToast("Something wrong happened", Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    } else {
                        showToast("Number already blocked", Toast.LENGTH_LONG, Gravity.CENTER);
                    }

                }
            }
        });
    }
}
