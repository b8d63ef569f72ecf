// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served here): the
// result of an asynchronous call, with the members the app uses.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
