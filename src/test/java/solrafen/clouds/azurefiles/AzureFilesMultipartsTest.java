/*
 * Runs AzureFilesMultiparts on the connector from StandIn, whose files sit under StandIn.FOLDER in
 * a fresh directory that is deleted afterwards. Covers partial-file naming, consolidation of parts
 * into the target, retries of the buffered output stream and the state kept per section of one
 * transfer. upload builds an UploadTransfer with 1000-byte parts at the given offsets, indexed
 * offset / 1000.
 */
package solrafen.clouds.azurefiles;

import static org.junit.jupiter.api.Assertions.*;

import solrafen.clouds.azurefiles.model.AzureFilesPart;
import solrafen.clouds.azurefiles.model.AzureFilesPartial;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.transfer.proxy.StandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AzureFilesMultipartsTest
{
    private static StandIn sStandIn;
    private static AzureFilesConnector sConnector;
    private static AzureFilesMultiparts sParts;
    private static String sDir;

    @BeforeAll
    static void start() throws Exception
    {
        sStandIn = new StandIn();
        sDir = "share1/AzureFilesMultipartsTest-" + System.nanoTime();
        Files.createDirectories(StandIn.FOLDER.resolve(sDir));
        sConnector = sStandIn.connector();
        sParts = new AzureFilesMultiparts(sConnector);
    }

    @AfterAll
    static void stop() throws Exception
    {
        sConnector.disconnect();
        sStandIn.stop();
        StandIn.delete(StandIn.FOLDER.resolve(sDir));
    }

    private static URI uri(String pName)
    {
        return URI.create("azure-files:/" + sDir + "/" + pName);
    }

    private static UploadTransfer upload(URI pTarget, long pFinalSize, TransferSection pSection, long... pOffsets)
    {
        // The partial is stored at the path for the section, and carries the section's unique id
        // only when there is a section.
        AzureFilesPartial partial = new AzureFilesPartial(pTarget, pFinalSize, 1000, sParts.getPartialPath(pTarget, pSection), null, "t");
        partial.setTransferUniqueId(pSection == null ? null : pSection.getTransferUniqueId());
        UploadTransfer result = new UploadTransfer(partial, null, null, pSection);
        for (long o : pOffsets) {
            result.addPart(new AzureFilesPart((int) (o / 1000), o, 1000, "p" + o));
        }
        return result;
    }

    @Test
    void partialPath()
    {
        URI u = URI.create("azure-files:/share1/d/a.bin");
        // Partial state lives in a .partial folder beside the target. A section adds its unique id
        // and its start offset padded to 13 digits, while a longer offset is written in full.
        assertEquals("/share1/d/a.bin.partial/.partial-file", sParts.getPartialPath(u, null).getPath());
        assertEquals("/share1/d/a.bin.partial/.partial-file-u1-0000000004096",
                sParts.getPartialPath(u, new TransferSection("u1", 4096, 10)).getPath());
        assertEquals("u-12345678901234", AzureFilesMultiparts.generateFileNameSuffix(new TransferSection("u", 12345678901234L, 1)));
    }

    @Test
    void consolidate() throws Exception
    {
        URI known = uri("known");
        sParts.createFile(known, 3000L);
        sConnector.setTimes(known, new StatTimes(1700000000000L, 0L, 0L));
        // Parts at 0 and 2000 of a 3000-byte file leave a gap at 1000, so consolidation fails and
        // creates no target.
        UploadTransfer up = upload(known, 3000, null, 0, 2000);
        assertThrows(IOException.class, () -> sParts.consolidate(up));
        assertFalse(sParts.fileExists(known, true));
        up.addPart(new AzureFilesPart(1, 1000, 1000, "p"));
        // With the part at 1000 added, the three parts fill 3000 bytes and the target appears.
        sParts.consolidate(up);
        assertTrue(sParts.fileExists(known, true));

        URI unknown = uri("unknown");
        sParts.createFile(unknown, null);
        // With an unknown final size, the result is 2000 bytes: the contiguous parts at 0 and
        // 1000, without the one at 3000.
        sParts.consolidate(upload(unknown, -1, null, 0, 1000, 3000));
        assertTrue(sParts.fileExists(unknown, true));
        assertEquals(2000L, Files.size(StandIn.FOLDER.resolve(sDir + "/unknown")));
    }

    @Test
    void bufferedStreamSendsAFailedRangeAgainAtItsOffset() throws Exception
    {
        URI u = uri("buffered");
        sConnector.getFilesClient().createFile(u, 0L, false);
        OutputStream out = sConnector.getFilesClient().getBufferedOutputStream(u);
        out.write("hello".getBytes());
        // The file was created empty, so the first flush fails. After resizing to 5 bytes, the
        // second flush sends the same bytes.
        assertThrows(IOException.class, out::flush);
        sConnector.getFilesClient().resizeFile(u, 5L);
        out.flush();
        assertEquals("hello", Files.readString(StandIn.FOLDER.resolve(sDir + "/buffered")));
    }

    @Test
    void partsOfAllSections() throws Exception
    {
        URI t = uri("s");
        TransferSection first = new TransferSection("u", 0, 2000);
        TransferSection second = new TransferSection("u", 2000, 2000);
        // With no state written yet, listing returns null rather than an empty array.
        assertNull(sParts.listAllParts4Parallel(t, second));
        sParts.writeUploadState(upload(t, 4000, first, 0, 1000));
        sParts.writeUploadState(upload(t, 4000, second, 3000));
        sParts.writeUploadState(upload(t, 4000, new TransferSection("v", 0, 4000), 0, 1000, 2000, 3000));
        // Listing for one section returns the parts of every section with the same unique id, 2 +
        // 1 = 3, and none of v's.
        assertEquals(3, sParts.listAllParts4Parallel(t, second).length);
        // The second section's partial, with its single part, comes back at index 1.
        assertEquals(1, sParts.readAllPartial(t, second)[1].getPartCount());
        URI folder = uri("s.partial/");
        assertEquals(sParts.getPartialPath(t, first), sConnector.getFilesClient().listDirectory(folder, false).getRemoteFiles()[0].getURI());
        // No unsectioned partial exists, so reading without a section gives null.
        assertNull(sParts.readAllPartial(t, null));

        sParts.deletePartial(sParts.readAllPartial(t, first)[0]);
        // Deleting one partial removes the whole .partial folder, the other sections' states
        // included.
        assertFalse(Files.exists(StandIn.FOLDER.resolve(sDir + "/s.partial")));
    }
}
