// A plain stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks), written from the app's calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
