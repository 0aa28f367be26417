/*
 * Lists the titles in activity_000_titles and, on a tap, reads the entry at the same position in
 * activity_000_targets, so the two arrays must keep the same order. A target equal to Email14519's
 * class name runs its intent; any other target is started as an activity by class name.
 */
package com.mivorio.dev295341.app391346;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: the five radio screens and the email entry. Choosing one starts that screen,
 * or the email.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's position indexes the targets array directly, so a targets array shorter
        // than the titles throws for the later rows.
        String target = getResources().getStringArray(R.array.activity_000_targets)[position];
        if (Email14519.class.getName().equals(target)) {
            new Email14519().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, target));
        }
    }
}
