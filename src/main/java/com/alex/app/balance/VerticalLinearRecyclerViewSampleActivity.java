/*
 * Activity with a public BalanceAdapter field and a static factory that builds an explicit Intent
 * for this class from any Context.
 */
package com.alex.app.balance;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.alex.app.adapter.BalanceAdapter;

public class VerticalLinearRecyclerViewSampleActivity extends AppCompatActivity {
    public BalanceAdapter mAdapter;
    @NonNull
    public static Intent newIntent(Context context) {
        return new Intent(context, VerticalLinearRecyclerViewSampleActivity.class);
    }
}
