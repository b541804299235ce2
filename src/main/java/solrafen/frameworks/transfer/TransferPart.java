/*
 * Plain value for one uploaded part, identified by index, size and name, with its byte offset set
 * afterwards through setOffset. UploadTransfer keys parts by this offset, so it must be set before
 * the part is added there.
 */
package solrafen.frameworks.transfer;

/**
 * One part of a multipart upload: its index, its byte offset in the target and its size.
 */
public class TransferPart
{
    private int mIndex;
    private long mSize;
    private String mName;
    /**
     * Not taken by the constructor: it is 0 until setOffset.
     */
    private long mOffset;

    public TransferPart(int pIndex, long pSize, String pName)
    {
        mIndex = pIndex;
        mSize = pSize;
        mName = pName;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public long getSize()
    {
        return mSize;
    }

    public String getName()
    {
        return mName;
    }

    public long getOffset()
    {
        return mOffset;
    }

    /**
     * Changing the offset of a part already added to an UploadTransfer does not move its map key.
     */
    public void setOffset(long pOffset)
    {
        mOffset = pOffset;
    }

    // The setters below are for Jackson, which builds parts through the no-arg constructor of a
    // subclass.

    protected void setIndex(int pIndex)
    {
        mIndex = pIndex;
    }

    protected void setSize(long pSize)
    {
        mSize = pSize;
    }

    protected void setName(String pName)
    {
        mName = pName;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[index=" + mIndex + ", offset=" + mOffset + ", size=" + mSize
                + ", name=" + mName + "]";
    }
}
