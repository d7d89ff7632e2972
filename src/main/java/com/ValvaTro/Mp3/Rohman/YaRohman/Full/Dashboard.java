/*
 * Lists one entry for each class in SCREENS and adds the store entry last. A tap at a position
 * inside SCREENS starts that screen's activity, and a tap on the last entry runs Market205494's
 * intent. The list's positions match the array's indexes only because onCreate adds the labels in
 * SCREENS order.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: lists every screen by its title string (R.string.<ClassName>_activity_title)
 * and opens the one tapped; the store link comes last.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {

    // One line a screen
    private static final Class<?>[] SCREENS = {
            Audio239762.class,
            Audio239807.class,
            Audio239808.class,
            Audio239809.class,
            Audio241928.class,
            Audio242046.class,
            Audio243109.class,
            Html69600.class,
            Html69601.class,
            Html69602.class,
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // The start screen is the root: no parent
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> labels = new ArrayList<String>();
        for (Class<?> screen : SCREENS) {
            // The string is looked up by name at runtime, so each screen added to SCREENS needs a
            // string named like "Audio239762_activity_title". Without one, getIdentifier returns 0
            // and getString throws Resources.NotFoundException.
            labels.add(getString(getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", getPackageName())));
        }
        // Added after every screen, so its position equals SCREENS.length, and onItemClick's else
        // branch depends on that.
        labels.add(getString(R.string.Market205494_title));

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the ten screens here, positions 0 to 9 open the screens and position 10 is the
        // store entry.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market205494().runIntent(this);
        }
    }
}
