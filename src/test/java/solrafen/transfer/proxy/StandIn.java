package solrafen.transfer.proxy;

import solrafen.clouds.azurefiles.AzureFilesConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The Azure Files stand-in (stubs/AzureFilesServer.java, default package, so reached by
 * reflection) started in-process on the folder that the README test command serves over Samba,
 * and the start's commands run against it as the program runs them.
 */
public final class StandIn
{
    public static final Path FOLDER = Paths.get("/tmp/backend-it");
    public static final String ACCOUNT = "devacct";
    public static final String KEY = "a2V5LWZvci10aGUtc3RhbmQtaW4tb25seQ==";

    private final Object mServer;
    private final String mUri;

    public StandIn() throws Exception
    {
        mServer = Class.forName("AzureFilesServer").getConstructor(Path.class, int.class, String.class, String.class)
                .newInstance(FOLDER, 0, ACCOUNT, KEY);
        call("start");
        mUri = "azure-files://" + ACCOUNT + ":" + KEY.replace("=", "%3D") + "@127.0.0.1:" + call("getPort");
    }

    private Object call(String pMethod) throws Exception
    {
        Method m = mServer.getClass().getMethod(pMethod);
        return m.invoke(mServer);
    }

    public void stop() throws Exception
    {
        call("stop");
    }

    /** The session URI of the stand-in: azure-files://ACCOUNT:KEY@127.0.0.1:PORT */
    public String uri()
    {
        return mUri;
    }

    /** A connector on the stand-in, configured and connected as the proxy session does it. */
    public AzureFilesConnector connector() throws Exception
    {
        AzureFilesConnector result = new AzureFilesConnector();
        result.configureFromUri(URI.create(mUri));
        result.connect();
        return result;
    }

    /** Removes a folder a test made under FOLDER, with all it holds. */
    public static void delete(Path pFolder) throws IOException
    {
        try (Stream<Path> s = Files.walk(pFolder)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Runs the start with this session URI and the command and its arguments. */
    public Result run(String... pArgs)
    {
        String[] args = new String[pArgs.length + 1];
        args[0] = mUri;
        System.arraycopy(pArgs, 0, args, 1, pArgs.length);
        return runWith(args);
    }

    /** Runs the start with the whole command line, session URI first. */
    public static Result runWith(String... pArgs)
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        int code;
        try {
            System.setOut(new PrintStream(o, true));
            System.setErr(new PrintStream(e, true));
            code = Main.run(pArgs);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new Result(code, o.toByteArray(), e.toString(), Arrays.toString(pArgs));
    }

    public static final class Result
    {
        public final int mCode;
        public final byte[] mOut;
        public final String mErr;
        private final String mArgs;

        Result(int pCode, byte[] pOut, String pErr, String pArgs)
        {
            mCode = pCode;
            mOut = pOut;
            mErr = pErr;
            mArgs = pArgs;
        }

        public String out()
        {
            return new String(mOut);
        }

        @Override
        public String toString()
        {
            return mArgs + " -> " + mCode + "\n" + out() + "\n" + mErr;
        }
    }
}
