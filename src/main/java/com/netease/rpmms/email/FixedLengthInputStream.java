/*
 * Limits how much of an underlying stream can be read to a fixed byte budget, counting every byte
 * it hands out in mCount and refusing further reads once mLength is reached.
 */
package com.netease.rpmms.email;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream wrapper that never reads more than a specified
 * number of bytes from the underlying stream.
 */
public class FixedLengthInputStream extends InputStream {
    private InputStream mIn;

    private int mLength;

    /**
     * available() reports the budget left, not what the underlying stream holds.
     */
    private int mCount;

    public FixedLengthInputStream(InputStream in, int length) {
        mIn = in;
        mLength = length;
    }

    @Override
    public int available() throws IOException {
        return mLength - mCount;
    }

    @Override
    public int read() throws IOException {
        int d = -1;
        if (mCount < mLength) {
            // The count rises before the underlying read, so a read that returns -1 still uses one
            // byte of the budget.
            ++(mCount);
            d = mIn.read();
        }
        return d;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int offset, int length) throws IOException {
        int d = -1;
        if (mCount < mLength) {
            // The request is capped at the remaining budget: asking for 10 with 4 left reads at
            // most 4.
            d = mIn.read(b, offset, Math.min(mLength - mCount, length));
            if (d == -1) {
                d = -1;
            } else {
                (mCount) += d;
            }
        }
        return d;
    }

    @Override
    public String toString() {
        return String.format("FixedLengthInputStream(in=%s, length=%d)", mIn
                .toString(), mLength);
    }
}
