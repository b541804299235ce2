/*
 * Uploads a whole file in a single call. It first creates the remote file at its full size, then
 * writes the stream from offset 0. It then clears the partial mark and finally applies the given
 * timestamps, if any.
 */
package solrafen.clouds.azurefiles.proc;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.proc.UploadFileCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;
import java.net.URI;

public class UploadFile extends UploadFileCall<Void, IOException> implements WriteCall<Void> {

    private final StatTimes mTimes;

    public UploadFile(
            AzureFilesConnector pSession,
            ErrorTranslator pTranslator,
            URI pDestURI,
            long pSize,
            StatTimes pTimes) {
        super(pSession, pTranslator, pDestURI, pSize);
        mTimes = pTimes;
    }

    @Override
    protected AzureFilesConnector getConnector() {
        return (AzureFilesConnector)super.getConnector();
    }

    @Override
    public Void call() throws Exception {
        getConnector().getFilesClient().createFile(getUri(), getSize(), true);
        // The whole stream is written starting at offset 0 and covering getSize() bytes.
        getConnector().upload(getStream(), getUri(), 0, getSize());
        // The partial mark is cleared only once all data has been written.
        getConnector().getFilesClient().unsetPartial(getUri());
        // Timestamps are applied last, after every write to the file. A null StatTimes skips this
        // step.
        if (mTimes != null) {
            getConnector().setTimes(getUri(), mTimes);
        }
        return null;
    }

}
