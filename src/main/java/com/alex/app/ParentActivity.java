package com.alex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Base for screens built from one layout. Subclasses give the layout id and three setup hooks,
 * which run in the order views, data, listeners after the layout is bound.
 */
public abstract class ParentActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        ButterKnife.bind(this);
        setViews();
        setValues();
        setActions();
    }

    protected abstract int getLayoutRes();

    protected abstract void setViews();

    protected abstract void setValues();

    protected abstract void setActions();

    public TextView getTextView(int id) {
        return (TextView) findViewById(id);
    }

    public EditText getEditText(int id) {
        return (EditText) findViewById(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) findViewById(id);
    }

    public Button getButton(int id) {
        return (Button) findViewById(id);
    }

    /**
     * Opens the given screen and closes this one, so Back does not return here.
     */
    public void finishAndStartActivity(Intent intent) {
        startActivity(intent);
        finish();
    }
}
