package com.js.jscom.account;

import android.app.Activity;
import android.widget.Toast;

import com.js.jscom.R;
import com.js.jscom.frontia.FrontiaFile;

/**
 * STAND-IN for the sign-in service, which is not rebuilt: no user is ever signed in, so the
 * cloud features stop at checkLogin and the signed requests carry empty user headers.
 */
public class AccountManager {

    /**
     * No user is signed in, so there is no id.
     */
    public static String getLogedUserId() {
        return "";
    }

    public static String getLogedUserMediaId() {
        return "";
    }

    public static String getS() {
        return "";
    }

    /**
     * Tells the user to sign in first; nobody can, so this is always false.
     */
    public static boolean checkLogin(Activity activity) {
        // The toast shows on every call, even though the result is always false.
        Toast.makeText(activity, R.string.Commons_LoginFirst, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Reached only after checkLogin returned true: never.
     */
    public static void setPrivateRWACL(FrontiaFile file) {
    }

    /**
     * The signed-in user's status notification does not exist, so there is nothing to refresh.
     */
    public static void refreshNotifiBarService() {
    }
}
