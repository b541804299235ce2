/*
 * Unit tests of how TrapTransferConfigurator turns a TransferConfig, a StorageSpec and a
 * TrapTransfer into a GatheringUpload: the choice between a single put and parts, part sizes, and
 * the start, size and first part index of sections and resumes. SPEC allows puts and parts from
 * 512 to 4096 bytes, at most 8 parts and files up to 1 MiB. Some cases also check that the
 * transfer's own policy or part size is rewritten. The last block checks how UploadTransfer finds
 * the end of the contiguous parts.
 */
package solrafen.transfer.proxy.tx;

import static org.junit.jupiter.api.Assertions.*;
import static solrafen.transfer.proxy.tx.TrapTransfer.UploadPolicy.*;

import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import java.net.URI;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class GatheringTest
{
    private static final StorageSpec SPEC = spec(8);

    private static StorageSpec spec(int pMaxParts)
    {
        return new StorageSpec() {
            public long getMaximumPutSize() { return 4096; }
            // spec(0) therefore stands for storage without multipart uploads.
            public boolean hasMultipartSupport() { return pMaxParts > 0; }
            public boolean isDynamicPartAllowed() { return true; }
            public long getMinimumPartSize() { return 512; }
            public long getMaximumPartSize() { return 4096; }
            public int getMaximumPartCount() { return pMaxParts; }
            public long getMaximumFileSize() { return 1 << 20; }
        };
    }

    private static TrapTransfer transfer(long pSize, TrapTransfer.UploadPolicy pPolicy)
    {
        return new TrapTransfer("t", URI.create("azure-files:/s/f"), pSize, 65536, 0, pPolicy);
    }

    private static GatheringUpload gather(long pPartSize, GatheringPolicy pPolicy, StorageSpec pSpec, TrapTransfer pTransfer)
    {
        TransferConfig config = new TransferConfig(new Properties());
        config.setUploadPartSize(pPartSize);
        config.setGatheringPolicy(pPolicy);
        return TrapTransferConfigurator.configure(config, pSpec, pTransfer);
    }

    private static GatheringUpload gather(long pPartSize, TrapTransfer pTransfer)
    {
        return gather(pPartSize, GatheringPolicy.FIXED_SIZE, SPEC, pTransfer);
    }

    private static TransferPart part(long pOffset)
    {
        TransferPart result = new TransferPart(0, 1000, "p");
        result.setOffset(pOffset);
        return result;
    }

    @Test
    void singlePutOrParts()
    {
        // 3000 bytes fit the 4096-byte put limit, so SINGLE_PUT stays a single put.
        assertTrue(gather(1024, transfer(3000, SINGLE_PUT)).isSinglePut());
        assertFalse(gather(1024, transfer(1000, MULTIPART)).isSinglePut());
        assertFalse(gather(1024, transfer(3000, DYNAMIC)).isSinglePut());
        assertFalse(gather(1024, transfer(-1, DYNAMIC)).isSinglePut());
        // A DYNAMIC transfer of 1000 bytes, which is smaller than the 1024-byte part, becomes a
        // single put, and its policy is rewritten to SINGLE_PUT; at 3000 bytes it stays multipart.
        TrapTransfer small = transfer(1000, DYNAMIC);
        assertTrue(gather(1024, small).isSinglePut());
        assertEquals(SINGLE_PUT, small.getUploadPolicy());
        TrapTransfer noParts = transfer(3000, MULTIPART);
        // With no multipart support, a MULTIPART transfer falls back to a single put, and its
        // policy is rewritten.
        assertTrue(gather(1024, GatheringPolicy.FIXED_SIZE, spec(0), noParts).isSinglePut());
        assertEquals(SINGLE_PUT, noParts.getUploadPolicy());

        // The expected transfer size is 5000 - 2000 = 3000, and the requested part size of 100 is
        // raised to SPEC's minimum of 512.
        TrapTransfer section = transfer(5000, DYNAMIC);
        section.setTransferSection(new TransferSection("u", 2000, 4000));
        GatheringUpload g = gather(100, section);
        assertFalse(g.isSinglePut());
        assertEquals(2000L, g.getStartOffset());
        assertEquals(3000L, g.getTransferSize());
        assertEquals(512L, section.getPartSize());
        TrapTransfer unknown = transfer(-1, MULTIPART);
        unknown.setTransferSection(new TransferSection("u", 0, 10));
        // A section of a transfer of unknown size (-1) is refused.
        assertThrows(IllegalArgumentException.class, () -> gather(1024, unknown));
        // 2 << 20 is 2 MiB, over SPEC's 1 MiB file maximum.
        assertThrows(IllegalArgumentException.class, () -> gather(1024, transfer(2 << 20, MULTIPART)));
    }

    @Test
    void partSizes()
    {
        // A requested part size of 10000 is capped at SPEC's maximum of 4096.
        assertEquals(4096L, gather(10000, transfer(9000, MULTIPART)).getPartLength(5));
        // 8000 bytes in at most 8 parts need 1000-byte parts under DYNAMIC, above the requested
        // 512.
        assertEquals(1000L, gather(512, GatheringPolicy.DYNAMIC, SPEC, transfer(8000, MULTIPART)).getPartSize());
        GatheringUpload g = gather(1024, GatheringPolicy.DYNAMIC, spec(32), transfer(-1, MULTIPART));
        long[] lengths = new long[8];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = g.getPartLength(i);
        }
        // With an unknown size, DYNAMIC parts double every two parts from 1024 up to the 4096
        // maximum.
        assertArrayEquals(new long[] {1024, 1024, 2048, 2048, 4096, 4096, 4096, 4096}, lengths);
    }

    @Test
    void resume()
    {
        TrapTransfer t = transfer(5000, MULTIPART);
        GatheringUpload g = gather(1024, t);
        // Resuming after 2 parts at byte 2048 leaves 5000 - 2048 = 2952 bytes, starting at part
        // index 2.
        TrapTransferConfigurator.configureResume(g, SPEC, 2048, 2, t);
        assertEquals(2048L, g.getStartOffset());
        assertEquals(2, g.getFirstPartIndex());
        assertEquals(2952L, g.getTransferSize());
        // Offset 6000 is past the 5000-byte transfer and must be refused.
        assertThrows(IllegalArgumentException.class, () -> TrapTransferConfigurator.configureResume(g, SPEC, 6000, 5, t));
        // g was already resumed at 2048, and a second resume at 1024 on it must be refused.
        assertThrows(IllegalArgumentException.class, () -> TrapTransferConfigurator.configureResume(g, SPEC, 1024, 1, t));
        // On a fresh upload, a resume under a 4-part spec must fail with IllegalStateException
        // rather than IllegalArgumentException.
        assertThrows(IllegalStateException.class,
                () -> TrapTransferConfigurator.configureResume(gather(1024, t), spec(4), 1024, 1, t));

        // Parts of 1000 bytes given out of order at 3000, 0 and 1000: the parts at 0 and 1000
        // cover bytes 0 to 1999, and the gap before 3000 stops the run there, giving 2000 and a
        // lowest part id of 2.
        UploadTransfer u = new UploadTransfer(null, null, null, null, new TransferPart[] {part(3000), part(0), part(1000)}, true);
        assertEquals(2000L, u.getLowestContiguousByte());
        assertEquals(2, u.getLowestPartId());
        // In a section starting at 2000, the parts at 2000 and 3000 run contiguously to 4000; the
        // part at 4500 lies after a gap.
        u = new UploadTransfer(null, null, null, new TransferSection("u", 2000, 3000),
                new TransferPart[] {part(2000), part(3000), part(4500)}, false);
        assertEquals(4000L, u.getLowestContiguousByte());
        assertEquals(2, u.getLowestPartId());
    }
}
