/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook), written from the app's callers:
 * the screen that started a login passes its activity results here, and the manager hands the
 * login's result to the callback registered for it.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
