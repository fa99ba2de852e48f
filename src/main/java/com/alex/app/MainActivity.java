package com.alex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.alex.app.db.structure.Freight;
import com.alex.app.fragments.FragmentTasks;
import com.alex.app.fragments.InformationFragment;
import com.alex.app.fragments.MessageFragment;
import com.alex.app.fragments.SettingFragment;
import com.alex.app.models.Constants;
import com.alex.app.models.URLs;

/**
 * Hosts the screens after log in: the task of the day first, and the messages, information and
 * settings from the bar at the bottom. Other screens open through changeFragment.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Identifier of the running MyPositionService; only that instance's timer uploads.
     */
    public static String serviceReference;
    private static MainActivity mainActivity;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static MainActivity getMainActivity(Activity activity) {
        return activity instanceof MainActivity ? (MainActivity) activity : mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnTasks).setOnClickListener(this);
        findViewById(R.id.btnMessages).setOnClickListener(this);
        findViewById(R.id.btnInformation).setOnClickListener(this);
        findViewById(R.id.btnSettings).setOnClickListener(this);
        findViewById(R.id.update_server_info).setVisibility(URLs.isDebugON() ? View.VISIBLE : View.GONE);
        if (savedInstanceState == null) {
            showRoot(new FragmentTasks(), Constants.FRAGMENTTASKS);
        }
        IntentFilter filter = new IntentFilter(Constants.ACTION_SERVER_PENDING_UPLOAD_RECEIVER);
        filter.addAction(Constants.ACTION_FINISH_AFTER_ONE_HOUR_IN_ACTIVITY);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(serviceReceiver, filter);
        }
        Freight.requestFromServer();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(serviceReceiver);
        if (mainActivity == this) mainActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnTasks) {
            showRoot(new FragmentTasks(), Constants.FRAGMENTTASKS);
        } else if (id == R.id.btnMessages) {
            showRoot(new MessageFragment(), "message");
        } else if (id == R.id.btnInformation) {
            showRoot(new InformationFragment(), "information");
        } else if (id == R.id.btnSettings) {
            showRoot(new SettingFragment(), Constants.SETTING);
        }
    }

    /**
     * Opens one of the screens of the bottom bar, dropping whatever was opened above the last one.
     */
    private void showRoot(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        changeFragment(fragment, false, false, tag);
    }

    /**
     * Shows the fragment in the container under the tag. With addToBackStack the transaction is
     * kept under the tag's name, so Back, or popBackStackImmediate(tag, inclusive), returns to the
     * screen before it.
     */
    public void changeFragment(Fragment fragment, boolean animate, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows the service's pending uploads in the debug line, and closes the screens when the
     * service has logged out after an hour without use.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.ACTION_FINISH_AFTER_ONE_HOUR_IN_ACTIVITY.equals(intent.getAction())) {
                finish();
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            ((TextView) findViewById(R.id.update_server_info)).setText("trips: " + extras.get("trips")
                    + ", signatures: " + extras.get("signs") + ", streams: " + extras.get("streams")
                    + ", server: " + extras.get("pending_from_server"));
        }
    };
}
