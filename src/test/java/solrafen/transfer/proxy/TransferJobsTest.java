/*
 * End-to-end tests of the transfer command's put and get against a local server that exposes a
 * folder as Azure Files shares, checking each result directly in that folder. start() makes one
 * uniquely named test directory and one connected AzureFilesConnector, which all tests share;
 * stop() releases both and deletes the directory. put() feeds a byte stream to the command as
 * stdin. input() wraps the data so that a hook can inspect the on-disk state partway through an
 * upload. assertComplete() is the common check that an upload ended with the right bytes, no
 * partial state and, when asked, the time given by MTIME.
 */
package solrafen.transfer.proxy;

import static org.junit.jupiter.api.Assertions.*;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.clouds.azurefiles.AzureFilesErrors;
import solrafen.clouds.azurefiles.model.AzureFilesPartial;
import solrafen.frameworks.transfer.job.BaseReadJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransferJobsTest
{
    /**
     * The lastModified value that assertComplete(..., true) expects comes from this option.
     */
    private static final String MTIME = "mtime=1700000000000";

    private static StandIn sStandIn;
    private static AzureFilesConnector sConnector;
    private static String sDir;

    @BeforeAll
    static void start() throws Exception
    {
        sStandIn = new StandIn();
        // The nanoTime suffix gives every run its own directory, so files left by an earlier run
        // cannot clash with this one.
        sDir = "/share1/TransferJobsTest-" + System.nanoTime();
        // disk("") resolves to the test directory itself; the same call in stop() deletes it.
        Files.createDirectories(disk(""));
        sConnector = sStandIn.connector();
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
        // The leading "/" is cut off because Path.resolve with an absolute path would ignore
        // FOLDER; "/share1/TransferJobsTest-42" and "m" give FOLDER/share1/TransferJobsTest-42/m.
        return StandIn.FOLDER.resolve(sDir.substring(1)).resolve(pName);
    }

    private static URI uri(String pName)
    {
        return URI.create("azure-files:" + sDir + "/" + pName);
    }

    private static byte[] random(int pSize)
    {
        byte[] result = new byte[pSize];
        // Seeding with the size makes the data depend only on the size, so a failing run can be
        // repeated with the same bytes.
        new Random(pSize).nextBytes(result);
        return result;
    }

    private static StandIn.Result ok(StandIn.Result pResult)
    {
        // A non-zero exit code fails with the whole result in the message, so its output is
        // visible.
        assertEquals(0, pResult.mCode, pResult.toString());
        return pResult;
    }

    private static void fails(String pMessage, StandIn.Result pResult)
    {
        // Expects exit code 1 and pMessage somewhere in the error output, not an exact match.
        assertEquals(1, pResult.mCode, pResult.toString());
        assertTrue(pResult.mErr.contains(pMessage), pResult.toString());
    }

    private static StandIn.Result put(InputStream pIn, String pName, String... pOptions)
    {
        InputStream in = System.in;
        // The command reads its source from System.in when the source argument is "-"; the finally
        // block restores the previous stream even if run throws.
        System.setIn(pIn);
        try {
            return sStandIn.run(Stream.concat(Stream.of("put", "-", sDir + "/" + pName), Stream.of(pOptions)).toArray(String[]::new));
        } finally {
            System.setIn(in);
        }
    }

    // pData, running pHook once pAt bytes have been read
    private static InputStream input(byte[] pData, int pAt, Callable<?> pHook)
    {
        return new ByteArrayInputStream(pData) {
            private Callable<?> mHook = pHook;

            @Override
            public synchronized int read(byte[] pBytes, int pOffset, int pLength)
            {
                // pos is ByteArrayInputStream's protected read position, so the hook runs at the
                // first bulk read that starts at or after pAt, before that read returns any bytes;
                // with pAt 0 it runs before the command has seen any input. Only read(byte[], int,
                // int) is overridden, so single-byte reads never trigger it.
                if (pos >= pAt && mHook != null) {
                    try {
                        mHook.call();
                    } catch (Exception e) {
                        // read cannot throw a checked exception, so a failing hook is rethrown
                        // unchecked.
                        throw new IllegalStateException(e);
                    }
                    // Clearing the hook makes it run at most once, however many reads follow.
                    mHook = null;
                }
                return super.read(pBytes, pOffset, pLength);
            }
        };
    }

    private static void assertComplete(String pName, byte[] pData, boolean pTimes) throws Exception
    {
        assertEquals(pData.length, Files.size(disk(pName)));
        assertArrayEquals(pData, Files.readAllBytes(disk(pName)));
        // In sections() the same call is false while pieces are still missing, so true here marks
        // the upload as finished.
        assertTrue(sConnector.getFilesClient().completeFileExists(uri(pName)), "partial marker left");
        assertFalse(Files.exists(disk(pName + ".partial")));
        if (pTimes) {
            assertEquals(1700000000000L, sConnector.getFileInfo(uri(pName)).getLastModified());
        }
    }

    private static Object[] storedParts(String pName) throws IOException
    {
        // The part list is read from the .partial-file inside the target's .partial folder.
        return AzureFilesPartial.fromJson(Files.readAllBytes(disk(pName + ".partial/.partial-file")), 0L).getParts();
    }

    @Test
    void singlePut() throws Exception
    {
        byte[] data = random(3000);
        List<Boolean> seen = new ArrayList<>();
        // no target nor partial yet when the input is read
        ok(put(input(data, 0, () -> seen.add(Files.exists(disk("one")) || Files.exists(disk("one.partial")))),
                "one", "policy=SINGLE_PUT", "part-size=1k", MTIME));
        // Exactly one hook call that found neither the target nor its .partial folder: a single
        // put writes nothing before its input is read.
        assertEquals(List.of(false), seen);
        assertComplete("one", data, true);
        // No MTIME here, so assertComplete skips the time check.
        ok(put(new ByteArrayInputStream(data), "two", "size=3000", "policy=SINGLE_PUT"));
        assertComplete("two", data, false);

        // A declared 5 MB size is refused up front for a single put, and no target file is
        // created.
        fails("exceeds the maximum of a single put", put(new ByteArrayInputStream(data), "huge", "size=5m", "policy=SINGLE_PUT"));
        assertFalse(Files.exists(disk("huge")));
    }

    @Test
    void multipart() throws Exception
    {
        byte[] data = random(5000);
        List<Object> seen = new ArrayList<>();
        // After 2048 bytes (two 1k parts) have been read, the target must already exist at its
        // full declared size of 5000, and the .partial-file must list no parts yet.
        ok(put(input(data, 2048, () -> seen.addAll(List.of(Files.size(disk("m")), storedParts("m").length))),
                "m", "size=5000", "policy=MULTIPART", "part-size=1k", MTIME));
        assertEquals(List.of(5000L, 0), seen);
        assertComplete("m", data, true);

        seen.clear();
        // Without a size, the DYNAMIC upload is expected to have made the target larger than the
        // 5000 data bytes by the time 2048 have been read; assertComplete then checks that it ends
        // at exactly 5000.
        ok(put(input(data, 2048, () -> seen.add(Files.size(disk("d")) > 5000)), "d", "policy=DYNAMIC", "part-size=1k"));
        assertEquals(List.of(true), seen);
        assertComplete("d", data, false);
    }

    @Test
    void resume() throws Exception
    {
        byte[] data = random(6000);
        // Without resume, input that ends early fails the upload and removes the .partial-file.
        fails("ended after [2500] of [6000] bytes: the upload is aborted",
                put(new ByteArrayInputStream(data, 0, 2500), "r", "size=6000", "policy=MULTIPART", "part-size=1k"));
        assertFalse(Files.exists(disk("r.partial/.partial-file")));

        // With resume=true, the same 2500 bytes leave two stored 1k parts (bytes 0 to 2047); the
        // 452 bytes after them are not kept as a part.
        fails("the upload can be resumed",
                put(new ByteArrayInputStream(data, 0, 2500), "r", "size=6000", "policy=MULTIPART", "part-size=1k", "resume=true"));
        assertEquals(2, storedParts("r").length);
        // goes on at byte 2048 with the stored part size, not the one asked
        fails("the upload can be resumed",
                put(new ByteArrayInputStream(data, 0, 4500), "r", "size=6000", "policy=MULTIPART", "part-size=512", "resume=true"));
        // From byte 2048, with 1k parts, 4500 bytes of input add parts at 2048 and 3072, giving 4
        // stored parts.
        assertEquals(4, storedParts("r").length);
        // The last run needs only the rest: 6000 - 4096 = 1904 bytes, which the output must
        // report.
        StandIn.Result r = ok(put(new ByteArrayInputStream(data), "r", "size=6000", "policy=MULTIPART", "resume=true", MTIME));
        assertTrue(r.out().contains("uploaded 1904 bytes"), r.toString());
        assertComplete("r", data, true);
    }

    private static String[] section(Path pSource, String pName, String pSection)
    {
        // The endpoint comes first because runWith and Main.run take it as their first argument;
        // the section value is name:offset:length.
        return new String[] {sStandIn.uri(), "put", pSource.toString(), sDir + "/" + pName, "section=" + pName + ":" + pSection,
                "policy=MULTIPART", "part-size=1k", MTIME};
    }

    @Test
    void sections() throws Exception
    {
        byte[] data = random(5000);
        Path src = Files.write(disk("src"), data);
        for (String name : List.of("s0", "s1")) {
            // Each first section of 2000 bytes must leave the target at the full 5000 bytes but
            // not yet complete.
            ok(StandIn.runWith(section(src, name, "0:2000")));
            assertEquals(5000L, Files.size(disk(name)));
            assertFalse(sConnector.getFilesClient().completeFileExists(uri(name)));
        }
        // Uploading the last 1500 bytes out of order must leave exactly two entries in the
        // .partial folder.
        ok(StandIn.runWith(section(src, "s0", "3500:1500")));
        assertEquals(2, disk("s0.partial").toFile().list().length);
        // The middle section, bytes 2000 to 3499, closes the gap, so s0 must now be complete.
        ok(StandIn.runWith(section(src, "s0", "2000:1500")));
        assertComplete("s0", data, true);

        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Both streams go to one buffer because the two concurrent runs print at the same time;
        // the buffer is the failure message below.
        System.setOut(new PrintStream(log, true));
        System.setErr(System.out);
        List<CompletableFuture<Integer>> runs;
        try {
            // s1 already has bytes 0 to 1999 from the loop above; the other two sections run at
            // once, and whichever finishes last must complete the file.
            runs = Stream.of("2000:1500", "3500:1500")
                    .map(s -> CompletableFuture.supplyAsync(() -> Main.run(section(src, "s1", s)))).toList();
            // Joining before the finally block keeps both runs printing into the buffer and not
            // into the restored streams.
            runs.forEach(CompletableFuture::join);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        for (CompletableFuture<Integer> r : runs) {
            assertEquals(0, r.join(), log.toString());
        }
        assertComplete("s1", data, true);
    }

    @Test
    void get() throws Exception
    {
        byte[] data = random(3000);
        Files.write(disk("g"), data);
        ok(sStandIn.run("get", sDir + "/g", disk("g.out").toString()));
        assertArrayEquals(data, Files.readAllBytes(disk("g.out")));
        // With "-" as the target, the bytes go to the captured output; offset 1000 and length 16
        // must give data[1000..1015].
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 1016), ok(sStandIn.run("get", sDir + "/g", "-", "1000", "16")).mOut);
        // Offset 2000 plus length 2000 reaches past the 3000-byte file and must fail.
        fails("TRANSFER_ERROR", sStandIn.run("get", sDir + "/g", "-", "2000", "2000"));

        // a download cut short is retried from where it stopped
        AzureFilesConnector c = new AzureFilesConnector() {
            private int mCalls;

            @Override
            public Void download(URI pUri, Long pOffset, Long pLength, OutputStream pOut) throws IOException
            {
                // The first call asks for only a third of the range (2000 / 3 = 666 bytes with
                // long division); BaseReadJob must then fetch the rest, which the asserts below
                // check as bytes 500 to 2499.
                return super.download(pUri, pOffset, mCalls++ == 0 ? pLength / 3 : pLength, pOut);
            }
        };
        c.configureFromUri(URI.create(sStandIn.uri()));
        c.connect();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals(2000L, new BaseReadJob(c, AzureFilesErrors.TRANSLATOR, uri("g"), 500, 2000, bytes).call());
        assertArrayEquals(Arrays.copyOfRange(data, 500, 2500), bytes.toByteArray());
        c.disconnect();

        // bytes that the output fails to flush at the end are a failure, not a download
        OutputStream unflushed = new ByteArrayOutputStream() {
            @Override
            public void flush() throws IOException
            {
                throw new IOException("disk full");
            }
        };
        // flush fails only after all 100 bytes have been written, and call() must still throw.
        assertThrows(Exception.class, () -> new BaseReadJob(sConnector, AzureFilesErrors.TRANSLATOR, uri("g"), 0, 100, unflushed).call());
    }

    @Test
    void partFails() throws Exception
    {
        byte[] data = random(5000);
        // The hook deletes the target after 2048 bytes have been read, so a later part write
        // fails; with one retry allowed, the run must end with this error and remove the
        // .partial-file.
        fails("TRANSFER_ERROR: StorageException", put(input(data, 2048, () -> Files.deleteIfExists(disk("f"))), "f",
                "size=5000", "policy=MULTIPART", "part-size=1k", "solrafen.azure-files.job.max-retry-count=1"));
        assertFalse(Files.exists(disk("f.partial/.partial-file")));
    }
}
