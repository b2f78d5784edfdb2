/*
 * Encrypts a string with AesCbcWithIntegrity. The key is derived from a password held in settings
 * and a salt from string resources, and the result is the library's text form of the ciphertext,
 * IV and MAC.
 */
package com.evririo.lockscreen.userConsent;

import android.util.Log;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class ConsentCipher {
    public static final String TAG = ConsentCipher.class.getSimpleName();

    /**
     * The key is derived anew on every call. The method returns null if either caught exception
     * occurs.
     */
    public static String encrypt(String data){
        String newData = null;
        try {
            String pass = Application.getInstance().getSettings().installedAppsSettings.encryptionPassword.get();
            String salt = Application.getInstance().getString(R.string.installed_apps_encrypt_salt);
            // An empty password skips encryption and returns the input unchanged.
            if (pass.equals("")){
                return data;
            }
            AesCbcWithIntegrity.CipherTextIvMac civ = AesCbcWithIntegrity.
                    encrypt(data, AesCbcWithIntegrity.
                            generateKeyFromPassword(pass, salt));

            newData = civ.toString();
            Log.i(TAG, "Encrypted: " + newData);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "GeneralSecurityException", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException", e);
        }

        return newData;
    }
}
