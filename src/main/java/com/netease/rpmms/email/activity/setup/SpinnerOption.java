package com.netease.rpmms.email.activity.setup;

/**
 * One entry of a Spinner: the value the code reads back and the text the adapter shows (an
 * ArrayAdapter shows toString()).
 */
public class SpinnerOption {
    public Object value;

    public String label;

    public SpinnerOption(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
