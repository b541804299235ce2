package solrafen.frameworks.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import solrafen.clouds.azurefiles.model.AzureFilesPart;
import solrafen.clouds.azurefiles.model.AzureFilesPartial;

import java.net.URI;

import org.junit.jupiter.api.Test;

class PartialFileTest
{
    private static TransferPart part(int pIndex, long pOffset, long pSize)
    {
        return new AzureFilesPart(pIndex, pOffset, pSize, "p" + pIndex);
    }

    @Test
    void jsonRoundTripKeepsContentButNotTheInitiatedDate() throws Exception
    {
        AzureFilesPartial p = new AzureFilesPartial(URI.create("azure-files:/s/a.bin"), 3000L, 1024L,
                URI.create("azure-files:/s/.a.bin.partial/.partial-file"), null, "t1");
        p.setTransferUniqueId("u1");
        p.addPart(new AzureFilesPart(1, 1024L, 1024L, "t1_000001"));
        p.setInitiatedDate(5L);
        String json = new String(p.toJsonBytes());
        AzureFilesPartial back = AzureFilesPartial.fromJson(p.toJsonBytes(), 7L);
        assertEquals(p, back);
        assertEquals(7L, back.getInitiatedDate());
        assertEquals("t1_000001", back.getParts()[0].getName());
        assertFalse(json.contains("initiated"), json);
        back.addPart(new AzureFilesPart(2, 2048L, 952L, "t1_000002"));
        assertNotEquals(p, back);
    }

    @Test
    void lowestContiguousByte()
    {
        UploadTransfer u = new UploadTransfer(null, null, null, null);
        assertEquals(0L, u.getLowestContiguousByte());
        for (TransferPart p : new TransferPart[] { part(2, 300, 100), part(0, 0, 100), part(9, 10, 20), part(1, 100, 100) }) {
            u.addPart(p);
        }
        assertEquals(200L, u.getLowestContiguousByte());
        assertEquals(2, u.getLowestPartId());
        u.addPart(part(1, 100, 200));
        assertEquals(400L, u.getLowestContiguousByte());
        TransferSection s = new TransferSection("u1", 1000L, 500L);
        u = new UploadTransfer(null, null, null, s, new TransferPart[] { part(0, 1000, 100), part(2, 1200, 100) }, false);
        assertEquals(1100L, u.getLowestContiguousByte());
        assertEquals(1, u.getLowestPartId());
    }
}
