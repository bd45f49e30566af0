package com.netease.rpmms.email.mail.transport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class counts the number of bytes written to an output stream.
 */
public class CountingOutputStream extends OutputStream
{
    private long mCount;

    public long getCount()
    {
        return mCount;
    }

    @Override
    public void write(int oneByte) throws IOException
    {
        mCount++;
    }
}
