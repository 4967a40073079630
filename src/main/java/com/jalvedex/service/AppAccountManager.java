package com.jalvedex.service;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.jalvedex.core.AppRuntime;

/**
 * Lists the device's accounts through Android's AccountManager.
 */
public final class AppAccountManager {
    private static AppAccountManager wrapper;

    private AppAccountManager() {
    }

    public static synchronized AppAccountManager getWrapper() {
        if (wrapper == null) {
            wrapper = new AppAccountManager();
        }
        return wrapper;
    }

    /**
     * Every account on the device, in AccountManager's order.
     */
    public AppAccount[] listAccounts() {
        Account[] accounts = AccountManager.get(AppRuntime.getApplicationContext()).getAccounts();
        AppAccount[] result = new AppAccount[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            result[i] = new AppAccount(accounts[i]);
        }
        return result;
    }
}
