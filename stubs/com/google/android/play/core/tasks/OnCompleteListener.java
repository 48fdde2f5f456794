/* Stand-in for the store app's task listener, part of the in-app review stand-in. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
