/*
 * Collects the device's account names that look like email addresses, keeping the first occurrence
 * of each in account order, and picks out a Google account among them. loadAccounts queries
 * AccountManager once per call and returns a new AccountInfo, while the static list of Google
 * names keeps growing across calls.
 */
package com.evririo.lockscreen.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AccountEmailHelper {
    private static final String TAG = AccountEmailHelper.class.getSimpleName();

    public static final Pattern EMAIL_PATTERN = Pattern.compile("[\\p{sc=Latin}\\p{sc=Arabic}\\p{sc=Hebrew}" +
            "\\p{sc=Cyrillic}0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[\\p{sc=Latin}\\p{sc=Arabic}\\p{sc=Hebrew}" +
            "\\p{sc=Cyrillic}0-9][\\p{sc=Latin}\\p{sc=Arabic}\\p{sc=Hebrew}" +
            "\\p{sc=Cyrillic}0-9\\-]{0,64}(\\.[\\p{sc=Latin}\\p{sc=Arabic}\\p{sc=Hebrew}" +
            "\\p{sc=Cyrillic}0-9][\\p{sc=Latin}\\p{sc=Arabic}\\p{sc=Hebrew}" +
            "\\p{sc=Cyrillic}0-9\\-]{0,25})+");

    private static ArrayList<String> googleAccountNames = new ArrayList<String>();

    public static AccountInfo loadAccounts(Context context) {
        Set<String> uniqueEmails = new LinkedHashSet<String>();
        final AccountInfo info = new AccountInfo();

        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccounts();

        // Build a list of distinct email accounts
        for (Account account : accounts) {
            if (EMAIL_PATTERN.matcher(account.name).matches()) {
                // When several Google accounts match, the last one seen becomes the account name,
                // and every matching Google name is appended to the static list again.
                if (account.type.equalsIgnoreCase("com.google")) {
                    info.setAccountName(account.name);
                    googleAccountNames.add(account.name);
                }

                uniqueEmails.add(account.name);
            }
        }

        info.setEmails(new ArrayList<String>(uniqueEmails));

        return info;
    }

    public static class AccountInfo {
        private String accountName;
        private List<String> emails;

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public void setEmails(List<String> emails) {
            this.emails = emails;
        }
    }
}
