package solrafen.clouds.azurefiles.job;

import static org.junit.jupiter.api.Assertions.*;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.clouds.azurefiles.AzureFilesMultiparts;
import solrafen.clouds.azurefiles.model.AzureFilesPart;
import solrafen.clouds.azurefiles.model.AzureFilesPartial;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.transfer.proxy.StandIn;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AzureFilesUploadStarterTest
{
    private static StandIn sStandIn;
    private static AzureFilesConnector sConnector;
    private static AzureFilesMultiparts sParts;
    private static String sDir;

    @BeforeAll
    static void start() throws Exception
    {
        sStandIn = new StandIn();
        sDir = "share1/AzureFilesUploadStarterTest-" + System.nanoTime();
        Files.createDirectories(disk(""));
        sConnector = sStandIn.connector();
        sParts = new AzureFilesMultiparts(sConnector);
    }

    @AfterAll
    static void stop() throws Exception
    {
        sConnector.disconnect();
        sStandIn.stop();
        StandIn.delete(disk(""));
    }

    private static Path disk(String pName)
    {
        return StandIn.FOLDER.resolve(sDir).resolve(pName);
    }

    private static URI uri(String pName)
    {
        return URI.create("azure-files:/" + sDir + "/" + pName);
    }

    private static AzureFilesUploadStarter starter(URI pTarget, TransferSection pSection)
    {
        return new AzureFilesUploadStarter(sConnector, "t", pTarget, 4000, 65536, 1000, true, false, false, null, null,
                null, pSection, true);
    }

    private static AzureFilesPartial partial(URI pTarget, String pUid, long pStart, long pFinalSize, long... pOffsets)
    {
        TransferSection s = pUid == null ? null : new TransferSection(pUid, pStart, 1);
        AzureFilesPartial result = new AzureFilesPartial(pTarget, pFinalSize, 1000, sParts.getPartialPath(pTarget, s), null, "t");
        result.setTransferUniqueId(pUid);
        for (long o : pOffsets) {
            result.addPart(new AzureFilesPart((int) (o / 1000), o, 1000, "p" + o));
        }
        result.setInitiatedDate(1234L);
        return result;
    }

    @Test
    void selectWithoutSection() throws Exception
    {
        AzureFilesUploadStarter s = starter(uri("a"), null);
        assertNull(s.selectPartial(null));
        AzureFilesPartial p = partial(uri("a"), null, 0, 4000, 0, 1000, 3000);
        assertThrows(IllegalArgumentException.class, () -> s.selectPartial(new PartialFile[] {p, p}));
        UploadTransfer u = s.selectPartial(new PartialFile[] {p});
        assertEquals(2000L, u.getLowestContiguousByte());
        assertEquals(3, u.getPartCount());
        assertEquals(1234L, s.getTimeStamps().getLastModifiedTime());
    }

    @Test
    void selectWithSections() throws Exception
    {
        URI t = uri("b");
        TransferSection first = new TransferSection("u", 0, 2000);
        TransferSection later = new TransferSection("u", 2000, 2000);
        AzureFilesPartial zero = partial(t, "u", 0, 4000, 0);
        AzureFilesPartial own = partial(t, "u", 2000, 4000, 2000, 3000);
        assertEquals(1000L, starter(t, first).selectPartial(new PartialFile[] {own, zero}).getLowestContiguousByte());
        assertEquals(4000L, starter(t, later).selectPartial(new PartialFile[] {own, zero}).getLowestContiguousByte());
        assertEquals(2, starter(t, later).selectPartial(new PartialFile[] {zero, own}).getPartCount());
        assertNull(starter(t, later).selectPartial(new PartialFile[] {own}));
        assertNull(starter(t, later).selectPartial(new PartialFile[] {partial(t, "u", 0, 5000), own}));

        // a later section without its own partial starts one, not the target
        assertEquals(0, starter(t, later).selectPartial(new PartialFile[] {zero}).getPartCount());
        assertTrue(Files.exists(disk("b.partial/.partial-file-u-0000000002000")));
        assertFalse(Files.exists(disk("b")));
        // a first section drops the state of another file, with the partials of all sections
        assertNull(starter(t, first).selectPartial(new PartialFile[] {partial(t, "u", 0, 5000)}));
        assertFalse(Files.exists(disk("b.partial")));
    }

    @Test
    void startAnew() throws Exception
    {
        URI t = uri("c");
        sParts.writePartialFile(partial(t, null, 0, 4000, 0, 1000), null, null);
        // the target holding the resumed parts is gone
        assertEquals(0, starter(t, null).call().getPartCount());
        assertEquals(4000L, Files.size(disk("c")));
        assertEquals(0, sParts.readPartialFile(t, null).getPartCount());

        assertThrows(IOException.class, () -> starter(uri("d"), new TransferSection("u", 2000, 2000)).call());
    }
}
