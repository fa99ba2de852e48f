/*
 * Holds the production and test base addresses and relative endpoint paths, which are meant to be
 * appended to a base ending in "/". It also holds three checks that read stored preferences
 * through UIUtils: two debug switches and which base address is selected.
 */
package com.alex.app.models;

import com.alex.app.MyApplication;
import com.alex.app.utilities.UIUtils;

public class URLs {
    public static final String URL_BASE = "https://app.fleet-portal.example/api/mobile/";
    public static final String URL_TEST = "https://testapp.fleet-portal.example/api/mobile/";

    public static final String URL_TASKS = "tasks/list";
    public static final String URL_FREIGHT_LIST = "freight/list";
    public static final String URL_LOGIN = "login";
    public static final String URL_LOGOUT = "logout";
    public static final String URL_NOTIFICATIONS = "notification/list";
    public static final String URL_NOTIFICATION_READ = "notification/read";
    public static final String URL_NOTIFICATION_DELETE = "notification/delete";
    public static final String URL_NOTIFICATION_DELETE_ALL = "notification/delete/all";
    public static final String URL_TRIP_DETAIL = "trip/detail";
    public static final String URL_ADDRESS = "address/search";

    public static final String UPLOAD_GENERAL_INFO = "general/info";
    public static final String UPLOAD_LOCATION = "location/update";
    public static final String UPLOAD_TRIP = "trip/update";
    public static final String UPLOAD_SIGNATURE = "signature/update";

    public static final String UPLOAD_LIVE_STREAM = "livestream/add";
    public static final String UPLOAD_SERVER_LIVE_STREAM_ID = "livestream/update";

    /**
     * True only when both the app switch and the server switch are on; either one off gives false.
     */
    public static boolean isDebugON() {
        boolean isAppDebugON = UIUtils.getSharedPreferencesBoolean(MyApplication
                .getAppContext(), UIUtils.DEBUG_ON_OFF_KEY);
        boolean isServerDebugON = isServerDebugON();

        if (isAppDebugON && isServerDebugON) {
            return true;
        }
        return false;
    }

    public static boolean isServerDebugON() {
        return UIUtils.getSharedPreferencesBoolean(MyApplication
                .getAppContext(), UIUtils.SERVER_DEBUG_ON_OFF_KEY);
    }

    /**
     * The stored address defaults to the production base when nothing is saved. Only a
     * case-insensitive exact match with the test base returns true, so any other saved string,
     * even one differing only by a trailing slash, counts as not test.
     */
    public static boolean isBaseURLTest() {
        String switchedUrl = UIUtils.getSharedPreferencesString(MyApplication
                .getAppContext(), UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE);

        if (switchedUrl.equalsIgnoreCase(URLs.URL_TEST)) {
            return true;
        }
        return false;
    }

}
