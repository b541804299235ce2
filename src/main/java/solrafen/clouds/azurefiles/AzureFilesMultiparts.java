/*
 * Keeps the state of multi-part uploads to an Azure file share. Part data is written straight into
 * the target file at its offset. Progress is kept as JSON partial records, which sit in a folder
 * named after the target plus the configured partial extension. writeUploadState copies the
 * upload's parts into its record, and writePartialFile stores that record and then reads it back
 * to check it. readAllPartial and listAllParts4Parallel collect the records of every section of
 * one transfer by listing that folder and matching a name prefix. consolidate finishes the target
 * file, and deletePartial purges the partial folder.
 */
package solrafen.clouds.azurefiles;

import solrafen.clouds.azurefiles.client.AzureFilesClient;
import solrafen.clouds.azurefiles.model.AzureFilesPart;
import solrafen.clouds.azurefiles.model.AzureFilesPartial;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;

import com.microsoft.azure.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFilesMultiparts
{
    private static final Logger sLog = LoggerFactory.getLogger(AzureFilesMultiparts.class);
    /**
     * Offsets are left-padded with zeros to this many digits, so suffixes of one transfer have
     * equal width and compare as strings in offset order; longer offsets are kept whole, not cut.
     */
    private static final int MAX_OFFSET_LENGTH = 13;

    /**
     * The upload id is the transfer id itself, unchanged.
     */
    public static String toUploadId(String pTransferId)
    {
        return pTransferId;
    }
    
    /**
     * Builds "<unique id>-<padded offset>"; for example, unique id "abc" and offset 4096 give
     * "abc-0000000004096".
     */
    public static String generateFileNameSuffix(TransferSection pSection, long pOffset)
    {
        StringBuilder result = new StringBuilder(String.valueOf(pOffset));
        while (result.length() < MAX_OFFSET_LENGTH) {
            result.insert(0, '0');
        }
        return pSection.getTransferUniqueId() + "-" + result.toString();
    }
    
    /**
     * Uses the section's own start offset, so each section of a transfer gets a distinct record
     * name.
     */
    public static String generateFileNameSuffix(TransferSection pSection)
    {
        return generateFileNameSuffix(pSection, pSection.getStartOffset());
    }
    
    private final AzureFilesConnector mConnector;
    
    public AzureFilesMultiparts(AzureFilesConnector pConnector)
    {
        if (pConnector == null) {
            throw new IllegalArgumentException("Null HDFS connector not allowed");
        }
        mConnector = pConnector;
    }
    
    AzureFilesConnector getConnector()
    {
        return mConnector;
    }
    
    AzureFilesClient getFilesClient()
    {
        return getConnector().getFilesClient();
    }
    
    
    // utility
    
    public URI getPartialPath(URI pUri, TransferSection pSection)
    {
        // With no section there is no suffix, giving a single record per target; with one, the
        // name becomes "<partial file name>-<unique id>-<padded offset>", which is the prefix
        // readAllPartial matches on.
        String off = pSection == null ? "" : "-" + generateFileNameSuffix(pSection);
        return RemoteFile.replacePath(pUri, 
                RemoteFile.parentFromUnixPath(pUri.getPath())
                    + "/" 
                    + RemoteFile.fileNameFromUnixPath(pUri.getPath())
                    + getConnector().getServiceConfig().getPartialExtension() 
                    + "/" 
                    + getConnector().getServiceConfig().getPartialFileName()
                    + off,
                true, true);
    }
    
    /**
     * Drops the last path segment; applied to a record path this yields the per-target partial
     * folder.
     */
    private URI getParentFolder(URI pPartial)
    {
        return RemoteFile.replacePath(pPartial, RemoteFile.parentFromUnixPath(pPartial.getPath()), true, true);
    }
    
    private URI getPartialFolder(PartialFile pPartial)
    {
        return getParentFolder(pPartial.getPartialPath());
    }
    
    /**
     * With the completeness check the client decides; otherwise any file info at all counts as
     * existing.
     */
    public boolean fileExists(URI pUri, boolean pCheckFileIsComplete) throws StorageException
    {
        if (pCheckFileIsComplete) {
            return getFilesClient().completeFileExists(pUri);
        }
        return getFilesClient().getFileInfo(pUri) != null;
    }
    
    /**
     * Returns null both when the record is absent (HTTP 404) and when its JSON cannot be parsed;
     * callers treat the two cases alike. A directory at the path raises an IOException instead.
     */
    AzureFilesPartial readPartial(final URI pPartial) throws IOException, StorageException
    {
        if (sLog.isDebugEnabled()) { sLog.debug("Reading partial file from [" + pPartial.getPath() + "]"); }
        try {
            // The whole stat, download and parse sequence is retried as one unit; the 404 check
            // below only sees what escapes executeWithRetry.
            return getConnector().executeWithRetry(new Callable<AzureFilesPartial>() {
                @Override
                public AzureFilesPartial call() throws IOException, StorageException
                {
                    RemoteFile stat = getFilesClient().stat(pPartial);
                    if (stat.getFileInfo().isDirectory()) {
                        throw new IOException("Unexpected directory [" + pPartial.getPath() + "]");
                    }
                    long len = stat.getFileInfo().getLength();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream((int) len);
                    getConnector().download(pPartial, 0L, len, baos);
                    AzureFilesPartial p = null;
                    try {
                        // The file's last-modified time becomes the record's initiated date, which
                        // ensurePartialFileIs compares with the one saved on write.
                        p = AzureFilesPartial.fromJson(baos.toByteArray(), stat.getFileInfo().getLastModified());
                    }
                    catch (IOException io1) {
                        String err = "Unable to read json from [" + pPartial.getPath() + "], downloaded [" 
                            + baos.size() + "] bytes, error: " + io1;
                        sLog.warn(err);
                        if (sLog.isDebugEnabled()) {
                            sLog.debug("stack trace for [" + err + "]", io1);
                        }
                    }
                    return p;
                }
            });
        }
        catch (StorageException io) {
            if (io.getHttpStatusCode() != 404) {
                throw io;
            }
            return null;
        }
    }
    
    public AzureFilesPartial readPartialFile(URI pUri, TransferSection pSection) throws IOException, StorageException
    {
        return readPartial(getPartialPath(pUri, pSection));
    }

    /**
     * Creates the partial folder, writes the JSON into a freshly created file, and optionally
     * applies times. It then stamps the in-memory partial with the server's last-modified time and
     * reads the record back to verify it. The debug log casts to AzureFilesPartial, so with debug
     * on the partial must be of that type.
     */
    public void writePartialFile(PartialFile pPartial, StatTimes pStat, TransferSection pSection) throws IOException, StorageException
    {
        if (sLog.isDebugEnabled()) { 
            sLog.debug("Writing partial file to [" + pPartial.getPartialPath().getPath() 
                + "] with [" + ((AzureFilesPartial) pPartial).getPartCount() + "] parts."); }
        getFilesClient().mkdir(
            RemoteFile.replacePath(pPartial.getPartialPath(), 
                RemoteFile.parentFromUnixPath(pPartial.getPartialPath().getPath()),
                false, false),
            true);
        byte[] bytes = pPartial.toJsonBytes();
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        // Azure Files needs a file created at its full size before byte ranges can be written into
        // it, so the record is created at exactly bytes.length before the upload at offset 0.
        getFilesClient().createFile(pPartial.getPartialPath(), (long) bytes.length, false);
        getConnector().upload(bais, pPartial.getPartialPath(), 0L, bytes.length);
        if (pStat != null) {
            getConnector().setTimes(pPartial.getPartialPath(), pStat);
        }
        // The stat comes after every write, including setTimes, so the date captured matches what
        // a later read sees unless another writer touched the record in between.
        RemoteFile stat = getFilesClient().stat(pPartial.getPartialPath());
        pPartial.setInitiatedDate(stat.getFileInfo().getLastModified());
        ensurePartialFileIs(pPartial, pSection);
    }
    
    
    /**
     * Throws an IOException when the record cannot be read, is missing or unparseable, differs by
     * equals, or has another initiated date. The record is located from the target path and
     * section rather than from getPartialPath of the expected partial, so both must resolve to the
     * same file.
     */
    public void ensurePartialFileIs(PartialFile pExpected, TransferSection pSection) throws IOException
    {        
        AzureFilesPartial read = null;
        try {
            read = readPartialFile(pExpected.getTargetPath(), pSection); 
        }
        catch (StorageException e) {
            throw new IOException("Could not read partial from [" + pExpected.getPartialPath().getPath() + "]: " + e, e);
        }
        if (read == null) {
            throw new IOException("No partial found at [" + pExpected.getPartialPath().getPath() + "]");
        }
        if (!pExpected.equals(read)) {
            throw new IOException("Partial found at [" + pExpected.getPartialPath().getPath() + 
                "] differs from expected. Expected [" + PartialFile.toJson(pExpected, false) + "]"
                + " but found [" + PartialFile.toJson(read, false) + "]");
        }
        if (pExpected.getInitiatedDate() != read.getInitiatedDate()) {
            throw new IOException("Partial found at [" + pExpected.getPartialPath().getPath() + 
                "] was changed. Expected date [" + pExpected.getInitiatedDate() + "]" + " but found [" + 
                read.getInitiatedDate() + "] partial [" + 
                PartialFile.toJson(pExpected, false) + "]");
        }
    }
    
    /**
     * Purges the whole partial folder, so the records of every section of this target go, not only
     * this partial's.
     */
    public void deletePartial(PartialFile pPartial) throws StorageException
    {
        if (sLog.isDebugEnabled()) { sLog.debug("Deleting partial [" + pPartial + "]"); }
        getFilesClient().purge(getPartialFolder(pPartial));
    }
    
    /**
     * With no section this returns the single record, or null. With a section it lists the partial
     * folder and reads every record whose name starts with "<partial file name>-<unique id>",
     * which covers all sections of the transfer whatever their offsets. It returns null if the
     * folder does not exist and an empty array if nothing matches. Unreadable records are skipped.
     */
    public AzureFilesPartial[] readAllPartial(URI pUri, TransferSection pSection) throws IOException, StorageException
    {
        if (pSection == null) {
            AzureFilesPartial apf = readPartialFile(pUri, pSection);
            return apf == null ? null : new AzureFilesPartial[]{ apf };
        }
        URI folder = getParentFolder(getPartialPath(pUri, pSection));
        String expectedPrefix = getConnector().getServiceConfig().getPartialFileName() + "-" 
            + pSection.getTransferUniqueId();
        RemoteLs ls = null;
        try {
            ls = getFilesClient().listDirectory(folder, false);
        }
        catch (StorageException e) {
            // A 404 means no partial folder exists yet; ls stays null and the method returns null.
            if (e.getHttpStatusCode() == 404) {
                // ok
            }
            else {
                throw e;
            }
        }
        if (ls == null) {
            return null;
        }
        RemoteFile[] files = ls.getRemoteFiles();
        ArrayList<AzureFilesPartial> result = new ArrayList<AzureFilesPartial>();
        for (RemoteFile rf : files) {
            if (rf.getBaseName().startsWith(expectedPrefix)) {
                AzureFilesPartial apf = readPartial(rf.getURI());
                if (apf != null) {
                    result.add(apf);
                }
            }
        }
        return result.toArray(new AzureFilesPartial[result.size()]);
    }
    
    /**
     * Flattens the parts of all section records of the transfer in listing order, then in each
     * record's part order; returns null when there is no partial folder.
     */
    public AzureFilesPart[] listAllParts4Parallel(URI pUri, TransferSection pSection) throws IOException, StorageException
    {
        if (pSection == null) {
            throw new IllegalArgumentException("Null section not allowed.");
        }
        ArrayList<AzureFilesPart> result = new ArrayList<AzureFilesPart>();
        AzureFilesPartial[] all = readAllPartial(pUri, pSection);
        if (all == null) {
            return null;
        }
        for (AzureFilesPartial azf : all) {
            result.addAll(Arrays.asList(azf.getParts()));
        }
        return result.toArray(new AzureFilesPart[result.size()]);
    }
    
    /**
     * With a known final size (zero or more), the contiguous bytes written must equal it exactly,
     * and the client's unsetPartial is then called on the target. With an unknown (negative) size,
     * the target is resized to the contiguous length; for example, final size -1 and 5000
     * contiguous bytes leave a 5000-byte file. The partial records are not touched here.
     */
    public void consolidate(UploadTransfer pUpload) throws IOException, StorageException
    {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Consolidating upload [" + pUpload + "]");
        }
        // simple check
        PartialFile partial = pUpload.getPartialFile();
        if (partial.getFinalSize() >= 0 && pUpload.getLowestContiguousByte() != partial.getFinalSize()) {
            throw new IOException("Expected size [" + partial.getFinalSize() + "], but found [" + pUpload.getLowestContiguousByte() + "]");
        }
        if (partial.getFinalSize() < 0) {
            getConnector().getFilesClient().resizeFile(partial.getTargetPath(), pUpload.getLowestContiguousByte());
        }
        else {
            getConnector().getFilesClient().unsetPartial(partial.getTargetPath());
        }
    }
    
    public void createFile(URI pUri, Long pSize) throws StorageException
    {
        getFilesClient().createFile(pUri, pSize, true);
    }
    
    /**
     * Deletes only the record file at the partial path; the partial folder and any data already
     * written into the target stay.
     */
    public void abortMultipartUpload(UploadTransfer pUpload) throws StorageException
    {
        if (sLog.isDebugEnabled()) { sLog.debug("Aborting upload [" + pUpload + "]"); }
        PartialFile partial = pUpload.getPartialFile();
        getConnector().deleteFile(partial.getPartialPath());
    }
    
    /**
     * Silently does nothing when there is no upload or no partial. The parts are copied into the
     * partial once, and then only the write-and-verify step is retried.
     */
    public void writeUploadState(final UploadTransfer pUpload) throws IOException, StorageException
    {
        if (sLog.isInfoEnabled()) { sLog.info("Updating multi-part upload " + pUpload); }
        if (pUpload == null || pUpload.getPartialFile() == null) { return; }
        ((AzureFilesPartial) pUpload.getPartialFile()).setParts(Arrays.asList(pUpload.toParts(new AzureFilesPart[0])));
        Callable<Void> call = new Callable<Void>() {
            public Void call() throws IOException, StorageException
            {
                writePartialFile(pUpload.getPartialFile(), null, pUpload.getTransferSection());
                return null;
            }
        };
        mConnector.executeWithRetry(call);
    }
    
    /**
     * Writes the stream directly into the target file at pOffset. The part, named from the
     * transfer id and block number, is recorded on the upload only after that write returns, and
     * the next writeUploadState persists it.
     */
    public AzureFilesPart uploadPart(UploadTransfer pUpload, InputStream pStream, 
        int pDestBlock, long pOffset, long pLength) throws IOException, StorageException
    {
        if (sLog.isDebugEnabled()) { 
            sLog.debug("Uploading part [" + pDestBlock + "], at offset [" + pOffset + "] length [" + pLength + "] for upload [" 
                + pUpload + "]");
            sLog.debug("Partial file: " + pUpload.getPartialFile());
        }
        getConnector().upload(pStream, pUpload.getPartialFile().getTargetPath(), pOffset, pLength);
        AzureFilesPart part = new AzureFilesPart(pDestBlock, pOffset, pLength, 
            AzureFilesPart.toTransferPartName(pUpload.getPartialFile().getTransferId(), pDestBlock));
        pUpload.addPart(part);
        return part;
    }
}
