/*
 * Stores and reads the signed-in user's profile, push-token state, chosen area and city, cart
 * count and banner URLs as key-value pairs in one private preferences file named by
 * AppConstantsUtils.PREF_FILE_NAME. Each setter writes one key with apply(), which updates the
 * in-memory values at once and writes to disk in the background, so a getter called right
 * afterwards sees the new value. A missing key reads as a fixed default: an empty string, 0, false
 * or an empty set. hasActiveAccount treats a non-empty stored name as signed in.
 * clearActiveUserDetails drops the account keys, while resetSettings works on a different store,
 * the default preferences.
 */
package com.priribex.mytelanganastore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class AccountUtils {
    private static final String TAG = "AccountUtils";

    /**
     * These strings are the keys saved on the device. Changing one makes data already stored under
     * the old key unreadable.
     */
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_NAME = "name";
    private static final String PREF_SUBSCRIPTION_DATE = "subdate";
    private static final String PREF_SUBSCRIPTION_ID = "is_subid";
    private static final String PREF_EMAIL = "email";
    private static final String PREF_PHONE = "phone";
    private static final String PREF_PHOTO_URL = "photo_url";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_IS_TOKEN_UPLOAD = "is_token_upload";
    private static final String PREF_AREA_ID = "area_id";
    private static final String PREF_AREA_NAME = "area_name";
    private static final String PREF_CITY_ID = "city_id";
    private static final String PREF_CITY_NAME = "city_name";
    private static final String PREF_CART_COUNT = "count";
    private static final String PREF_CITY_BANNER = "city_banner";

    private static SharedPreferences getSharedPreferences(Context context) {
        // All account values live in this named file, never in the default preferences that
        // resetSettings clears.
        return context.getSharedPreferences(AppConstantsUtils.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean hasActiveAccount(Context context) {
        // Storing an empty name, or removing the name key with clearActiveUserDetails, makes this
        // return false. A null name passed to putString removes the key, with the same result.
        return !TextUtils.isEmpty(getName(context));
    }


    public static void setUserID(Context context, int userID) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putInt(PREF_USER_ID, userID).apply();
    }

    public static int getUserID(Context context) {
        // Returns 0 when no ID has been stored, with no error, so a caller cannot tell a missing
        // user from ID 0.
        return getSharedPreferences(context).getInt(PREF_USER_ID, 0);
    }

    public static void setName(Context context, String name) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_NAME, name).apply();
    }

    public static String getName(Context context) {
        return getSharedPreferences(context).getString(PREF_NAME, "");
    }

    public static void setSubscriptionID(Context context, String sub) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_SUBSCRIPTION_ID, sub).apply();
    }
    public static String getSubscriptionDate(Context context) {
        return getSharedPreferences(context).getString(PREF_SUBSCRIPTION_DATE, "");
    }

    public static void setSubscriptionDate(Context context, String subdate) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_SUBSCRIPTION_DATE, subdate).apply();
    }
    public static String getSubscriptionID(Context context) {
        return getSharedPreferences(context).getString(PREF_SUBSCRIPTION_ID, "");
    }

    public static void setEmail(Context context, String email) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_EMAIL, email).apply();
    }

    public static String getEmail(Context context) {
        return getSharedPreferences(context).getString(PREF_EMAIL, "");
    }

    public static void setPhone(Context context, String phone) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_PHONE, phone).apply();
    }

    public static String getPhone(Context context) {
        return getSharedPreferences(context).getString(PREF_PHONE, "");
    }

    public static void setPhotoUrl(Context context, String url) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_PHOTO_URL, url).apply();
    }

    public static String getPhotoUrl(Context context) {
        return getSharedPreferences(context).getString(PREF_PHOTO_URL, "");
    }

    public static void setToken(Context context, String token) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_TOKEN, token).apply();
        // Any new token is marked as not uploaded, so hasUploadToken stays false until
        // setTokenStatus(context, true) is called.
        setTokenStatus(context, false);
    }

    public static String getToken(Context context) {
        return getSharedPreferences(context).getString(PREF_TOKEN, "");
    }

    public static void setTokenStatus(Context context, boolean status) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_TOKEN_UPLOAD, status).apply();
    }

    public static boolean hasUploadToken(Context context) {
        // Also false after clearActiveUserDetails, because that removes this flag but keeps the
        // token itself.
        return getSharedPreferences(context).getBoolean(PREF_IS_TOKEN_UPLOAD, false);
    }

    /// active area


    public static void setAreaID(Context context, int areaID) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        // Reads back as 0 from getAreaID until a value is set, and again after
        // clearActiveUserDetails.
        sharedPreferenceEditor.putInt(PREF_AREA_ID, areaID).apply();
    }

    public static int getAreaID(Context context) {
        return getSharedPreferences(context).getInt(PREF_AREA_ID, 0);
    }

    public static void setAreaName(Context context, String areaName) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_AREA_NAME, areaName).apply();
    }

    public static String getAreaName(Context context) {
        return getSharedPreferences(context).getString(PREF_AREA_NAME, "");
    }


    /// city

    public static void setCityID(Context context, int cityID) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putInt(PREF_CITY_ID, cityID).apply();
    }

    public static int getCityID(Context context) {
        return getSharedPreferences(context).getInt(PREF_CITY_ID, 0);
    }

    public static void setCityName(Context context, String name) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putString(PREF_CITY_NAME, name).apply();
    }

    public static String getCityName(Context context) {
        return getSharedPreferences(context).getString(PREF_CITY_NAME, "");
    }

    /// cart value
    public static void setCartCount(Context context, int cartCount) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        sharedPreferenceEditor.putInt(PREF_CART_COUNT, cartCount).apply();
    }

    public static int getCartCount(Context context) {
        return getSharedPreferences(context).getInt(PREF_CART_COUNT, 0);
    }

    /// city banner
    public static void setBannerImages(Context context, Set<String> urlList) {
        SharedPreferences.Editor sharedPreferenceEditor = getSharedPreferences(context).edit();
        // The set is stored as a whole, replacing any earlier set under this key rather than
        // merging with it.
        sharedPreferenceEditor.putStringSet(PREF_CITY_BANNER, urlList).apply();
    }

    public static Set<String> getBannerImages(Context context) {
        // The set returned by getStringSet must not be changed in place. Copy it before adding or
        // removing URLs.
        return getSharedPreferences(context).getStringSet(PREF_CITY_BANNER, new HashSet<String>());
    }


    public static void clearActiveUserDetails(Context context) {
        Log.d(TAG, "Clearing active account");

        // Removes the twelve keys listed here. The token, subscription ID and subscription date
        // stay in the file. With the upload flag gone, hasUploadToken reads false until it is set
        // again.
        getSharedPreferences(context).edit()
                .remove(PREF_USER_ID)
                .remove(PREF_NAME)
                .remove(PREF_PHONE)
                .remove(PREF_EMAIL)
                .remove(PREF_PHOTO_URL)
                .remove(PREF_IS_TOKEN_UPLOAD)
                .remove(PREF_AREA_ID)
                .remove(PREF_AREA_NAME)
                .remove(PREF_CITY_ID)
                .remove(PREF_CITY_NAME)
                .remove(PREF_CART_COUNT)
                .remove(PREF_CITY_BANNER)
                .apply();
    }

    public static void resetSettings(Context context) {
        Log.d(TAG, "Reset Settings");

        // Clears only the default preferences. The named file holding the account values is left
        // as it is.
        getDefaultSharedPreferences(context).edit()
                .clear()
                .apply();
    }


}
