/*
 * Tracks the parts of one upload in a TreeMap keyed by byte offset and reports how far the
 * uploaded bytes run without a gap from the start. UploadStarter builds one when starting,
 * resuming or joining; part jobs call addPart concurrently; and UploadFinisher reads the parts to
 * consolidate or builds a throwaway one over all sections' parts to test coverage. Every method
 * touching the map is synchronized on the instance.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.io.StatTimes;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A multipart upload in progress: its partial file, the parts uploaded so far and, for a sectioned
 * upload, the section. Parts are kept by offset, so a part sent again replaces the earlier one and
 * parts of several sections may share an index. Thread-safe: parts are added by the part jobs.
 */
public class UploadTransfer
{
    private final PartialFile mPartialFile;
    private final Map<String, Object> mMetaData;
    private final StatTimes mTimeStamps;
    private final TransferSection mSection;
    /**
     * Decides whether contiguity is counted from offset 0 or from the section start; the short
     * constructor sets it true only when there is no section.
     */
    private final boolean mContiguousFromZero;
    /**
     * Offset order lets the contiguity scans below make one pass in ascending offsets.
     */
    private final TreeMap<Long, TransferPart> mParts = new TreeMap<Long, TransferPart>();
    private TransferPart[] mFinalParts;

    public UploadTransfer(PartialFile pPartial, Map<String, Object> pMetaData, StatTimes pStamps,
            TransferSection pSection)
    {
        // Whole-file uploads count from 0, while sectioned ones count from their section start.
        this(pPartial, pMetaData, pStamps, pSection, null, pSection == null);
    }

    /**
     * @param pParts              parts already uploaded, may be null
     * @param pContiguousFromZero true to count the contiguous bytes from offset 0, false to count
     *                            them from the section start (a section's parts only cover it)
     */
    public UploadTransfer(PartialFile pPartial, Map<String, Object> pMetaData, StatTimes pStamps,
            TransferSection pSection, TransferPart[] pParts, boolean pContiguousFromZero)
    {
        mPartialFile = pPartial;
        mMetaData = pMetaData;
        mTimeStamps = pStamps;
        mSection = pSection;
        mContiguousFromZero = pContiguousFromZero;
        // Goes through addPart, so a repeated offset keeps the last part given, just as for parts
        // added later.
        if (pParts != null) {
            for (TransferPart p : pParts) {
                addPart(p);
            }
        }
    }

    public PartialFile getPartialFile()
    {
        return mPartialFile;
    }

    public Map<String, Object> getMetaData()
    {
        return mMetaData;
    }

    public StatTimes getTimeStamps()
    {
        return mTimeStamps;
    }

    public TransferSection getTransferSection()
    {
        return mSection;
    }

    public synchronized void addPart(TransferPart pPart)
    {
        if (pPart != null) {
            // A part at an existing offset replaces the earlier one; a null part is ignored.
            mParts.put(pPart.getOffset(), pPart);
        }
    }

    /**
     * The parts in offset order.
     */
    public synchronized TransferPart[] getParts()
    {
        return mParts.values().toArray(new TransferPart[mParts.size()]);
    }

    public synchronized int getPartCount()
    {
        return mParts.size();
    }

    /**
     * The parts in offset order, in an array of the type of pArray (all parts must be of it).
     */
    public synchronized <T extends TransferPart> T[] toParts(T[] pArray)
    {
        // When pArray is too small, a new array of its component type is made; a part of another
        // class throws ArrayStoreException.
        return new ArrayList<TransferPart>(mParts.values()).toArray(pArray);
    }

    private long getStartOffset()
    {
        // With no section the start is 0 even when the flag is false.
        return mContiguousFromZero || mSection == null ? 0L : mSection.getStartOffset();
    }

    /**
     * The end of the run of parts contiguous from the start (0, or the section start): the offset
     * from which the upload goes on. The start itself when no part follows it.
     */
    public synchronized long getLowestContiguousByte()
    {
        // Example from 0 with parts (offset 0, size 100), (100, 50), (200, 10): the result goes 0
        // → 100 → 150, then 200 > 150 stops the scan, giving 150.
        long result = getStartOffset();
        for (TransferPart p : mParts.values()) {
            // A part starting exactly at the current end joins the run; one starting past it marks
            // a gap.
            if (p.getOffset() > result) {
                break;
            }
            // max keeps overlaps right: parts (0,100) and (50,30) give 100, not 80.
            result = Math.max(result, p.getOffset() + p.getSize());
        }
        return result;
    }

    /**
     * The number of parts in the contiguous run: the index of the part at the lowest contiguous
     * byte, parts being sent in order from index 0 at the start.
     */
    public synchronized int getLowestPartId()
    {
        // Example parts (0,100), (50,20), (100,100): the first extends the end to 100 (count 1),
        // the second ends at 70 and is skipped, the third extends it to 200 (count 2).
        long end = getStartOffset();
        int result = 0;
        for (TransferPart p : mParts.values()) {
            if (p.getOffset() > end) {
                break;
            }
            // Only parts that push the end further are counted, so a part lying inside bytes
            // already covered adds nothing.
            if (p.getOffset() + p.getSize() > end) {
                end = p.getOffset() + p.getSize();
                result++;
            }
        }
        return result;
    }

    /**
     * The parts the upload is consolidated from.
     */
    public synchronized void setFinalMultipartParts(TransferPart[] pParts)
    {
        mFinalParts = pParts;
    }

    @Override
    public synchronized String toString()
    {
        // Scans all parts through getLowestContiguousByte; the lock is reentrant, so the nested
        // synchronized call is allowed.
        return "UploadTransfer[target=" + (mPartialFile == null ? null : mPartialFile.getTargetPath())
                + ", section=" + mSection + ", parts=" + mParts.size() + ", lcb=" + getLowestContiguousByte() + "]";
    }
}
