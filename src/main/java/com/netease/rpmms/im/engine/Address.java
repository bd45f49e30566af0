/*
 * Base for addresses whose identity is the full name alone: equals and hashCode both use
 * getFullName, so addresses of different subclasses with the same full name are equal.
 */
package com.netease.rpmms.im.engine;

import android.os.Parcel;

public abstract class Address {
    public abstract String getFullName();

    public abstract String getScreenName();

    @Override
    public boolean equals(Object o) {
        if(o instanceof Address) {
            return getFullName().equals(((Address) o).getFullName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getFullName().hashCode();
    }

    abstract public void readFromParcel(Parcel p);

    abstract public void writeToParcel(Parcel p);

}
