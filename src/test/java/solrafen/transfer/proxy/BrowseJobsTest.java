package solrafen.transfer.proxy;

import static org.junit.jupiter.api.Assertions.*;

import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.CloudFileClient;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowseJobsTest
{
    private static final String SYMLINK = "solrafen.session.support.symlink=true";
    private static final String MTIME = "2023-11-14T22:13:20Z";
    private static StandIn sStandIn;
    private static String sBase;

    @TempDir
    Path mTmp;

    @BeforeAll
    static void start() throws Exception
    {
        sStandIn = new StandIn();
        sBase = "/share1/BrowseJobsTest-" + System.nanoTime();
    }

    @AfterAll
    static void stop() throws Exception
    {
        sStandIn.stop();
        StandIn.delete(disk(sBase));
    }

    private static Path disk(String pPath)
    {
        return StandIn.FOLDER.resolve(pPath.substring(1));
    }

    private static void file(String pPath, String pContent) throws Exception
    {
        Files.createDirectories(disk(pPath).getParent());
        Files.writeString(disk(pPath), pContent);
    }

    private static String content(String pPath) throws Exception
    {
        return Files.readString(disk(pPath));
    }

    private static String ok(String... pArgs)
    {
        StandIn.Result r = sStandIn.run(pArgs);
        assertEquals(0, r.mCode, r::toString);
        return r.out();
    }

    private static List<String> lines(String... pArgs)
    {
        return ok(pArgs).lines().toList();
    }

    private static void fails(String pCode, StandIn.Result pResult)
    {
        assertEquals(1, pResult.mCode, pResult::toString);
        assertTrue(pResult.mErr.lines().anyMatch(l -> l.startsWith(pCode + ": ")), pResult::toString);
    }

    @Test
    void listsSharesAndDirectoryWithFilter() throws Exception
    {
        String d = sBase + "/ls";
        file(d + "/a.txt", "abc");
        file(d + "/b.log", "x");
        Files.createDirectories(disk(d + "/sub"));
        assertTrue(lines("ls", "/").containsAll(List.of("d 0 - /share1", "d 0 - /share2")));
        assertEquals(List.of("d 0 - " + d + "/sub", "- 3 - " + d + "/a.txt", "- 1 - " + d + "/b.log"), lines("ls", d));
        assertEquals(List.of("- 3 - " + d + "/a.txt"), lines("ls", d, "*.txt"));
    }

    @Test
    void listsPageByPageWithMarkerAndRecursively() throws Exception
    {
        String d = sBase + "/lsb";
        file(d + "/a", "1");
        file(d + "/b", "2");
        file(d + "/sub/deep", "1234");
        List<String> got = new ArrayList<>();
        String marker = null;
        for (int i = 0; i < 3; i++) {
            String chunk = "solrafen.azure-files.list.chunk-size=1";
            List<String> page = marker == null ? lines("lsb", d, chunk) : lines("lsb", d, marker, chunk);
            assertEquals(i < 2 ? 2 : 1, page.size(), page::toString);
            got.add(page.get(0));
            marker = i < 2 ? page.get(1).replaceFirst("^next-marker ", "") : null;
        }
        assertEquals(List.of("- 1 - " + d + "/a", "- 1 - " + d + "/b", "d 0 - " + d + "/sub"), got);
        assertEquals(List.of("d 0 - " + d + "/sub", "- 1 - " + d + "/a", "- 1 - " + d + "/b", "- 4 - " + d + "/sub/deep"),
                lines("lsb", d, "recursive"));
    }

    @Test
    void statsFileDirectoryAndMissingPath() throws Exception
    {
        String d = sBase + "/stat";
        file(d + "/f", "abc");
        assertTrue(ok("stat", d + "/f").matches("- 3 \\S+Z " + d + "/f\\s*"));
        assertTrue(ok("stat", d).startsWith("d 0 "));
        fails("NO_SUCH_FILE_OR_DIRECTORY", sStandIn.run("stat", d + "/missing"));
    }

    @Test
    void diskUsageAndInfoFollowSymlinkSetting() throws Exception
    {
        String d = sBase + "/du";
        file(d + "/f", "abc");
        file(d + "/sub/deeper/g", "12345");
        assertEquals("bytes 8 files 2 directories 3", ok("du", d).trim());
        assertEquals("as_ls:as_rm:as_du:as_mkdir:as_mv:as_cp(file)", ok("info", d).trim());
        assertEquals("as_ls:as_rm:as_du:as_mkdir:as_mv:as_cp(file):as_lnk", ok("info", d, SYMLINK).trim());
        assertEquals("bytes 8 files 2 directories 3", ok("du", d, SYMLINK).trim());
    }

    @Test
    void makesNestedDirectoryWithTimesAndKeepsExisting() throws Exception
    {
        String d = sBase + "/mkdir/a/b";
        assertEquals("created " + d, ok("mkdir", d, "parents", "mtime=1700000000000").trim());
        assertTrue(Files.isDirectory(disk(d)));
        assertTrue(ok("stat", d).startsWith("d 0 " + MTIME + " "));
        assertEquals("exists " + d, ok("mkdir", d).trim());
        fails("NO_SUCH_FILE_OR_DIRECTORY", sStandIn.run("mkdir", sBase + "/mkdir/x/y"));
        file(sBase + "/mkdir/f", "f");
        fails("PATH_ALREADY_EXISTS", sStandIn.run("mkdir", sBase + "/mkdir/f"));
    }

    @Test
    void removesFileAndPurgesOnlyWithForce() throws Exception
    {
        String d = sBase + "/rm";
        file(d + "/f", "x");
        file(d + "/sub/deep/g", "y");
        ok("rm", d + "/f");
        assertFalse(Files.exists(disk(d + "/f")));
        fails("DIRECTORY_NOT_EMPTY", sStandIn.run("rm", d));
        assertEquals("y", content(d + "/sub/deep/g"));
        ok("rm", d, "force");
        assertFalse(Files.exists(disk(d)));
    }

    @Test
    void movesAndCopiesFilesOverSmb() throws Exception
    {
        String d = sBase + "/mv";
        file(d + "/a", "aaa");
        file(d + "/b", "bb");
        Files.createDirectories(disk(d + "/cp"));
        Files.createDirectories(disk(d + "/mv"));
        ok("cp", d + "/a", d + "/a2");
        ok("mv", d + "/a2", d + "/a3");
        assertFalse(Files.exists(disk(d + "/a2")));
        assertEquals("aaa", content(d + "/a3"));
        ok("cp", d + "/a", d + "/b", d + "/cp");
        assertEquals("aaa" + "bb" + "aaa" + "bb", content(d + "/cp/a") + content(d + "/cp/b") + content(d + "/a") + content(d + "/b"));
        ok("mv", d + "/a", d + "/b", d + "/mv");
        assertEquals("aaa" + "bb", content(d + "/mv/a") + content(d + "/mv/b"));
        assertFalse(Files.exists(disk(d + "/a")) || Files.exists(disk(d + "/b")));
        fails("SESSION_OPERATION_ERROR", sStandIn.run("cp", d + "/cp", d + "/cp2"));
        fails("PATH_ALREADY_EXISTS", sStandIn.run("cp", d + "/mv/b", d + "/a3"));
        assertEquals("aaa", content(d + "/a3"));
    }

    @Test
    void readsByteRange() throws Exception
    {
        file(sBase + "/read/h.txt", "hello world");
        assertEquals("world", ok("read", sBase + "/read/h.txt", "6", "5"));
    }

    @Test
    void createsCompleteFileWithParentsAndTimes() throws Exception
    {
        byte[] data = new byte[100_000];
        new Random(5).nextBytes(data);
        String dir = sBase.substring("/share1/".length()) + "/create/x/y";
        String local = Files.write(mTmp.resolve("in"), data).toString();
        ok("create", "/share1/" + dir + "/t.bin", local, "mtime=1700000000000");
        assertArrayEquals(data, Files.readAllBytes(disk("/share1/" + dir + "/t.bin")));
        assertTrue(ok("stat", "/share1/" + dir + "/t.bin").startsWith("- 100000 " + MTIME + " "));
        // without times only the end of create takes the partial marker off
        ok("create", "/share1/" + dir + "/n.bin", local);
        URI base = URI.create("http://127.0.0.1:" + URI.create(sStandIn.uri()).getPort() + "/");
        CloudFile cf = new CloudFileClient(base, new StorageCredentialsAccountAndKey(StandIn.ACCOUNT, StandIn.KEY))
                .getShareReference("share1").getRootDirectoryReference().getDirectoryReference(dir).getFileReference("n.bin");
        cf.downloadAttributes();
        assertEquals(100_000, cf.getProperties().getLength());
        assertFalse(cf.getMetadata().containsKey("SolrafenPartialSize"), cf.getMetadata()::toString);
    }

    @Test
    void wrongKeyFailsAuthentication()
    {
        String uri = sStandIn.uri().replace(StandIn.KEY.replace("=", "%3D"), "d3Jvbmcta2V5");
        fails("SESSION_AUTHENTICATION_FAILURE", StandIn.runWith(uri, "ls", "/share1"));
    }
}
