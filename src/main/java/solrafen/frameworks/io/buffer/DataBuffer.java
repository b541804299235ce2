/*
 * Keeps a growing byte array plus a count of the bytes in use. The output stream appends under the
 * buffer's lock, while reads copy the used bytes out, so a reader never sees later writes and
 * callers never share the internal array.
 */
package solrafen.frameworks.io.buffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Bytes held in memory: written through {@link #openOutputStream()} (appends), read back through
 * {@link #openInputStream()} or {@link #toByteArray()}.
 */
public class DataBuffer
{
    private byte[] mData;
    private int mLength;

    public DataBuffer()
    {
        mData = new byte[0];
    }

    /**
     * A buffer holding a copy of pData.
     */
    public DataBuffer(byte[] pData)
    {
        // Cloning keeps later changes to the caller's array out of the buffer.
        mData = pData.clone();
        mLength = pData.length;
    }

    public synchronized void clear()
    {
        // Only the count is reset; the array keeps its capacity for the next writes.
        mLength = 0;
    }

    public synchronized long getLength()
    {
        return mLength;
    }

    public synchronized byte[] toByteArray()
    {
        return Arrays.copyOf(mData, mLength);
    }

    /**
     * Reads the bytes held when it is opened.
     */
    public InputStream openInputStream()
    {
        return new ByteArrayInputStream(toByteArray());
    }

    public OutputStream openOutputStream()
    {
        return new OutputStream()
        {
            @Override
            public void write(int pByte)
            {
                append(new byte[] { (byte) pByte }, 0, 1);
            }

            @Override
            public void write(byte[] pBytes, int pOffset, int pLength)
            {
                append(pBytes, pOffset, pLength);
            }
        };
    }

    private synchronized void append(byte[] pBytes, int pOffset, int pLength)
    {
        // Example: at capacity 0, appending 10 bytes grows the array to 10; appending 1 more then
        // grows it to max(11, 20) = 20.
        if (mLength + pLength > mData.length) {
            // Doubles the capacity, so n appends copy O(n) bytes in all.
            mData = Arrays.copyOf(mData, Math.max(mLength + pLength, 2 * mData.length));
        }
        System.arraycopy(pBytes, pOffset, mData, mLength, pLength);
        mLength += pLength;
    }
}
