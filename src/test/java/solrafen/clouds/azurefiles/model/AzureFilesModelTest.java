package solrafen.clouds.azurefiles.model;

import static org.junit.jupiter.api.Assertions.*;

import solrafen.frameworks.transfer.TransferSection;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class AzureFilesModelTest
{
    private static AzureFilesPart part(long pOffset, long pSize)
    {
        return new AzureFilesPart((int) (pOffset / 100), pOffset, pSize, "p" + pOffset);
    }

    @Test
    void partNames()
    {
        assertEquals("a_b_000003", AzureFilesPart.toTransferPartName("a:b", 3));
        assertEquals("000042", AzureFilesPart.toTransferPartName(null, 42));
        assertEquals("x_1234567", AzureFilesPart.toTransferPartName("x", 1234567));
        assertEquals(42, AzureFilesPart.fromBlockId(" 000042 "));
    }

    @Test
    void inSection()
    {
        TransferSection s = new TransferSection("u", 1000, 500);
        assertTrue(AzureFilesPart.inSection(s, part(1000, 500)));
        assertFalse(AzureFilesPart.inSection(s, part(900, 200)));
        assertFalse(AzureFilesPart.inSection(s, part(1400, 200)));
        assertFalse(AzureFilesPart.inSection(s, part(1500, 100)));
        assertFalse(AzureFilesPart.inSection(s, null));
        assertThrows(IllegalArgumentException.class, () -> AzureFilesPart.inSection(null, part(0, 1)));
    }

    @Test
    void partialParts() throws Exception
    {
        AzureFilesPartial p = new AzureFilesPartial(URI.create("azure-files:/s/f"), 2000, 500, URI.create("azure-files:/s/f.partial/.partial-file"), null, "t");
        p.setParts(List.of(part(1500, 500), part(0, 500), part(500, 500), part(1000, 500)));
        p.addPart(new AzureFilesPart(9, 0, 400, "again"));
        assertEquals(4, p.getPartCount());
        assertEquals(0L, p.getParts()[0].getOffset());
        assertEquals(500L, p.getParts()[0].getSize());

        AzureFilesPartial read = AzureFilesPartial.fromJson(p.toJsonBytes(), 77L);
        assertEquals(p, read);
        assertEquals(77L, read.getInitiatedDate());

        p.cleanupSection(null);
        assertEquals(4, p.getPartCount());
        p.cleanupSection(new TransferSection("u", 500, 1000));
        assertArrayEquals(new long[] {0, 1500}, List.of(p.getParts()).stream().mapToLong(AzureFilesPart::getOffset).toArray());
    }
}
