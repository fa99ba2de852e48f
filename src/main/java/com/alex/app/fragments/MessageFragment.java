/*
 * Shows the user's notification inbox as a paged list loaded from the notification/list endpoint,
 * with swipe-to-delete for single messages and a delete-all button. getData appends each page to
 * msgArray, and the adapter built in setMessageAdapter draws each row according to its view type.
 * The scroll listener calls getData again when the outer scroll view reaches its bottom.
 * currentPage and loadMore are shared by that listener and the request callbacks, so page requests
 * do not overlap and a failed page is asked for again. After each page, messages are reported to
 * notification/read and the launcher badge is updated; deletes replace msgArray and hand it to the
 * adapter again.
 */
package com.alex.app.fragments;

import com.alex.app.models.URLs;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.ContentActivity;
import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.MessageRecyclerAdapter;
import com.alex.app.custom.ScrollViewEnd;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MessageFragment extends ParentFragment {
    /**
     * Every message loaded so far, across all pages, in server order. Deletes replace this
     * reference, so the adapter must be given the new array through setItemsData each time.
     */
    SafeJSONArray msgArray = new SafeJSONArray();
    MessageRecyclerAdapter mAdapter;
    /**
     * Number of the last page requested. getData raises it before sending, so the first request
     * asks for page 1. An error lowers it again, and delete-all resets it to 0.
     */
    public int currentPage;
    /**
     * True from the start of a page request until that request returns a non-empty page or fails.
     * An empty page leaves it true, so the scroll listener stops asking for more pages.
     */
    private boolean loadMore = false;

    @BindView(R.id.imgDeleteAll)
    ImageView imgDeleteAll;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.txtTitle)
    TextView txtTitle;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_inbox;
    }

    @Override
    protected void setViews(View inflatedView) {
        imgDeleteAll.setVisibility(View.VISIBLE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list scrolls with the outer ScrollViewEnd. The paging in setActions watches that
        // view's listener, not the RecyclerView's own scrolling.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    protected void setValues(View inflatedView) {
        txtTitle.setText(getResources().getString(R.string.inbox));
        setMessageAdapter();
        getData();
    }

    @Override
    protected void setActions(View inflatedView) {

        imgDeleteAll.setOnClickListener(this);
        ScrollViewEnd scrollViewEnd = inflatedView.findViewById(R.id.scroll_view);
        scrollViewEnd.setScrollViewListener(new ScrollViewEnd.ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollViewEnd scrollView, int x, int y, int oldx, int oldy) {
                // With fewer than five messages there is nothing to page through, so scrolling
                // never loads more.
                if (msgArray.length() < 5) return;
                // load the next page once the bottom of the scroll view is reached
                View lastChild = scrollView.getChildAt(scrollView.getChildCount() - 1);
                // Distance from the visible bottom to the content's bottom. For example, a child
                // bottom of 2000, a view height of 800 and scrollY 1200 give 0, the only value
                // that triggers a load.
                int diff = (lastChild.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
                Logger.debug(">>> dif: " + diff + " , " + loadMore);
                // loadMore blocks a second request while a page is still loading, even if many
                // scroll events report 0.
                if (diff == 0 && !loadMore) {
                    Logger.debug(">>> end");
                    getData();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutMain:
                // The row's parent view carries its ViewHolder as a tag. getAdapterPosition gives
                // the item's current position in the adapter rather than the position it was bound
                // at.
                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) ((View) v.getParent()).getTag();
                SafeJSONObject object = mAdapter.getItem(holder.getAdapterPosition());
                int type = object.getInt("type");
                Bundle bundle = new Bundle();
                // Only types 1, 2, 3 and 8 open the stop list, and only with a live_id; other types
                // fall through without navigating.
                if ((type == 1 || type == 2 || type == 3 || type==8) && object.getJSONObject("live_id") != null) {
                    // The trip number saved to preferences comes from the message itself. The one
                    // passed to the next fragment comes from live_id.
                    UIUtils.setSharedPreferencesString(getActivity(), "tripNo", object.getString("tripNo"));
                    bundle.putString("tripNo", object.getJSONObject("live_id").getString("tripNo"));
                    bundle.putString("driverId", object.getJSONObject("live_id").getString("driverId"));
                    StopListMainFragment onGoingMainFragment = new StopListMainFragment();
                    onGoingMainFragment.setArguments(bundle);
                    MainActivity.getMainActivity(getActivity()).changeFragment(onGoingMainFragment, true, true, "onGoingMainFragment");
                }
                break;

            case R.id.imgDeleteAll:
                String message = getString(R.string.do_you_want_to_delete_all_msg);
                String positiveText = getString(R.string.yes);
                String negativeText = getString(R.string.no);
                // Asks for confirmation first. Only the positive button deletes; the negative
                // button has no listener and just closes the dialog.
                UIUtils.showAlertWithTwoButton(getActivity(), message, "", positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllMessage();

                    }
                }, negativeText, null, true);
                break;
        }
    }

    public void setMessageAdapter() {
        // An anonymous subclass replaces onBindViewHolder, so all row rendering for this screen
        // lives here. The adapter receives msgArray now and again on every setItemsData call.
        mAdapter = new MessageRecyclerAdapter(getActivity(), msgArray, this) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                final AdapterViewHolder holder = ((AdapterViewHolder) viewHolder);
                final SafeJSONObject data = getItem(position);
                // The swipe action closes the swipe layout and then deletes the message. It uses
                // the position captured when this row was bound, which deleteMessage later removes
                // from msgArray.
                holder.getFrameLayout(R.id.layout_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.getSwipeRevealLayout(R.id.swipeLayout).close(true);
                        deleteMessage(data.getString("id"), position);
                    }
                });
                Logger.debug("date: server " + data);

                // The switch uses the adapter's view type. View types that share a layout (2 and
                // 3, 1 and 5) then read the message's own type field to pick the label.
                switch (getItemViewType(position)) {
                    case 2:
                    case 3:
                        if (data.getInt("type") == 3) {
                            holder.getTextView(R.id.txtStop).setText(getString(R.string.stop_changed));
                        } else {
                            holder.getTextView(R.id.txtStop).setText(getString(R.string.new_stop_added));
                        }
                        SafeJSONObject live_id = data.getJSONObject("live_id");
                        holder.getTextView(R.id.txtDate).setText(getDateString(data.getString("updated_at")));
                        if (live_id != null) {
                            holder.getTextView(R.id.txtNumber).setText(live_id.getString("tripNo"));
                            // Only the first entry of live_id.details is shown. A missing or empty
                            // array leaves the stop, address and goods views as they were.
                            SafeJSONArray tasks = live_id.getJSONArray("details");
                            if (tasks != null && tasks.length() > 0) {
                                SafeJSONObject details = tasks.getJSONObject(0);
                                if (details != null) {
                                    String code = live_id.getString("actionCode");
                                    SafeJSONObject address = null;
                                    // The action code picks the address and colours. UNLOAD DEPOT
                                    // or LEVERING, in any case, uses the detail's receiver address
                                    // with red icons. MANUAL uses live_id's own receiverAddress
                                    // with green icons. Any other code uses the detail's sender
                                    // address with green icons.
                                    if (code.equalsIgnoreCase("UNLOAD DEPOT") || code.equalsIgnoreCase("LEVERING")) {
                                        holder.getImageView(R.id.imgCar).setImageResource(R.drawable.truck_red);
                                        holder.getImageView(R.id.imgArrow).setImageResource(R.drawable.red_arrow);
                                        address = details.getJSONObject("receiverAddress");
                                    } else if (code.equalsIgnoreCase("MANUAL")) {
                                        // show green truck
                                        address = live_id.getJSONObject("receiverAddress");
                                        holder.getImageView(R.id.imgCar).setImageResource(R.drawable.green_truck);
                                        holder.getImageView(R.id.imgArrow).setImageResource(R.drawable.green_arrow);
                                    } else {
                                        address = details.getJSONObject("senderAddress");
                                        holder.getImageView(R.id.imgCar).setImageResource(R.drawable.green_truck);
                                        holder.getImageView(R.id.imgArrow).setImageResource(R.drawable.green_arrow);
                                    }
                                    if (address != null) {
                                        Logger.debug("address != null");
                                        // Joins the address code and name, then the two address
                                        // lines, each pair separated by a space.
                                        holder.getTextView(R.id.txtStopName).setText(address.getString("addressCode") + " " + address.getString("name"));
                                        holder.getTextView(R.id.txtOdence).setText(address.getString("addressLine") + " " + address.getString("addressLine2"));
                                    }
                                    // Only the first goods entry is shown, as its quantity
                                    // followed by its unit of measure.
                                    SafeJSONArray goods = details.getJSONArray("goods");
                                    if (goods != null && goods.length() > 0) {
                                        SafeJSONObject good = goods.getJSONObject(0);
                                        if (good != null) {
                                            holder.getTextView(R.id.txtCC).setText(good.getString("quantity") + " " + good.getString("unitOfMeasure"));
                                        }
                                    }
                                }
                            }
                        }
                        holder.getRelativeLayout(R.id.layoutMain).setOnClickListener(mListener);
                        break;

                    case 5:
                    case 1:
                        // A deleted trip (type 5) gets no click listener, so tapping it does
                        // nothing. Other rows of these view types open through mListener.
                        if (data.getInt("type") == 5) {
                            holder.getTextView(R.id.txtStop).setText(MessageFragment.this.getString(R.string.trip_deleted));
                            holder.getRelativeLayout(R.id.layoutMain).setOnClickListener(null);

                        } else {
                            holder.getTextView(R.id.txtStop).setText(MessageFragment.this.getString(R.string.trip_added));
                            holder.getRelativeLayout(R.id.layoutMain).setOnClickListener(mListener);
                        }
                        holder.getTextView(R.id.txtDate).setText(getDateString(data.getString("updated_at")));
                        live_id = data.getJSONObject("live_id");
                        if (live_id != null) {
                            holder.getTextView(R.id.txtNumber).setText(live_id.getString("tripNo"));
                        }
                        break;
                    case 4:
                        // This label is a literal, unlike the other labels, which come from string
                        // resources.
                        holder.getTextView(R.id.txtStop).setText("Stop deleted");
                        holder.getTextView(R.id.txtDate).setText(getDateString(data.getString("updated_at")));
                        live_id = data.getJSONObject("live_id");
                        if (live_id != null) {
                            holder.getTextView(R.id.txtNumber).setText(live_id.getString("tripNo"));

                            // For this view type the stop data is nested one level deeper:
                            // live_id.tasks[0].details[0]. The action code is read from the task
                            // rather than from live_id.
                            SafeJSONArray tasks = live_id.getJSONArray("tasks");
                            if (tasks != null && tasks.length() > 0) {
                                // The stop block is shown only when live_id has at least one task
                                // and hidden when the tasks array is missing or empty. If live_id
                                // itself is null, the visibility is not touched.
                                holder.itemView.findViewById(R.id.layoutStop).setVisibility(View.VISIBLE);
                                SafeJSONObject taskObj = tasks.getJSONObject(0);
                                if (taskObj != null) {
                                    SafeJSONArray details = taskObj.getJSONArray("details");
                                    if (details != null && details.length() > 0) {
                                        SafeJSONObject detailsObj = details.getJSONObject(0);
                                        if (detailsObj != null) {
                                            String code = taskObj.getString("actionCode");
                                            SafeJSONObject address = null;
                                            // Uses the same address rule as view types 2 and 3,
                                            // but without changing the icons. MANUAL reads
                                            // receiverAddress from the task object.
                                            if (code.equalsIgnoreCase("UNLOAD DEPOT") || code.equalsIgnoreCase("LEVERING")) {
                                                address = detailsObj.getJSONObject("receiverAddress");
                                            } else if (code.equalsIgnoreCase("MANUAL")) {
                                                address = taskObj.getJSONObject("receiverAddress");
                                            } else {
                                                address = detailsObj.getJSONObject("senderAddress");
                                            }
                                            if (address != null) {
                                                holder.getTextView(R.id.txtStopName).setText(address.getString("addressCode") + " " + address.getString("name"));
                                                holder.getTextView(R.id.txtOdence).setText(address.getString("addressLine") + " " + address.getString("addressLine2"));
                                            }
                                            SafeJSONArray goods = detailsObj.getJSONArray("goods");
                                            if (goods != null && goods.length() > 0) {
                                                SafeJSONObject good = goods.getJSONObject(0);
                                                if (good != null) {
                                                    holder.getTextView(R.id.txtCC).setText(good.getString("quantity") + " " + good.getString("unitOfMeasure"));
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                holder.itemView.findViewById(R.id.layoutStop).setVisibility(View.GONE);
                            }
                        }
                        holder.getRelativeLayout(R.id.layoutMain).setOnClickListener(mListener);
                        break;

                    case 6:
                        // Opens the balance screen with an empty task_id. The trip number is added
                        // only when live_id exists.
                        holder.getRelativeLayout(R.id.layoutMain).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SafeJSONObject jsonObject = data.getJSONObject("live_id");
                                Bundle bundle = new Bundle();
                                bundle.putString("task_id", "");
                                if (jsonObject != null) {
                                    bundle.putString("tripNo", jsonObject.getString("tripNo"));
                                }
                                BalanceFragment balanceFragment = new BalanceFragment();
                                balanceFragment.setArguments(bundle);
                                MainActivity.getMainActivity(getActivity()).changeFragment(balanceFragment, true, true, "balanceFragment");
                            }
                        });
                        break;

                    case 7:
                        holder.getTextView(R.id.txtDate).setText(getDateString(data.getString("updated_at")));
                        holder.getTextView(R.id.txtContentTitle).setText(data.getString("message"));
                        // Passes live_id as a JSON string in the "obj" extra. Rows without live_id
                        // do nothing when tapped.
                        holder.getRelativeLayout(R.id.layoutMain).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SafeJSONObject object = data.getJSONObject("live_id");
                                if (object != null) {
                                    startActivity(new Intent(getActivity(), ContentActivity.class).putExtra("obj", object.toString()));
                                }
                            }
                        });
                        break;
                }
            }
        };
        recyclerView.setAdapter(mAdapter);
        // Hands over the current msgArray, which is empty until the first getData response
        // arrives.
        mAdapter.setItemsData(msgArray);
    }

    private void getData() {
        // Sets the flag and moves to the next page before sending, so scroll events during the
        // request are ignored.
        loadMore = true;
        currentPage++;
        // Requests go to the base URL stored under switched_url_key, or to URLs.URL_BASE when none
        // is stored. Every request in this class uses the same rule.
        String baseUrl = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key", URLs.URL_BASE);
        Request request = new Request(getActivity(), baseUrl + "notification/list");
        request.setParams("user", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(getActivity(), "code"));
        request.setParams("page", String.valueOf(currentPage));
        String deviceLanguage = Locale.getDefault().getLanguage();
        // Sends the saved language preference, falling back to the device's default locale
        // language.
        request.setParams("language", UIUtils.getSharedPreferencesString(getActivity(), "language", deviceLanguage));
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog progressDialog) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The response can arrive after the fragment has left its activity. The progress
                // dialog is dismissed first, and nothing else runs without an activity.
                if (getActivity() == null) return;
                SafeJSONObject object = new SafeJSONObject(result);
                SafeJSONArray array = object.getJSONArray("notifications");
                Logger.debug("notifications: " + (array != null ? array.length() : 0));
                // Only a non-empty page clears loadMore and adds messages. Each page is appended,
                // so msgArray grows with every page.
                if (array != null && array.length() > 0) {
                    loadMore = false;
                    for (int i = 0; i < array.length(); i++) {
                        msgArray.addJSONObject(array.getJSONObject(i));
                    }
                }
                // The whole accumulated list, not just this page, is saved under "notifications"
                // and given to the adapter.
                UIUtils.setSharedPreferencesString(getActivity(), "notifications", msgArray.toString());
                mAdapter.setItemsData(msgArray);
                if (msgArray != null && msgArray.length() > 0) {
                    // Walks the whole list again on every page. Any message whose unread field is
                    // 0 is reported again, including ones from earlier pages.
                    for (int i = 0; i < msgArray.length(); i++) {
                        SafeJSONObject jsonObject = msgArray.getJSONObject(i);
                        if (jsonObject.getInt("unread") == 0) {
                            updateStatus(jsonObject.getString("id"));
                        }
                    }
                }
            }

            @Override
            public void onRequestError(int statusCode, String message, Dialog progressDialog) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Steps the page counter back so the next load asks for the same page, and clears
                // loadMore so scrolling can try again.
                currentPage--;
                loadMore = false;
            }
        });
    }

    private void updateStatus(String id) {
        if (getActivity() == null) return;
        String baseUrl = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key", URLs.URL_BASE);
        Request request = new Request(getActivity(), baseUrl + "notification/read");
        // Sends one request per matching message, and none of them shows a progress dialog.
        request.showProgressDialog(false);
        request.setParams("user", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(getActivity(), "code"));
        request.setParams("notification_id", id);
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog progressDialog) {
                if (getActivity() == null) return;
                SafeJSONObject object = new SafeJSONObject(result);
                // A response code of 1 counts as success. The badge is then set to the count the
                // server returns.
                if (object.getInt("code") == 1) {
                    ShortcutBadger.applyCount(getActivity(), object.getInt("count"));
                }
            }

            @Override
            public void onRequestError(int statusCode, String message, Dialog progressDialog) {
            }
        });
    }

    private void deleteMessage(String id, final int position) {
        if (getActivity() == null) return;
        String baseUrl = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key", URLs.URL_BASE);
        Request request = new Request(getActivity(), baseUrl + "notification/delete");
        request.setParams("user", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(getActivity(), "code"));
        request.setParams("notification_id", id);
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog progressDialog) {
                if (getActivity() == null) return;
                if (progressDialog != null)
                    progressDialog.dismiss();

                SafeJSONObject object = new SafeJSONObject(result);
                // Only a success code removes the row locally. The result of removeSafeJsonObject
                // is stored back in msgArray, so later pages are appended to the shortened list.
                if (object.getInt("code") == 1) {
                    msgArray = msgArray.removeSafeJsonObject(position, msgArray);
                    mAdapter.setItemsData(msgArray);
                }
            }

            @Override
            public void onRequestError(int statusCode, String message, Dialog progressDialog) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    private void deleteAllMessage() {
        if (getActivity() == null) return;
        String baseUrl = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key", URLs.URL_BASE);
        Request request = new Request(getActivity(), baseUrl + "notification/delete/all");
        // The progress dialog for deleting everything is made non-cancelable.
        request.progressCancelAble(false);
        request.setParams("user", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(getActivity(), "code"));
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog progressDialog) {
                if (getActivity() == null) return;
                if (progressDialog != null)
                    progressDialog.dismiss();

                SafeJSONObject object = new SafeJSONObject(result);
                if (object.getInt("code") == 1) {
                    // The list and the page count start again, so a later page adds no deleted
                    // message.
                    msgArray = new SafeJSONArray();
                    currentPage = 0;
                    // The adapter gets the new empty array. Because it now holds fewer than five
                    // messages, the scroll listener will not page until getData runs again some
                    // other way.
                    mAdapter.setItemsData(msgArray);
                    if (getActivity() != null) {
                        // Clears the launcher badge, since no messages remain.
                        ShortcutBadger.removeCount(getActivity());
                    }
                }
            }

            @Override
            public void onRequestError(int statusCode, String message, Dialog progressDialog) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Rewrites a server timestamp in the form yyyy-MM-dd HH:mm:ss as day, short month name, comma,
     * year and time. Both formats use the device's default locale.
     */
    private String getDateString(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy HH:mm:ss");
        Date parsedDate = null;
        try {
            parsedDate = inputFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Text that cannot be parsed is returned unchanged, so the row still shows the raw value.
        if (parsedDate == null) {
            return date;
        }
        String formattedTime = outputFormat.format(parsedDate);
        Logger.debug("date: formatted " + formattedTime);
        return formattedTime;
    }
}
