/*
 * Holds app-wide string keys: broadcast action names, fragment tag strings and stop-type labels.
 * It also holds two mutable static fields, `balance` and `isBackStack`, which any class can read
 * or write and which persist for the life of the process.
 */
package com.alex.app.models;

public class Constants {
    /**
     * Action names are matched as exact strings, so each value must stay identical wherever it is
     * used to send or to register for a broadcast.
     */
    public static final String ACTION_SERVER_TASK_UPDATE_RECEIVER = "action_server_task_update_receiver";
    public static final String ACTION_SERVER_TRIP_UPDATE_RECEIVER = "action_server_trip_update_receiver";
    public static final String ACTION_SERVER_PENDING_UPLOAD_RECEIVER = "action_server_pending_upload_receiver";
    public static final String ACTION_FINISH_AFTER_ONE_HOUR_IN_ACTIVITY = "action_finish_after_one_hour_in_activity_receiver";

    /**
     * Unlike its neighbours this is not final, so its value can be reassigned at runtime and every
     * reader then sees the new value.
     */
    public static String balance = "balance";

    /**
     * Several tag values differ from their constant names in case or wording (INITIALBALANCE is
     * "initialBalanceFragment"), so refer to them by constant rather than by literal.
     */
    public static final String ONGOINGMAINFRAGMENT = "onGoingMainFragment";
    public static final String TASKOFDAY = "taskOfDay";
    public static final String CREATEDSTOP = "createdStop";
    public static final String ADDNEWSTOP = "addNewStop";
    public static final String NEWRECEIPT = "newReceipt";
    public static final String RECEIPTLIST = "receiptList";
    public static final String LOADING = "loading";
    public static final String LOADINGRECEIPT = "loadingReceipt";
    public static final String NEWLOADING = "newloading";
    public static final String UNLOADING = "unloading";
    public static final String UNLOADINGRECEIPT = "unLoadingReceipt";
    public static final String TASKLOAD = "taskLoad";
    public static final String TASKLOADSENDER = "taskLoadSender";
    public static final String SETTING = "setting";
    public static final String INITIALBALANCE = "initialBalanceFragment";
    public static final String TOTALBALANCE = "balanceFragment";
    public static final String TASKSTART = "taskStart";
    public static final String TOTAL = "total";

    /**
     * Starts false at class load and returns to false only when the process restarts, because
     * nothing in this class writes it.
     */
    public static boolean isBackStack = false;
    public static final String FRAGMENTTASKS = "fragmentasks";

    /**
     * Upper-case labels, some containing spaces, so a plain equals() against them matches only the
     * exact case and spacing.
     */
    public static final String LOADING_DEPOT = "LOAD DEPOT";
    public static final String UNLOADING_DEPOT = "UNLOAD DEPOT";
    public static final String LEVERING = "LEVERING";

    public static final String MANUAL = "MANUAL";
    public static final String LOADING_IN_DANISH = "LÆSSEADR";
}
