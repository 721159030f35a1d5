/*
 * Holds the user's subscription flag; AccountManager saves it as JSON in shared preferences.
 */
package com.solrerex.books.models;

public class Account
{
    private boolean subscription;

    public boolean isSubscribed()
    {
        return subscription;
    }

    public void setSubscription(boolean subscription)
    {
        this.subscription = subscription;
    }


}
