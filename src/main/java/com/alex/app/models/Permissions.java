/*
 * Runtime permission checks on API 23 and later. Each method returns true when the permission is
 * held. Otherwise it starts an asynchronous system request and returns false at once, so the
 * user's answer reaches only the activity's onRequestPermissionsResult, and callers must check
 * again after that. Below API 23 every method returns true without checking.
 */
package com.alex.app.models;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class Permissions {

    /**
     * Returns true without asking on API < 23, where permissions are granted at install. A missing
     * camera permission asks for all three; the storage ones alone decide nothing, as Android 13
     * and later never grant them to this app's target.
     */
    public static boolean isMediaPermissionGranted(Activity mActivity) {
        // checkSelfPermission on Activity exists only from API 23, which is why this version guard
        // wraps it.
        if (Build.VERSION.SDK_INT >= 23) {
            if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                }, 2);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Both location permissions are requested together when either is missing, and the result
     * comes back under request code 1.
     */
    public static boolean isLocationPermissionGranted(Activity mActivity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 1);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Request code 1 is shared with the location, SMS and contacts requests, so a result callback
     * cannot tell these four apart by code alone.
     */
    public static boolean isCallPhonePermissionGranted(Activity mActivity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (mActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CALL_PHONE
                }, 1);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same flow as the call check, with the same request code 1.
     */
    public static boolean isSMSPermissionGranted(Activity mActivity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (mActivity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.SEND_SMS
                }, 1);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same flow again, with request code 1.
     */
    public static boolean isReadPhoneContactsPermissionGranted(Activity mActivity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (mActivity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS
                }, 1);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
}
