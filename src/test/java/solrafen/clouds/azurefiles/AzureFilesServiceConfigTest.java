package solrafen.clouds.azurefiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.config.ConfigProps;
import solrafen.transfer.proxy.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class AzureFilesServiceConfigTest
{
    private static Properties props(String... pNameValues)
    {
        Properties result = new Properties();
        for (int i = 0; i < pNameValues.length; i += 2) {
            result.setProperty("solrafen." + pNameValues[i], pNameValues[i + 1]);
        }
        return result;
    }

    @Test
    void readChecksAndExports()
    {
        AzureFilesServiceConfig c = new AzureFilesServiceConfig(props("azure-files.io.buffer-size", "64k",
                "azure-files.list.chunk-size", "7", "azure-files.https", "TRUE", "transfer.upload.part-size", "8m"));
        assertEquals(65536, c.getIOBufferSize());
        assertEquals(7, c.getListPageSize());
        assertTrue(c.isHttps());
        assertEquals(8L << 20, c.getTransferConfig().getUploadPartSize());
        assertEquals(30000, c.getServerTimeout());
        assertEquals(c.toProperties(), new AzureFilesServiceConfig(c.toProperties()).toProperties());
        assertEquals("8388608", c.toProperties().getProperty("solrafen.transfer.upload.part-size"));
        assertThrows(IllegalArgumentException.class,
                () -> new AzureFilesServiceConfig(props("azure-files.io.buffer-size", "2g")));
        assertThrows(IllegalArgumentException.class,
                () -> c.updateFrom(new ConfigProps(props("azure-files.io.buffer-size", "2g"))));
        assertThrows(IllegalArgumentException.class,
                () -> new AzureFilesServiceConfig(props("azure-files.list.chunk-size", "5k")));
    }

    @Test
    void updateKeepsAbsentKeysAndCloneIsApart()
    {
        AzureFilesServiceConfig c = new AzureFilesServiceConfig(props("azure-files.list.chunk-size", "7"));
        AzureFilesServiceConfig clone = c.clone();
        clone.updateFrom(new ConfigProps(props("azure-files.browse.show-last-modified", "true",
                "transfer.upload.part-size", "1m")));
        assertEquals(7, clone.getListPageSize());
        assertTrue(clone.isShowLastModified());
        assertEquals(1L << 20, clone.getTransferConfig().getUploadPartSize());
        assertFalse(c.isShowLastModified());
        assertEquals(new AzureFilesServiceConfig(new Properties()).getTransferConfig().getUploadPartSize(),
                c.getTransferConfig().getUploadPartSize());
    }

    @Test
    void settingsFileReachesTheSessionAndUriParametersOverrideIt() throws Exception
    {
        Path file = Files.createTempFile("AzureFilesServiceConfigTest", ".properties");
        Files.writeString(file, "solrafen.azure-files.list.chunk-size=1\nsolrafen.session.support.symlink=true\n"
                + "solrafen.azure-files.browse.show-last-modified=true\n");
        String dir = "/share1/AzureFilesServiceConfigTest-" + System.nanoTime();
        StandIn standIn = new StandIn();
        System.setProperty("azure-files.properties", file.toString());
        AzureFilesService.shutdownService();
        try {
            assertEquals(0, standIn.run("mkdir", dir).mCode);
            for (String name : new String[] { "/a.txt", "/b.txt" }) {
                assertEquals(0, standIn.run("create", dir + name, file.toString(), "mtime=1700000000000").mCode);
            }
            assertTrue(standIn.run("info", "/").out().contains(":as_lnk"));
            assertTrue(standIn.run("ls", dir).out().contains(" 2023-11-14T22:13:20Z " + dir + "/b.txt"));
            String[] page = standIn.run("lsb", dir).out().split("\n");
            assertTrue(page.length == 2 && page[1].equals("next-marker b.txt"), String.join("\n", page));
            page = StandIn.runWith(standIn.uri() + "?solrafen.azure-files.list.chunk-size=5", "lsb", dir).out()
                    .split("\n");
            assertTrue(page.length == 2 && page[1].endsWith(dir + "/b.txt"), String.join("\n", page));
        } finally {
            System.clearProperty("azure-files.properties");
            AzureFilesService.shutdownService();
            standIn.run("rm", dir, "force");
            standIn.stop();
            Files.delete(file);
        }
    }
}
