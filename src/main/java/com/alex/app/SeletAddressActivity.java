package com.alex.app;

/**
 * Address picker opened by AddNewStopFragment: search, mark several addresses and return them.
 */
public class SeletAddressActivity extends DefaultAddressActivity {

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_select_address;
    }
}
