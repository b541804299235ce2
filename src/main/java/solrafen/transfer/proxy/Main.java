package solrafen.transfer.proxy;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.frameworks.browse.AbstractBrowseSession;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.HasDu;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.transfer.proxy.session.AzureFilesProxySession;
import solrafen.transfer.proxy.session.BaseProxySession.SessionConfig;
import solrafen.transfer.proxy.session.BaseProxySession.SessionKey;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Runs one command on a storage through an Azure Files trap session:
 * {@code SESSION-URI COMMAND [ARGUMENT...] [NAME=VALUE...]}. PATH arguments are paths on the
 * storage, share first; "/" is the account. A NAME with a '.' is a setting of the session, other
 * NAME=VALUE are options of the command. Failures go to stderr with their error code, exit code 1.
 */
public class Main
{
    private static final String USAGE = "Usage: SESSION-URI COMMAND [ARGUMENT...] [NAME=VALUE...]\n"
            + "  SESSION-URI: azure-files://ACCOUNT:KEY@HOST:PORT[?SETTING=VALUE...] or a storage access URI\n"
            + "  info PATH | ls PATH [GLOB] | lsb PATH [MARKER] [recursive] [meta] | stat PATH | du PATH\n"
            + "  mkdir PATH [parents] [mtime=MILLIS] | rm PATH [force] | mv SRC... DEST | cp SRC... DEST\n"
            + "  read PATH OFFSET LENGTH | create PATH LOCALFILE [mtime=MILLIS]\n"
            + "  put LOCALFILE|- PATH [size=BYTES] [policy=SINGLE_PUT|MULTIPART|DYNAMIC] [part-size=BYTES]\n"
            + "      [resume=true] [section=UID:START:LENGTH] [id=ID] [mtime=MILLIS]\n"
            + "  get PATH LOCALFILE|- [OFFSET LENGTH]";

    private static final int CHUNK_SIZE = 64 * 1024;

    private final PrintStream mOut;
    private final String mScheme;
    private final List<String> mArgs = new ArrayList<String>();
    private final Properties mOptions = new Properties();
    private final StringBuilder mSettings = new StringBuilder();

    private Main(URI pSessionUri, String[] pArgs, PrintStream pOut)
    {
        mOut = pOut;
        mScheme = pSessionUri.getScheme();
        for (int i = 2; i < pArgs.length; i++) {
            String a = pArgs[i];
            int eq = a.indexOf('=');
            if (eq > 0 && !a.startsWith("/")) {
                String name = a.substring(0, eq);
                if (name.indexOf('.') >= 0) {
                    mSettings.append(a).append('\n');
                } else {
                    mOptions.setProperty(name, a.substring(eq + 1));
                }
            } else {
                mArgs.add(a);
            }
        }
    }

    public static void main(String[] pArgs)
    {
        System.exit(run(pArgs));
    }

    static int run(String[] pArgs)
    {
        if (pArgs.length < 2) {
            System.err.println(USAGE);
            return 1;
        }
        TrapServices services = null;
        try {
            URI sessionUri = new URI(pArgs[0]);
            Main main = new Main(sessionUri, pArgs, System.out);
            AzureFilesConnector.initializeService();
            services = new TrapServices(TrapServices.TRANSFER_THREADS_DEF);
            AzureFilesProxySession session = new AzureFilesProxySession(services, new SessionKey(sessionUri),
                    new SessionConfig(0L), main.mSettings.toString());
            try {
                main.execute(session, pArgs[1]);
            } finally {
                session.close();
            }
            return 0;
        } catch (BrowseException e) {
            System.err.println(e.getBrowseErrCode() + ": " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
        } catch (TrapException e) {
            System.err.println(e.getError() + ": " + e.getMessage());
        } catch (Exception e) {
            System.err.println("ERROR: " + e);
        } finally {
            if (services != null) {
                services.shutdown();
            }
        }
        return 1;
    }

    private String arg(int pIndex) throws TrapException
    {
        if (pIndex >= mArgs.size()) {
            throw new TrapException(TrapError.INVALID_REQUEST, "Missing argument " + (pIndex + 1) + "\n" + USAGE, null);
        }
        return mArgs.get(pIndex);
    }

    private boolean flag(String pName)
    {
        return mArgs.contains(pName);
    }

    private URI toUri(String pPath) throws TrapException
    {
        if (!pPath.startsWith("/")) {
            throw new TrapException(TrapError.INVALID_REQUEST, "A path starts with '/': [" + pPath + "]", null);
        }
        return RemoteFile.replacePath(URI.create(mScheme + ":/"), pPath, false, false);
    }

    private StatTimes times()
    {
        String mtime = mOptions.getProperty("mtime");
        return mtime == null ? null : new StatTimes(Long.parseLong(mtime), 0L, 0L);
    }

    private void print(RemoteFile pFile)
    {
        FileInfo fi = pFile.getFileInfo();
        String mtime = fi.getLastModified() > 0 ? Instant.ofEpochMilli(fi.getLastModified()).toString() : "-";
        mOut.println((fi.isDirectory() ? "d" : "-") + " " + fi.getLength() + " " + mtime + " " + pFile.getURI().getPath());
    }

    private void print(RemoteLs pLs)
    {
        if (pLs.getRemoteFiles() != null) {
            for (RemoteFile rf : pLs.getRemoteFiles()) {
                print(rf);
            }
        } else if (pLs.getRemoteFile() != null) {
            print(pLs.getRemoteFile());
        }
    }

    private void execute(AzureFilesProxySession pSession, String pCommand) throws Exception
    {
        switch (pCommand) {
        case "info": {
            URI uri = toUri(arg(0));
            mOut.println(pSession.browse((AbstractBrowseSession s) -> s.remoteInfo(uri)));
            break;
        }
        case "ls": {
            URI uri = toUri(arg(0));
            FileSet filter = mArgs.size() > 1 ? new FileSet(arg(1)) : null;
            print(pSession.browse((AbstractBrowseSession s) -> s.remoteLs(uri, filter)));
            break;
        }
        case "lsb": {
            URI uri = toUri(arg(0));
            String marker = null;
            for (String a : mArgs.subList(1, mArgs.size())) {
                if (!a.equals("recursive") && !a.equals("meta")) {
                    marker = a;
                }
            }
            String m = marker;
            RemoteLs ls = pSession.browse((AbstractBrowseSession s) -> s.remoteLsBatch(uri, m, flag("recursive"), flag("meta")));
            print(ls);
            if (ls.getNextMarker() != null) {
                mOut.println("next-marker " + ls.getNextMarker());
            }
            break;
        }
        case "stat": {
            URI uri = toUri(arg(0));
            print(pSession.browse((AbstractBrowseSession s) -> s.remoteStat(uri, false)).getRemoteFile());
            break;
        }
        case "du": {
            URI uri = toUri(arg(0));
            HasDu du = pSession.browse((AbstractBrowseSession s) -> s.remoteDu(uri, null));
            mOut.println("bytes " + du.getBytes() + " files " + du.getFileCount() + " directories " + du.getDirectoryCount());
            break;
        }
        case "mkdir": {
            URI uri = toUri(arg(0));
            StatTimes times = times();
            boolean created = pSession.browse((AbstractBrowseSession s) -> s.remoteMkdir(uri, flag("parents"), times));
            mOut.println(created ? "created " + uri.getPath() : "exists " + uri.getPath());
            break;
        }
        case "rm": {
            URI uri = toUri(arg(0));
            pSession.browse((AbstractBrowseSession s) -> {
                s.remoteRm(uri, flag("force"));
                return null;
            });
            mOut.println("removed " + uri.getPath());
            break;
        }
        case "mv":
        case "cp": {
            arg(1);
            URI[] sources = new URI[mArgs.size() - 1];
            for (int i = 0; i < sources.length; i++) {
                sources[i] = toUri(mArgs.get(i));
            }
            URI dest = toUri(mArgs.get(mArgs.size() - 1));
            boolean move = pCommand.equals("mv");
            pSession.browse((AbstractBrowseSession s) -> {
                if (move) {
                    s.remoteMv(sources, dest);
                } else {
                    s.remoteCp(sources, dest);
                }
                return null;
            });
            mOut.println((move ? "moved to " : "copied to ") + dest.getPath());
            break;
        }
        case "read": {
            URI uri = toUri(arg(0));
            long offset = Long.parseLong(arg(1));
            int length = Integer.parseInt(arg(2));
            DataBuffer buffer = pSession.browse((AbstractBrowseSession s) -> s.remoteRead(uri, new DataBuffer(), offset, length));
            mOut.write(buffer.toByteArray());
            mOut.flush();
            break;
        }
        case "create": {
            URI uri = toUri(arg(0));
            DataBuffer buffer = new DataBuffer(Files.readAllBytes(Paths.get(arg(1))));
            StatTimes times = times();
            pSession.browse((AbstractBrowseSession s) -> {
                s.remoteCreate(uri, buffer, times, null);
                return null;
            });
            mOut.println("created " + uri.getPath() + " " + buffer.getLength());
            break;
        }
        case "put":
            put(pSession);
            break;
        case "get": {
            URI uri = toUri(arg(0));
            long offset = mArgs.size() > 2 ? Long.parseLong(arg(2)) : 0L;
            long length = mArgs.size() > 2 ? Long.parseLong(arg(3)) : -1L;
            if (arg(1).equals("-")) {
                pSession.download(uri, offset, length, mOut);
                mOut.flush();
            } else {
                long n;
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(Paths.get(arg(1))))) {
                    n = pSession.download(uri, offset, length, out);
                }
                mOut.println("downloaded " + n + " bytes from " + uri.getPath());
            }
            break;
        }
        default:
            throw new TrapException(TrapError.INVALID_REQUEST, "Unknown command [" + pCommand + "]\n" + USAGE, null);
        }
    }

    private void put(AzureFilesProxySession pSession) throws Exception
    {
        String local = arg(0);
        URI uri = toUri(arg(1));
        TransferSection section = null;
        if (mOptions.containsKey("section")) {
            // UID:START:LENGTH, the uid may hold ':'
            String spec = mOptions.getProperty("section");
            int l = spec.lastIndexOf(':');
            int s = spec.lastIndexOf(':', l - 1);
            if (s <= 0) {
                throw new TrapException(TrapError.INVALID_REQUEST, "A section is UID:START:LENGTH, not [" + spec + "]", null);
            }
            section = new TransferSection(spec.substring(0, s), Long.parseLong(spec.substring(s + 1, l)),
                    Long.parseLong(spec.substring(l + 1)));
        }
        long size = -1L;
        InputStream in;
        if (local.equals("-")) {
            in = System.in;
        } else {
            Path path = Paths.get(local);
            size = Files.size(path);
            in = new BufferedInputStream(Files.newInputStream(path));
            // a local file holds the whole file: its section is sent
            if (section != null) {
                in.skipNBytes(section.getStartOffset());
            }
        }
        // sizes in bytes, or with a k, m or g suffix
        ConfigProps options = new ConfigProps(mOptions);
        size = options.getByteSizeProperty("size", size);
        TrapTransfer transfer = new TrapTransfer(
                mOptions.getProperty("id", UUID.randomUUID().toString()),
                uri,
                size,
                CHUNK_SIZE,
                options.getByteSizeProperty("part-size", 0L),
                TrapTransfer.UploadPolicy.valueOf(mOptions.getProperty("policy", "DYNAMIC").toUpperCase()));
        transfer.setAllowResume(options.getBoolProperty("resume", false));
        transfer.setTimeStamps(times());
        transfer.setTransferSection(section);
        long n;
        try (InputStream is = in) {
            n = pSession.upload(transfer, is);
        }
        mOut.println("uploaded " + n + " bytes to " + uri.getPath());
    }
}
