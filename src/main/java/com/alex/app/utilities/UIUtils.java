/*
 * Static helpers shared by the app's screens. They cover dialogs built with the platform
 * AlertDialog and the SweetAlertDialog library, soft-keyboard hiding, time and string formatting,
 * random strings, typed reads and writes to one SharedPreferences file, network and package
 * checks, and locale switching. Every preference helper opens the file named by PREFS_NAME on each
 * call, so all of them share that store. setLocale saves its choice through those same helpers
 * before updating the resources configuration. The dialog helpers create and show their dialog in
 * one call; only showAlertWithTwoButton returns it.
 */
package com.alex.app.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alex.app.R;
import com.chootdev.csnackbar.Duration;
import com.chootdev.csnackbar.Snackbar;
import com.chootdev.csnackbar.Type;

import java.util.Locale;
import java.util.Random;

public class UIUtils {

	static FragmentTransaction fragmentTransaction;
	static FragmentManager fragmentManager;
	/**
	 * Name of the SharedPreferences file that every getter and setter here opens. Because it is a
	 * mutable static, reassigning it sends all later reads and writes to a different file.
	 */
	public static String PREFS_NAME = "allex";
	public static final String SWITCHED_URL_KEY = "switched_url_key";
	public static final String DEBUG_ON_OFF_KEY = "debug_on_off_key";
	public static final String SERVER_DEBUG_ON_OFF_KEY = "server_debug_on_off_key";
	public static final String RANDOM_USER_ID = "random-user-id";
	public static final String UNSAVE_DRIVER_INPUTS = "unsave_driver_inputs_";

	// alert dialog with single OK button
	public static void showAlertWithOkButton(Context context, String message, String title,
			DialogInterface.OnClickListener onClickListener, boolean isCancellable) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
		// setCancelable decides whether the back key dismisses the dialog. The title is applied
		// only when it is non-null and non-empty.
		alertBox.setCancelable(isCancellable);
		alertBox.setMessage(message);
		if (title != null && !title.isEmpty())
			alertBox.setTitle(title);
		alertBox.setPositiveButton("OK", onClickListener);
		AlertDialog alert = alertBox.create();
		alert.show();
	}

	public static void showAlertWithOkButton(Context context, String message, String title,
			DialogInterface.OnClickListener onClickListener, int mask) {
		// Unlike the overload above, this dialog keeps the builder's default cancel behaviour, and
		// the title is set even when it is null or empty.
		AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
		alertBox.setMessage(message);
		alertBox.setTitle(title);
		alertBox.setPositiveButton("OK", onClickListener);
		AlertDialog alert = alertBox.create();
		alert.show();
		// The message view is looked up after show(), once the dialog has built its content.
		// Linkify then turns text matching mask, such as Linkify.WEB_URLS, into clickable links.
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		Linkify.addLinks(textView, mask);
	}

	// alert dialog with Yes No button
	public static Dialog showAlertWithTwoButton(Context context, String message, String title,
			String positiveButtonName, DialogInterface.OnClickListener positiveButtonListener,
			String negativeButtonName, DialogInterface.OnClickListener negativeButtonListener,
			boolean isCancellable) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
		alertBox.setMessage(message);
		alertBox.setCancelable(isCancellable);
		if (title != null && title.length() > 0) {
			alertBox.setTitle(title);
		}

		alertBox.setNegativeButton(negativeButtonName, negativeButtonListener);
		alertBox.setPositiveButton(positiveButtonName, positiveButtonListener);
		AlertDialog alert = alertBox.create();
		// Touching outside follows the same flag as the back key, so a non-cancellable dialog
		// closes only through its buttons.
		alert.setCanceledOnTouchOutside(isCancellable);
		// Requests the soft keyboard whenever this dialog's window gains focus.
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alert.show();
		if (title != null && title.length() > 0) {
			int alertTitle = alert.getContext().getResources()
					.getIdentifier("android:id/alertTitle", null, null);
			TextView tvTitle = (TextView) alert.findViewById(alertTitle);
		}
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		// getButton returns the buttons only after show(), which is why their colours are set here
		// rather than on the builder. Both buttons are drawn in black.
		Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setTextColor(CompatUtils.getCompatColor(context,android.R.color.black));
		Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		negativeButton.setTextColor(CompatUtils.getCompatColor(context,android.R.color.black));
		// Returned so the caller can dismiss the dialog later.
		return alert;

	}

	// hide Keyboard in a Activity
	public static void hideKeyboardInActivity(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = activity.getCurrentFocus();
		// With no focused view there is no window token to hide against, so nothing happens.
		if (focusedView != null) {
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// hide Keyboard in a view
	public static void hideKeyboardInView(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves the keyboard open if it was explicitly forced open.
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void hideKeyboardInActivity(Context mActivity, ViewGroup _root) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Walks the view tree depth-first. Nested groups that have children are visited by
		// recursion, and each EditText child gets a hide request using its own window token and
		// flags 0.
		for (int i = 0; i < _root.getChildCount(); i++) {
			if (_root.getChildAt(i) instanceof ViewGroup) {
				if (((ViewGroup) _root.getChildAt(i)).getChildCount() > 0)
					hideKeyboardInActivity(mActivity, (ViewGroup) _root.getChildAt(i));
			}
			View v = _root.getChildAt(i);
			if (v instanceof EditText) {
				imm.hideSoftInputFromWindow(((EditText) v).getWindowToken(), 0);
			}
		}
	}

	public static void setEditTextDisable(EditText editText) {

		// Removing the key listener stops typed input, and making the view non-focusable keeps the
		// keyboard from opening for it. Text can still be set from code.
		editText.setKeyListener(null);
		editText.setCursorVisible(false);
		editText.setPressed(false);
		editText.setFocusable(false);
	}

	public static void showTime(TextView timeText, String prefixString, int hour, int minute) {
		String AM_PM;
		// Converts a 0-23 hour to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, 13 to 23 drop by
		// 12 with PM, and 1 to 11 stay AM. For example, prefix "At ", hour 14 and minute 5 display
		// "At 02 : 05 PM".
		if (hour == 0) {
			hour = hour + 12;
			AM_PM = "AM";
		} else if (hour == 12) {
			AM_PM = "PM";
		} else if (hour > 12) {
			hour = hour - 12;
			AM_PM = "PM";
		} else {
			AM_PM = "AM";
		}
		timeText.setText(new StringBuilder().append(prefixString).append(pad(hour)).append(" : ")
				.append(pad(minute)).append(" ").append(AM_PM));
	}

	public static String pad(int c) {
		// Values below 10 get a leading zero, so 7 gives "07" while 12 gives "12".
		if (c < 10)
			return "0" + c;
		else
			return "" + c;
	}
	public static void showTimeWithZeroPadding(TextView _text, int h, int m) {
		// %02d pads each part to two digits, so hour 9 and minute 5 display 09:05.
		_text.setText(String.format("%02d:%02d", h, m));
	}
	public static String toZeroPadding(int h, int m) {
		return (String.format("%02d:%02d", h, m));
	}

	public static String capitalizeFirstLetter(final String line) {
		if (line != null && line.length() > 0) {
			// Upper-cases only the first character and leaves the rest as is, so "hello world"
			// becomes "Hello world". Null or empty input returns an empty string.
			return line.substring(0, 1).toUpperCase() + line.substring(1);
		} else
			return "";
	}
	public static void showSweetAlertDialog(Context mContext, String errorTitle, String msg) {
		new SweetAlertDialog(mContext)
				.setTitleText(errorTitle)
				.setContentText(msg)
				.show();
	}
	public static void showSweetDeleteDialog(Context mContext, String errorTitle, String yesButtonTxt,
                                             String noButtonTxt, SweetAlertDialog.OnSweetClickListener clickListener) {
		// The app name is the title, and errorTitle is shown as the body text. No cancel listener
		// is set here, unlike the overload below.
		new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
				.setTitleText(mContext.getString(R.string.app_name))
				.setContentText(errorTitle)
				.setCancelText(noButtonTxt)
				.setConfirmText(yesButtonTxt)
				.setConfirmClickListener(clickListener)
				.show();
	}
	public static void showSweetDeleteDialog(Context mContext, String errorTitle, String yesButtonTxt,
											 String noButtonTxt, SweetAlertDialog.OnSweetClickListener clickListener,
											 SweetAlertDialog.OnSweetClickListener cancelListener) {
		new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
				.setTitleText(mContext.getString(R.string.app_name))
				.setContentText(errorTitle)
				.setCancelText(noButtonTxt)
				.setConfirmText(yesButtonTxt)
				.setConfirmClickListener(clickListener)
				.setCancelClickListener(cancelListener)
				.show();
	}
	public static void showSweetContentDialog(Context mContext, String errorTitle, String yesButtonTxt,
                                              String noButtonTxt, SweetAlertDialog.OnSweetClickListener clickListener) {
		// Builds the same dialog as the first showSweetDeleteDialog; only the order of the builder
		// calls differs.
		new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
				.setContentText(errorTitle)
				.setTitleText(mContext.getString(R.string.app_name))
				.setCancelText(noButtonTxt)
				.setConfirmText(yesButtonTxt)
				.setConfirmClickListener(clickListener)
				.show();
	}
	public static void showErroAlertDialog(Context mContext, String errorTitle, String msg) {
		new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
				.setTitleText(errorTitle)
				.setContentText(msg)
				.show();
	}

	public static void showSuccessAlertDialog(Context mContext, String errorTitle, String msg) {
		new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText(errorTitle)
				.setContentText(msg)
				.show();
	}
	public static void showSuccessAlertDialogWithOkButtonClick(Context mContext, String errorTitle, String msg, SweetAlertDialog.OnSweetClickListener sweetClickListener) {
		new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText(errorTitle)
				.setContentText(msg)
				.setConfirmClickListener(sweetClickListener)
				.show();
	}
	/**
	 * show error message
	 * @param mContext
	 * @param msg
	 */
	public static void showErroAlertDialog(Context mContext, String msg) {
		// Titles the error with the app name, for callers that have only a message.
		new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
				.setTitleText(mContext.getString(R.string.app_name))
				.setContentText(msg)
				.show();
	}

	public static void setSharedPreferencesString(Context c, String id, String value) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit() writes to disk synchronously on the calling thread, and its boolean success
		// result is discarded.
		pref.edit().putString(id, value).commit();
	}
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only mobile and Wi-Fi networks are checked, and one of them must be in CONNECTED state.
		// Any other transport, or a network that is still connecting, counts as unavailable.
		return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
				|| (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
	}

	public static void setSharedPreferencesInteger(Context c, String id, Integer value) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The Integer is unboxed for putInt, so passing null throws NullPointerException. The same
		// holds for the Float, Boolean and Long setters below.
		pref.edit().putInt(id, value).commit();
	}

	public static void setSharedPreferencesFloat(Context c, String id, Float value) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		pref.edit().putFloat(id, value).commit();
	}

	public static void setSharedPreferencesBoolean(Context c, String id, Boolean value) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		pref.edit().putBoolean(id, value).commit();
	}

	public static void setSharedPreferencesLong(Context c, String id, Long value) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		pref.edit().putLong(id, value).commit();
	}

	public static String getSharedPreferencesString(Context c, String id) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as an empty string, so callers cannot tell an absent value from an
		// empty one.
		return pref.getString(id, "");
	}
	public static String  getSharedPreferencesString(Context c, String id, String defaultValue) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getString(id, defaultValue);
	}

	public static int getSharedPreferencesInt(Context c, String id) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as 0.
		return pref.getInt(id, 0);
	}

	public static boolean getSharedPreferencesBoolean(Context c, String id) {
		try {
			SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return pref.getBoolean(id, false);
		} catch (Exception e) {
			// Any exception, such as the key holding a non-boolean value, is logged and reported
			// as false, the same answer as for a missing key.
			e.printStackTrace();
			return false;
		}
	}


	public static Long getSharedPreferencesLong(Context c, String id,long timeInMinutes) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The third argument is only the default returned when the key is absent.
		return pref.getLong(id, timeInMinutes);
	}

	public static Float getSharedPreferencesFloat(Context c, String id) {
		SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as 0f, and the result is boxed to Float.
		return pref.getFloat(id, 0f);
	}
	public static boolean isAppInstalledOrNot(Context context, String uri) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			// uri is used as a package name. getPackageInfo throws NameNotFoundException when no
			// package of that name is visible, which becomes false.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	public static void setImeDoneAction(final Activity activity, final EditText editText){
		// Turning off horizontal scrolling and allowing unlimited lines lets the text wrap over
		// several lines.
		editText.setHorizontallyScrolling(false);
		editText.setVerticalScrollBarEnabled(true);
		editText.setMaxLines(Integer.MAX_VALUE);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the Done action hides the keyboard. Returning false leaves the event to the
				// default handling as well.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					UIUtils.hideKeyboardInView(activity,editText);
				}
				return false;
			}
		});
	}
	public static void editTextInnerScrollViewEnabled(View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Requires the view to have a grandparent. That ancestor is told not to intercept
				// touches while the finger is down, so the inner view can scroll; ACTION_UP
				// releases it. The mask strips pointer-index bits from the action.
				v.getParent().getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				// Returning false lets the view itself still handle the touch.
				return false;
			}
		});
	}
	public static Spanned fromHtml(String htmltext){
		// From API 24 the flagged overload is used; FROM_HTML_MODE_LEGACY keeps the parsing of the
		// older single-argument call used below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(htmltext, Html.FROM_HTML_MODE_LEGACY);
		}
		else
		{
			return Html.fromHtml(htmltext);
		}
	}
	public static String getRandomNumbers() {
		Random r = new Random();
		char[] chars = new char[4];
		int temp;
		for (int i = 0; i < chars.length; i++)
			do {
				// nextInt(92) returns 0 to 91, so temp spans 32 to 123. Draws repeat until
				// isLetterOrDigit accepts one, leaving only the digits 0-9 and the letters A-Z and
				// a-z.
				temp = 32 + r.nextInt(92);
				if(Character.isLetterOrDigit(temp)){
					chars[i] = (char) (temp);
					break;
				}
			} while (true);

		// The result always has exactly four characters.
		return new String(chars);
	}
	public static void showErrorMessage(Context context , String message){
		// Shows a long, error-styled snackbar from the csnackbar library with the given message.
		Snackbar.with(context,null) // context
				.type(Type.ERROR)
				.message(message)
				.duration(Duration.LONG)
				.show();

	}
    public static String getRandomString() {
        StringBuilder builder = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        Random random = new Random();
        while (builder.length() < 8) {
            // nextFloat is in [0, 1), so multiplying by 36 and truncating gives an index from 0 to
            // 35: one of 26 upper-case letters or 10 digits. The loop stops at 8 characters.
            builder.append(chars.charAt((int) (random.nextFloat() * chars.length())));
        }

        return builder.toString();
    }
    public static void setLocale(Context context,String lang) {
		// The choice is saved under the keys isLanguageSelected and language before the
		// configuration changes, so the getters above can read it back later.
		setSharedPreferencesBoolean(context, "isLanguageSelected", true);
		UIUtils.setSharedPreferencesString(context, "language", lang);
        Locale myLocale = new Locale(lang);
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Only this context's Resources are changed. updateConfiguration applies the new locale in
        // place, together with the current display metrics.
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }
}
