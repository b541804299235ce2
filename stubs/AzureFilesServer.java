// Stand-in for the Azure Files REST service, for local runs and tests; not the service itself.
// Serves a folder over HTTP on 127.0.0.1: each top-level sub-folder is a share, directories and
// files are the real ones on disk (so Samba can serve the same tree). Every request must carry a
// valid SharedKey signature for the account and key. Metadata is kept in memory.
// Run: java stubs/AzureFilesServer.java FOLDER PORT ACCOUNT BASE64KEY   (PORT 0 = any free port)

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AzureFilesServer {
    private static final DateTimeFormatter sHttpDate = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter sSmbTime = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern sRange = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String META = "x-ms-meta-";

    private final Path mRoot;
    private final int mRequestedPort;
    private final String mAccount;
    private final byte[] mKey;
    // Metadata by the file key (device and inode) of the file or directory, so a rename over SMB
    // keeps it; create and delete over REST reset it.
    private final Map<Object, Map<String, String>> mMetadata = new ConcurrentHashMap<>();
    private final Set<Socket> mConnections = ConcurrentHashMap.newKeySet();
    private ServerSocket mServer;
    private ExecutorService mThreads;

    public AzureFilesServer(Path pFolder, int pPort, String pAccount, String pBase64Key) {
        mRoot = pFolder.toAbsolutePath().normalize();
        mRequestedPort = pPort;
        mAccount = pAccount;
        mKey = Base64.getDecoder().decode(pBase64Key);
    }

    public synchronized void start() throws IOException {
        mServer = new ServerSocket(mRequestedPort, 50, InetAddress.getLoopbackAddress());
        mThreads = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "azure-files-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        ServerSocket server = mServer;
        mThreads.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    mConnections.add(socket);
                    mThreads.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public synchronized void stop() {
        try {
            mServer.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket socket : mConnections) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        mThreads.shutdownNow();
    }

    public static void main(String[] pArgs) throws Exception {
        if (pArgs.length != 4) {
            System.err.println("usage: java AzureFilesServer.java FOLDER PORT ACCOUNT BASE64KEY");
            System.exit(2);
        }
        AzureFilesServer server = new AzureFilesServer(Paths.get(pArgs[0]), Integer.parseInt(pArgs[1]), pArgs[2], pArgs[3]);
        server.start();
        System.out.println("Azure Files stand-in listening on http://127.0.0.1:" + server.getPort() + "/ for account " + pArgs[2] + ", folder " + server.mRoot);
        Thread.currentThread().join();
    }

    // One connection, kept alive for as many requests as the client sends.
    private void serve(Socket pSocket) {
        try (Socket socket = pSocket;
             InputStream in = new BufferedInputStream(socket.getInputStream());
             OutputStream out = new BufferedOutputStream(socket.getOutputStream())) {
            Request request;
            while ((request = Request.read(in)) != null) {
                handle(request).write(out, request.mMethod.equals("HEAD"));
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what is not HTTP
        } finally {
            mConnections.remove(pSocket);
        }
    }

    private Response handle(Request pRequest) {
        String requestId = UUID.randomUUID().toString();
        Response result;
        try {
            if (!authenticated(pRequest)) {
                throw new Failure(403, "AuthenticationFailed", "Server failed to authenticate the request. Make sure the value of Authorization header is formed correctly including the signature.");
            }
            result = dispatch(pRequest);
        } catch (Failure f) {
            result = error(f.mStatus, f.mCode, f.getMessage(), requestId);
        } catch (IOException | RuntimeException e) {
            result = error(500, "InternalError", "The server encountered an internal error: " + e, requestId);
        }
        result.mHeaders.put("x-ms-request-id", requestId);
        result.mHeaders.put("x-ms-version", pRequest.header("x-ms-version") == null ? "2019-02-02" : pRequest.header("x-ms-version"));
        result.mHeaders.put("Date", sHttpDate.format(Instant.now()));
        result.mHeaders.put("Server", "Azure-Files-Stand-In");
        return result;
    }

    private static Response error(int pStatus, String pCode, String pMessage, String pRequestId) {
        Response result = new Response(pStatus, pMessage);
        result.mHeaders.put("x-ms-error-code", pCode);
        result.mHeaders.put("Content-Type", "application/xml");
        result.mBody = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + pCode + "</Code><Message>" + xml(pMessage)
                        + "\nRequestId:" + pRequestId + "\nTime:" + sSmbTime.format(Instant.now()) + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
        return result;
    }

    // SharedKey: HMAC-SHA256 with the account key over the string-to-sign of the request.
    private boolean authenticated(Request pRequest) throws IOException {
        String auth = pRequest.header("Authorization");
        String prefix = "SharedKey " + mAccount + ":";
        if (auth == null || !auth.startsWith(prefix)) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mKey, "HmacSHA256"));
            byte[] expected = mac.doFinal(stringToSign(pRequest).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(auth.substring(prefix.length())));
        } catch (IllegalArgumentException e) {
            return false;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The date is only signed, never compared with the clock, while Azure Files rejects requests
     * whose date is more than about 15 minutes off.
     */
    private String stringToSign(Request pRequest) {
        StringBuilder result = new StringBuilder(pRequest.mMethod);
        String length = pRequest.header("Content-Length");
        String date = pRequest.header("x-ms-date") == null ? pRequest.header("Date") : null;
        String[] standard = {pRequest.header("Content-Encoding"), pRequest.header("Content-Language"), "0".equals(length) ? null : length,
                             pRequest.header("Content-MD5"), pRequest.header("Content-Type"), date, pRequest.header("If-Modified-Since"),
                             pRequest.header("If-Match"), pRequest.header("If-None-Match"), pRequest.header("If-Unmodified-Since"), pRequest.header("Range")};
        for (String value : standard) {
            result.append('\n').append(value == null ? "" : value);
        }
        TreeMap<String, String> msHeaders = new TreeMap<>();
        pRequest.mHeaders.forEach((k, v) -> {
            if (k.toLowerCase(Locale.ROOT).startsWith("x-ms-")) {
                msHeaders.put(k.toLowerCase(Locale.ROOT), v);
            }
        });
        msHeaders.forEach((k, v) -> result.append('\n').append(k).append(':').append(v));
        result.append("\n/").append(mAccount).append(pRequest.mRawPath);
        pRequest.mQuery.forEach((k, v) -> result.append('\n').append(k).append(':').append(String.join(",", v.stream().sorted().toList())));
        return result.toString();
    }

    private Response dispatch(Request pRequest) throws IOException {
        List<String> segments = new ArrayList<>();
        for (String raw : pRequest.mRawPath.split("/")) {
            if (raw.isEmpty()) {
                continue;
            }
            String segment = decode(raw);
            if (segment.equals(".") || segment.equals("..") || segment.contains("/")) {
                throw new Failure(400, "InvalidResourceName", "The specified resource name contains invalid characters.");
            }
            segments.add(segment);
        }
        String restype = pRequest.query("restype");
        String comp = pRequest.query("comp");
        // HEAD is answered as GET, without the body
        String op = (pRequest.mMethod.equals("HEAD") ? "GET" : pRequest.mMethod) + (comp == null ? "" : "?" + comp);

        if (segments.isEmpty()) {
            if (op.equals("GET?list")) {
                return listShares(pRequest);
            }
            throw notImplemented();
        }
        Path share = mRoot.resolve(segments.get(0));
        if (!Files.isDirectory(share)) {
            throw new Failure(404, "ShareNotFound", "The specified share does not exist.");
        }
        if ("share".equals(restype)) {
            if (segments.size() == 1 && op.equals("GET")) {
                Response result = new Response(200, "OK");
                entityHeaders(result, attributes(share));
                // The quota is always 5120 in this stub, while Azure Files reports the quota
                // configured for the share.
                result.mHeaders.put("x-ms-share-quota", "5120");
                return result;
            }
            throw notImplemented();
        }
        Path target = share;
        for (String segment : segments.subList(1, segments.size())) {
            target = target.resolve(segment);
        }
        if (segments.size() > 1 && !Files.isDirectory(target.getParent())) {
            throw new Failure(404, "ParentNotFound", "The specified parent path does not exist.");
        }

        if ("directory".equals(restype)) {
            switch (op) {
                // SMB headers sent on create, such as creation time or permission, are ignored
                // here; Azure Files applies them.
                case "PUT": return createDirectory(pRequest, target);
                case "PUT?metadata": return setMetadata(pRequest, directory(target));
                case "GET": return properties(directory(target), true);
                case "GET?list": return listDirectory(pRequest, directory(target), segments);
                case "DELETE": return deleteDirectory(directory(target), share);
                default: throw notImplemented();
            }
        } else if (restype == null && segments.size() > 1) {
            switch (op) {
                // The x-ms-type header is not checked here, while Azure Files requires it to be
                // "file" on Create File.
                case "PUT": return createFile(pRequest, target);
                case "PUT?range": return putRange(pRequest, file(target));
                case "PUT?properties": return setProperties(pRequest, file(target));
                case "PUT?metadata": return setMetadata(pRequest, file(target));
                case "GET": return getFile(pRequest, file(target));
                case "DELETE": return deleteFile(file(target));
                default: throw notImplemented();
            }
        }
        throw notImplemented();
    }

    private Response listShares(Request pRequest) throws IOException {
        List<Path> shares;
        try (Stream<Path> list = Files.list(mRoot)) {
            shares = list.filter(Files::isDirectory).sorted().toList();
        }
        boolean withMetadata = "metadata".equals(pRequest.query("include"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults ServiceEndpoint=\"http://127.0.0.1:" + getPort() + "/\">");
        String next = page(pRequest, shares, xml, "Shares", (share, out) -> {
            BasicFileAttributes attributes = attributes(share);
            out.append("<Share><Name>").append(xml(share.getFileName().toString())).append("</Name><Properties><Last-Modified>")
               .append(sHttpDate.format(attributes.lastModifiedTime().toInstant())).append("</Last-Modified><Etag>").append(etag(attributes))
               .append("</Etag><Quota>5120</Quota></Properties>");
            if (withMetadata) {
                out.append("<Metadata>");
                metadata(attributes).forEach((k, v) -> out.append('<').append(k).append('>').append(xml(v)).append("</").append(k).append('>'));
                out.append("</Metadata>");
            }
            out.append("</Share>");
        });
        xml.append("<NextMarker>").append(xml(next)).append("</NextMarker></EnumerationResults>");
        return xmlResponse(xml);
    }

    private Response listDirectory(Request pRequest, Path pDirectory, List<String> pSegments) throws IOException {
        List<Path> entries;
        try (Stream<Path> list = Files.list(pDirectory)) {
            entries = list.sorted().toList();
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults ServiceEndpoint=\"http://127.0.0.1:" + getPort()
                                              + "/\" ShareName=\"" + xml(pSegments.get(0)) + "\" DirectoryPath=\"" + xml(String.join("/", pSegments.subList(1, pSegments.size()))) + "\">");
        String next = page(pRequest, entries, xml, "Entries", (entry, out) -> {
            String name = xml(entry.getFileName().toString());
            if (Files.isDirectory(entry)) {
                out.append("<Directory><Name>").append(name).append("</Name><Properties /></Directory>");
            } else {
                out.append("<File><Name>").append(name).append("</Name><Properties><Content-Length>").append(Files.size(entry)).append("</Content-Length></Properties></File>");
            }
        });
        xml.append("<NextMarker>").append(xml(next)).append("</NextMarker></EnumerationResults>");
        return xmlResponse(xml);
    }

    // Writes one page of pItems (in name order, from the name given as marker on) and returns the
    // marker of the next page: the name of its first item, or "" when none is left.
    private static String page(Request pRequest, List<Path> pItems, StringBuilder pXml, String pElement, Entry pEntry) throws IOException {
        String marker = pRequest.query("marker");
        String max = pRequest.query("maxresults");
        int maxResults = max == null ? 5000 : Integer.parseInt(max);
        if (maxResults < 1) {
            throw new Failure(400, "OutOfRangeQueryParameterValue", "One of the query parameters specified in the request URI is outside the permissible range.");
        }
        if (marker != null) {
            pXml.append("<Marker>").append(xml(marker)).append("</Marker>");
        }
        if (max != null) {
            pXml.append("<MaxResults>").append(maxResults).append("</MaxResults>");
        }
        pXml.append('<').append(pElement).append('>');
        int count = 0;
        String next = "";
        for (Path item : pItems) {
            String name = item.getFileName().toString();
            if (marker != null && name.compareTo(marker) < 0) {
                continue;
            }
            if (count++ == maxResults) {
                next = name;
                break;
            }
            pEntry.write(item, pXml);
        }
        pXml.append("</").append(pElement).append('>');
        return next;
    }

    private Response createDirectory(Request pRequest, Path pTarget) throws IOException {
        if (Files.exists(pTarget)) {
            throw new Failure(409, "ResourceAlreadyExists", "The specified resource already exists.");
        }
        Files.createDirectory(pTarget);
        BasicFileAttributes attributes = attributes(pTarget);
        mMetadata.put(attributes.fileKey(), pRequest.metadata());
        Response result = new Response(201, "Created");
        entityHeaders(result, attributes);
        return result;
    }

    private Response deleteDirectory(Path pDirectory, Path pShare) throws IOException {
        if (pDirectory.equals(pShare)) {
            throw new Failure(409, "CannotDeleteFileOrDirectory", "An attempt has been made to remove a file or directory that can't be deleted.");
        }
        try (Stream<Path> list = Files.list(pDirectory)) {
            if (list.findAny().isPresent()) {
                throw new Failure(409, "DirectoryNotEmpty", "The specified directory is not empty.");
            }
        }
        mMetadata.remove(attributes(pDirectory).fileKey());
        Files.delete(pDirectory);
        return new Response(202, "Accepted");
    }

    // A new file of the given size (sparse), replacing one that is there.
    private Response createFile(Request pRequest, Path pTarget) throws IOException {
        if (Files.isDirectory(pTarget)) {
            throw new Failure(409, "ResourceTypeMismatch", "The specified resource type does not match the type of the existing resource.");
        }
        long size = Long.parseLong(required(pRequest, "x-ms-content-length"));
        try (RandomAccessFile file = new RandomAccessFile(pTarget.toFile(), "rw")) {
            file.setLength(0);
            file.setLength(size);
        }
        BasicFileAttributes attributes = attributes(pTarget);
        mMetadata.put(attributes.fileKey(), pRequest.metadata());
        Response result = new Response(201, "Created");
        entityHeaders(result, attributes);
        return result;
    }

    /**
     * x-ms-write is never read, so every request writes its body, and a range has no 4 MiB cap;
     * Azure Files requires x-ms-write to be "update" or "clear" and limits one range to 4 MiB.
     */
    private Response putRange(Request pRequest, Path pFile) throws IOException {
        Matcher range = sRange.matcher(required(pRequest, "x-ms-range"));
        if (!range.matches() || range.group(2).isEmpty()) {
            throw new Failure(400, "InvalidHeaderValue", "The value for one of the HTTP headers is not in the correct format.");
        }
        long start = Long.parseLong(range.group(1));
        long end = Long.parseLong(range.group(2));
        if (end < start || end >= Files.size(pFile)) {
            throw new Failure(416, "InvalidRange", "The range specified is invalid for the current size of the resource.");
        }
        if (pRequest.mBody.length != end - start + 1) {
            throw new Failure(400, "InvalidHeaderValue", "The value for one of the HTTP headers is not in the correct format.");
        }
        try (FileChannel channel = FileChannel.open(pFile, StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ByteBuffer.wrap(pRequest.mBody);
            while (buffer.hasRemaining()) {
                channel.write(buffer, start + buffer.position());
            }
        }
        Response result = new Response(201, "Created");
        entityHeaders(result, attributes(pFile));
        return result;
    }

    // Set File Properties: only the length (x-ms-content-length, a resize) is kept.
    private Response setProperties(Request pRequest, Path pFile) throws IOException {
        // Content headers and SMB times sent on Set File Properties are dropped, whereas Azure
        // Files stores them and returns them later.
        String length = pRequest.header("x-ms-content-length");
        if (length != null) {
            try (RandomAccessFile file = new RandomAccessFile(pFile.toFile(), "rw")) {
                file.setLength(Long.parseLong(length));
            }
        }
        Response result = new Response(200, "OK");
        entityHeaders(result, attributes(pFile));
        return result;
    }

    private Response setMetadata(Request pRequest, Path pTarget) throws IOException {
        BasicFileAttributes attributes = attributes(pTarget);
        mMetadata.put(attributes.fileKey(), pRequest.metadata());
        Response result = new Response(200, "OK");
        entityHeaders(result, attributes);
        return result;
    }

    private Response properties(Path pTarget, boolean pDirectory) throws IOException {
        BasicFileAttributes attributes = attributes(pTarget);
        Response result = new Response(200, "OK");
        entityHeaders(result, attributes);
        metadata(attributes).forEach((k, v) -> result.mHeaders.put(META + k, v));
        if (!pDirectory) {
            result.mHeaders.put("x-ms-type", "File");
            // The content type is always application/octet-stream here, not the one a client
            // stored, as Azure Files would return.
            result.mHeaders.put("Content-Type", "application/octet-stream");
            result.mFile = pTarget;
            result.mLength = attributes.size();
        }
        return result;
    }

    // The whole file, or the part named by x-ms-range (or Range); HEAD gets the same headers.
    private Response getFile(Request pRequest, Path pFile) throws IOException {
        Response result = properties(pFile, false);
        String rangeHeader = pRequest.header("x-ms-range") != null ? pRequest.header("x-ms-range") : pRequest.header("Range");
        if (rangeHeader != null) {
            Matcher range = sRange.matcher(rangeHeader);
            if (!range.matches()) {
                throw new Failure(400, "InvalidHeaderValue", "The value for one of the HTTP headers is not in the correct format.");
            }
            long size = result.mLength;
            long start = Long.parseLong(range.group(1));
            long end = range.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(range.group(2)), size - 1);
            if (start >= size || end < start) {
                throw new Failure(416, "InvalidRange", "The range specified is invalid for the current size of the resource.");
            }
            result.mStatus = 206;
            result.mReason = "Partial Content";
            result.mHeaders.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
            result.mOffset = start;
            result.mLength = end - start + 1;
        }
        result.mHeaders.put("Accept-Ranges", "bytes");
        return result;
    }

    private Response deleteFile(Path pFile) throws IOException {
        mMetadata.remove(attributes(pFile).fileKey());
        Files.delete(pFile);
        return new Response(202, "Accepted");
    }

    private static Path directory(Path pPath) {
        if (!Files.isDirectory(pPath)) {
            throw new Failure(404, "ResourceNotFound", "The specified resource does not exist.");
        }
        return pPath;
    }

    private static Path file(Path pPath) {
        if (!Files.isRegularFile(pPath)) {
            throw new Failure(404, "ResourceNotFound", "The specified resource does not exist.");
        }
        return pPath;
    }

    private static String required(Request pRequest, String pHeader) {
        String result = pRequest.header(pHeader);
        if (result == null) {
            throw new Failure(400, "MissingRequiredHeader", "An HTTP header that's mandatory for this request is not specified.");
        }
        return result;
    }

    private static Failure notImplemented() {
        return new Failure(501, "NotImplemented", "The stand-in does not implement this operation.");
    }

    private static BasicFileAttributes attributes(Path pPath) throws IOException {
        return Files.readAttributes(pPath, BasicFileAttributes.class);
    }

    private Map<String, String> metadata(BasicFileAttributes pAttributes) {
        return mMetadata.getOrDefault(pAttributes.fileKey(), Map.of());
    }

    private static String etag(BasicFileAttributes pAttributes) {
        return "\"0x" + Long.toHexString(pAttributes.lastModifiedTime().to(TimeUnit.NANOSECONDS)).toUpperCase(Locale.ROOT)
               + Long.toHexString(pAttributes.size()).toUpperCase(Locale.ROOT) + "\"";
    }

    // ETag, Last-Modified and the SMB properties the SDK reads back for files and directories.
    private static void entityHeaders(Response pResponse, BasicFileAttributes pAttributes) {
        FileTime modified = pAttributes.lastModifiedTime();
        pResponse.mHeaders.put("ETag", etag(pAttributes));
        pResponse.mHeaders.put("Last-Modified", sHttpDate.format(modified.toInstant()));
        // The attributes are fixed to Directory or Archive, and the change time equals the
        // last-write time, unlike Azure Files, which reports the stored values.
        pResponse.mHeaders.put("x-ms-file-attributes", pAttributes.isDirectory() ? "Directory" : "Archive");
        pResponse.mHeaders.put("x-ms-file-creation-time", sSmbTime.format(pAttributes.creationTime().toInstant()));
        pResponse.mHeaders.put("x-ms-file-last-write-time", sSmbTime.format(modified.toInstant()));
        pResponse.mHeaders.put("x-ms-file-change-time", sSmbTime.format(modified.toInstant()));
    }

    private static Response xmlResponse(StringBuilder pXml) {
        Response result = new Response(200, "OK");
        result.mHeaders.put("Content-Type", "application/xml");
        result.mBody = pXml.toString().getBytes(StandardCharsets.UTF_8);
        return result;
    }

    private static String xml(String pText) {
        return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    // Keeps a '+' as it is, as the SDK encodes a space as %20.
    private static String decode(String pText) {
        return URLDecoder.decode(pText.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private interface Entry {
        void write(Path pItem, StringBuilder pXml) throws IOException;
    }

    private static class Failure extends RuntimeException {
        private final int mStatus;
        private final String mCode;

        Failure(int pStatus, String pCode, String pMessage) {
            super(pMessage);
            mStatus = pStatus;
            mCode = pCode;
        }
    }

    private static class Request {
        private String mMethod;
        private String mRawPath;
        // Query parameters by lower-case name, values decoded; headers with the case they came with.
        private final TreeMap<String, List<String>> mQuery = new TreeMap<>();
        private final TreeMap<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private byte[] mBody;

        // Null at the end of the connection.
        static Request read(InputStream pIn) throws IOException {
            String line = readLine(pIn);
            if (line == null) {
                return null;
            }
            Request result = new Request();
            String[] parts = line.split(" ");
            result.mMethod = parts[0];
            String target = parts[1];
            int query = target.indexOf('?');
            result.mRawPath = query < 0 ? target : target.substring(0, query);
            if (query >= 0) {
                // A parameter without a value is left out, as the SDK leaves it out of what it signs.
                for (String parameter : target.substring(query + 1).split("&")) {
                    int eq = parameter.indexOf('=');
                    if (eq < 0 || eq == parameter.length() - 1) {
                        continue;
                    }
                    String name = decode(parameter.substring(0, eq)).toLowerCase(Locale.ROOT);
                    result.mQuery.computeIfAbsent(name, k -> new ArrayList<>()).add(decode(parameter.substring(eq + 1)));
                }
            }
            while (!(line = readLine(pIn)).isEmpty()) {
                int colon = line.indexOf(':');
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                result.mHeaders.merge(name, value, (a, b) -> a + "," + b);
            }
            String length = result.header("Content-Length");
            result.mBody = pIn.readNBytes(length == null ? 0 : Integer.parseInt(length));
            return result;
        }

        private static String readLine(InputStream pIn) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = pIn.read()) != '\n') {
                if (c < 0) {
                    if (line.size() == 0) {
                        return null;
                    }
                    throw new EOFException();
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString(StandardCharsets.UTF_8);
        }

        String header(String pName) {
            return mHeaders.get(pName);
        }

        String query(String pName) {
            List<String> values = mQuery.get(pName);
            return values == null ? null : values.get(0);
        }

        // The x-ms-meta-* headers, names with the case the client gave them.
        Map<String, String> metadata() {
            Map<String, String> result = new LinkedHashMap<>();
            mHeaders.forEach((k, v) -> {
                if (k.toLowerCase(Locale.ROOT).startsWith(META)) {
                    result.put(k.substring(META.length()), v);
                }
            });
            return result;
        }
    }

    private static class Response {
        private int mStatus;
        private String mReason;
        private final Map<String, String> mHeaders = new LinkedHashMap<>();
        private byte[] mBody = new byte[0];
        // A body read from this file, mLength bytes from mOffset, instead of mBody.
        private Path mFile;
        private long mOffset;
        private long mLength;

        Response(int pStatus, String pReason) {
            mStatus = pStatus;
            mReason = pReason;
        }

        void write(OutputStream pOut, boolean pHeadersOnly) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(mStatus).append(' ').append(mReason).append("\r\n");
            mHeaders.put("Content-Length", Long.toString(mFile == null ? mBody.length : mLength));
            mHeaders.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            pOut.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (pHeadersOnly) {
                return;
            }
            if (mFile == null) {
                pOut.write(mBody);
                return;
            }
            try (FileChannel channel = FileChannel.open(mFile, StandardOpenOption.READ)) {
                ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
                long position = mOffset;
                long end = mOffset + mLength;
                while (position < end) {
                    buffer.clear().limit((int) Math.min(buffer.capacity(), end - position));
                    int read = channel.read(buffer, position);
                    if (read < 0) {
                        throw new EOFException("file shrank while read");
                    }
                    pOut.write(buffer.array(), 0, read);
                    position += read;
                }
            }
        }
    }
}
