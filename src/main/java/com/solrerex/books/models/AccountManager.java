/*
 * Keeps one Account for the app and persists it as JSON in the default shared preferences. The
 * account is read lazily on the first getAccount call. setSubscription changes the flag and writes
 * the whole account back.
 */
package com.solrerex.books.models;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.solrerex.books.utils.BooksApp;

public class AccountManager
{
    private static final String ACCOUNT_DATA = "AccountData";
    private static AccountManager instance = new AccountManager();
    private              Account  account;

    private AccountManager()
    {

    }

    public static AccountManager getInstance()
    {
        if (instance == null)
        {
            instance = new AccountManager();
            getPreferences();
        }
        return instance;
    }

    private static SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(BooksApp.getInstance());
    }

    public Account getAccount()
    {
        if (account == null)
        {
            getData();
        }
        return account;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    public void setSubscription(boolean isSubscribed)
    {
        getAccount().setSubscription(isSubscribed);
        saveData();
    }

    private void saveData()
    {
        Gson   gson = new Gson();
        String json = gson.toJson(getAccount());
        // apply writes to disk in the background; the in-memory account is already updated by
        // then.
        getPreferences().edit().putString(ACCOUNT_DATA, json).apply();

    }

    private void getData()
    {
        // When nothing has been saved, "{}" parses to an Account whose subscription is false.
        String data = getPreferences().getString(ACCOUNT_DATA, "{}");
        Gson   gson = new Gson();
        setAccount(gson.fromJson(data, Account.class));
    }
}
