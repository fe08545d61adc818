// Stand-in for the Play Services Api token, because the on-device service is missing here.
package com.google.android.gms.common.api;

/** A plain token naming an API; O is the type of options it may be added with. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
