package com.calvirio.hifiapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.calvirio.sp_setup.R;

/**
 * Shows one room's details in a fragment, passing the "item_id" intent extra through as its
 * argument.
 */
public class RoomDetailActivity extends AppCompatActivity
{
    private static final String TAG = RoomDetailActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_detail);
        Toolbar toolbar =  findViewById(R.id.toolbarRDActivity);
        setSupportActionBar(toolbar);

        ActionBar actBar = getSupportActionBar();
        if(actBar != null)
            actBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding it again would stack a duplicate.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            RoomDetailFragment fragment = new RoomDetailFragment();
            fragment.C1(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.scrollViewRDActivity, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home) {// This ID represents the Home or Up button.
            // Up always navigates explicitly to RoomListActivity.
            NavUtils.navigateUpTo(this, new Intent(this, RoomListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
