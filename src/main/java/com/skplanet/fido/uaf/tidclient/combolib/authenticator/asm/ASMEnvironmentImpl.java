/*
 * Backs ASMEnvironment with Android services. Registration records go through KeyInfoDbHelper,
 * fetched from the context on every call. The token comes from private SharedPreferences, and the
 * email and screen size come from AccountManager and the default display.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.db.KeyInfoDbHelper;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.common.util.time.TimeUtil;

import java.util.List;

public class ASMEnvironmentImpl implements ASMEnvironment {
    /**
     * Kept for the object's lifetime; every method reaches services or the database through it.
     */
    private Context context;

    public ASMEnvironmentImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getAccountEmail() {
        String possibleEmail = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType("com.google");
            for (Account account : accounts) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    possibleEmail = account.name;
                    break;
                }
            }
        }
        return possibleEmail;
    }

    @Override
    public List<AsmAccount> getRegistrations(int index) {
        return KeyInfoDbHelper.getInstance(context).getKeysByAuthenticatorIndex(index);
    }

    @Override
    public String getAsmToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.skplanet.fido.uaf.combo.asm", Context.MODE_PRIVATE);
        // Null when no token has been stored under this key.
        return prefs.getString("ASMToken", null);
    }

    @Override
    public void addRegistration(int loc_AuthenticatorIndex, String loc_AppID, String loc_KeyID, String loc_CallerID, String challengeHash, String userName) {
        // The record is stamped with TimeUtil.getTimestamp() at insert time, alongside the
        // challenge hash and user name.
        KeyInfoDbHelper.getInstance(context).insertKey(new AsmAccount(loc_AuthenticatorIndex, loc_AppID, loc_KeyID, loc_CallerID, challengeHash, TimeUtil.getTimestamp(), userName));
    }

    @Override
    public String getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Width, a comma, then height; a 1080 by 1920 display gives "1080,1920".
        return width + "," + height;
    }

    @Override
    public boolean removeRegistration(int loc_AuthenticatorIndex, String loc_AppID, String loc_KeyID, String loc_CallerID) {
        return KeyInfoDbHelper.getInstance(context)
                .deleteKey(loc_AuthenticatorIndex, loc_AppID, loc_KeyID, loc_CallerID);
    }

    @Override
    public List<AsmAccount> getAllRegistrations() {
        return KeyInfoDbHelper.getInstance(context).getAllKeys();
    }

    /**
     * Removes the registrations stored for this index and user name through the helper and returns
     * its boolean result.
     */
    public boolean setUserName(int loc_AuthenticatorIndex, String userName) {
        return KeyInfoDbHelper.getInstance(context).deleteByUserName(loc_AuthenticatorIndex, userName);
    }

    public boolean deleteRegistrations(int loc_AuthenticatorIndex) {
        return KeyInfoDbHelper.getInstance(context).deleteByAuthenticatorIndex(loc_AuthenticatorIndex);
    }
}
