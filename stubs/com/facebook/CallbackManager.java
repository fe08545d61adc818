// Stand-in for the Facebook SDK's CallbackManager: no sign-in results arrive here.
package com.facebook;

/** Routes sign-in activity results; an opaque handle here. */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
