/*
 * Turns a TrapTransfer into a GatheringUpload for one storage and, on resume, moves that gathering
 * forward. configure runs first and writes the chosen policy and part size back into the transfer.
 * configureResume runs after the starter reports a resumed upload and rewrites the part size
 * again.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferSection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fits a trap transfer to a storage: how its bytes are gathered, and where a resumed one goes on.
 */
public class TrapTransferConfigurator
{
    private static final Logger sLog = LoggerFactory.getLogger(TrapTransferConfigurator.class);

    private TrapTransferConfigurator()
    {
    }

    /**
     * Gathers the bytes of pTransfer as pConfig and pSpec allow. A section (of a file of known size)
     * is sent in parts from its start. A transfer that goes in one put becomes a SINGLE_PUT one, so
     * no upload state is kept for it. The transfer takes the part size chosen.
     */
    public static GatheringUpload configure(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer)
    {
        TransferSection section = pTransfer.getTransferSection();
        long start = 0L;
        long size = pTransfer.getSizeToTransfer();
        if (section != null) {
            // The section is clipped against the whole file, which needs the file's size, so -1 is
            // refused.
            if (size < 0) {
                throw new IllegalArgumentException("A sectioned upload needs the size of the whole file");
            }
            start = section.getStartOffset();
            // Example: a 10000-byte file with a section at 4096 of length 10000 sends min(10000,
            // 5904) = 5904 bytes.
            size = Math.min(section.getLength(), size - start);
        }
        TrapTransfer.UploadPolicy policy = pTransfer.getUploadPolicy();
        // The first flag is false only for SINGLE_PUT. The second is false for MULTIPART or any
        // section. DYNAMIC without a section leaves both open, and the gathering decides.
        GatheringUpload result = new GatheringUpload(start, size,
                policy != TrapTransfer.UploadPolicy.SINGLE_PUT,
                policy != TrapTransfer.UploadPolicy.MULTIPART && section == null,
                pConfig, pSpec);
        if (result.isSinglePut()) {
            pTransfer.setUploadPolicy(TrapTransfer.UploadPolicy.SINGLE_PUT);
        }
        pTransfer.setPartSize(result.getPartSize());
        if (sLog.isDebugEnabled()) {
            sLog.debug("Configured " + pTransfer + " as " + result);
        }
        return result;
    }

    /**
     * Moves the start of pGathering to the lowest contiguous byte of the resumed upload, its next
     * part getting the index pLowestPartId.
     */
    public static void configureResume(GatheringUpload pGathering, StorageSpec pSpec, long pLowestContiguousByte,
            int pLowestPartId, TrapTransfer pTransfer)
    {
        pGathering.resumeAt(pLowestContiguousByte, pLowestPartId);
        // The part count is checked only for fixed-size parts of a known size. Other gatherings
        // are not bounded here.
        if (pGathering.getPolicy() == GatheringPolicy.FIXED_SIZE && pGathering.getTransferSize() >= 0) {
            // Adds the resumed index to getTransferSize() / getPartSize() rounded up: index 3,
            // size 2500 and part size 1000 give 3 + 3 = 6.
            long parts = pLowestPartId
                    + (pGathering.getTransferSize() + pGathering.getPartSize() - 1) / pGathering.getPartSize();
            if (parts > pSpec.getMaximumPartCount()) {
                throw new IllegalStateException("Resuming [" + pTransfer.getURI().getPath() + "] needs [" + parts
                        + "] parts, over the storage maximum [" + pSpec.getMaximumPartCount() + "]");
            }
        }
        // Read after resumeAt, so the transfer carries the part size of the resumed gathering.
        pTransfer.setPartSize(pGathering.getPartSize());
        sLog.info("Resuming " + pTransfer + " at [" + pLowestContiguousByte + "], part [" + pLowestPartId + "]");
    }
}
