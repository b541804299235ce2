/*
 * Builds an Azure Files connector from the session key's URI and supplies the Azure error
 * translator. It also creates an upload strategy for each configured upload. That strategy maps
 * the transfer's upload policy to an upload starter and creates either a whole-file write call or
 * per-part write calls plus a finalizer. It also reconfigures resumed uploads and handles cancel
 * and abort. The strategy shares the session's connector and works on the upload's resume info.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.azurefiles.AzureFilesAccess;
import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.clouds.azurefiles.AzureFilesErrors;
import solrafen.clouds.azurefiles.AzureFilesMultiparts;
import solrafen.clouds.azurefiles.job.AzureFilesUploadFinisher;
import solrafen.clouds.azurefiles.job.AzureFilesUploadStarter;
import solrafen.clouds.azurefiles.proc.UploadFile;
import solrafen.clouds.azurefiles.proc.UploadPart;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.net.util.UriUtil;
import solrafen.frameworks.remote.CloudStorageAccessParser;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransferConfigurator;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFilesProxySession extends BaseProxySession {

    private static final Logger sLog = LoggerFactory.getLogger(AzureFilesProxySession.class);

    private static final String SESSION_NAME = "azure-files";

    public AzureFilesProxySession(
            TrapServices pTrapServices,
            SessionKey pKey,
            SessionConfig pConfig,
            String pProperties) throws InvalidRequestException {
        super(pTrapServices, pKey, pConfig, pProperties);
    }

    @Override
    protected String getSessionName() {
        return SESSION_NAME;
    }

    @Override
    protected AzureFilesConnector createRemoteSession(SessionKey pKey) throws InvalidRequestException {
        AzureFilesConnector result = new AzureFilesConnector();
        // A URI with a host configures the connector directly. Otherwise the URI is parsed into an
        // AzureFilesAccess. Either failure becomes an InvalidRequestException with
        // SESSION_INIT_FAILURE.
        if (pKey.getURI().getHost() != null) {
            try {
                result.configureFromUri(pKey.getURI());
            } catch (Exception e) {
                // The message uses the loggable form of the URI rather than the raw URI.
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, "Unable to configure from [" + UriUtil.getLoggableURI(pKey.getURI()) + "]", e);
            }
        } else {
            try {
                CloudStorageAccessParser<AzureFilesAccess> parser = new CloudStorageAccessParser<>(AzureFilesAccess.class);
                AzureFilesAccess azu = parser.parse(pKey.getURI());
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Parsed storage access [" + azu + "]");
                }
                result.configureFromAccess(azu);
            } catch (Exception e) {
                throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
            }
        }
        return result;
    }

    @Override
    protected AzureFilesConnector getRemoteSession() {
        return (AzureFilesConnector)super.getRemoteSession();
    }

    @Override
    protected ErrorTranslator getErrorTranslator() {
        return AzureFilesErrors.TRANSLATOR;
    }

    @Override
    protected UploadStrategy createUploadStrategy(ConfiguredUpload pUpload) {
        TrapTransfer transfer = pUpload.getTransfer();
        // The strategy receives the executor for this transfer and the gathering upload already
        // configured for it.
        return new AzureFilesUploadStrategy(transfer, getRemoteSession(), getTransferExecutor(transfer), pUpload.getGatheringUpload());
    }

    class AzureFilesUploadStrategy extends UploadStrategy {

        public AzureFilesUploadStrategy(TrapTransfer pTransfer, AzureFilesConnector pSession, JobExecutor pExecutor, GatheringUpload pGathering) {
            super(pTransfer, pSession, pExecutor, pGathering);
        }

        @Override
        protected AzureFilesConnector getRemoteSession() {
            return (AzureFilesConnector)super.getRemoteSession();
        }

        @Override
        protected AzureFilesUploadStarter createUploadStarter() {
            TrapTransfer transfer = getTransfer();

            // SINGLE_PUT turns off both resume and multipart. MULTIPART and DYNAMIC both turn them
            // on, with resume still subject to the transfer's own setting. Any other policy
            // throws.
            switch (transfer.getUploadPolicy()) {
                case SINGLE_PUT:
                    return doCreateStarter(transfer, false, false);
                case MULTIPART:
                    return doCreateStarter(transfer, true, true);
                case DYNAMIC:
                    return doCreateStarter(transfer, true, true);
                default:
                    throw new IllegalArgumentException("Unknown upload policy [" + transfer.getUploadPolicy() + "]");
            }
        }

        @Override
        protected void cancelUpload() throws Exception {
        	AzureFilesMultiparts mparts = new AzureFilesMultiparts(getRemoteSession());
			if (sLog.isInfoEnabled()) {sLog.info("Canceling multi-part upload " + getResumeInfo());}
			// Canceling writes the current resume info back through writeUploadState, whereas
			// abortMultipartUpload below calls abortMultipartUpload on it.
			mparts.writeUploadState(getResumeInfo());
        }

        @Override
        protected void configureResume() {
            // With no resume info, the lowest contiguous byte stays 0 and no reconfiguration
            // happens.
            long lcb = 0L;
            if (getResumeInfo() != null) {
                lcb = getResumeInfo().getLowestContiguousByte();
            }
            
            UploadTransfer upload = getResumeInfo();
            
            // A positive lcb implies that resume info exists, so upload is non-null inside this
            // branch.
            if (lcb > 0L) {
                // Cloning keeps the connector's shared transfer config unchanged by this one
                // resumed upload.
                TransferConfig trnsfConfig = getRemoteSession().getServiceConfig().getTransferConfig().clone();
                // Use the part size of the existing partial file
                trnsfConfig.setUploadPartSize(upload.getPartialFile().getPartSize());
                // Fixed-size gathering makes new parts keep the existing partial's part size, so
                // they line up with the parts already uploaded.
                trnsfConfig.setGatheringPolicy(GatheringPolicy.FIXED_SIZE);
                sLog.info("Reconfiguring transfer for lowest contiguous byte [" + lcb + "]");
                setGatheringUpload(configureUpload(trnsfConfig, getRemoteSession().getStorageSpec(), getTransfer()));
            }
            // This runs whether or not reconfiguration happened; the lowest part id falls back to
            // 0 when there is no resume info.
            TrapTransferConfigurator.configureResume(
                    getGatheringUpload(),
                    getRemoteSession().getStorageSpec(),
                    lcb, upload == null ? 0 : upload.getLowestPartId(), getTransfer());
        }

        @Override
        protected WriteCall<?> createWriteFileCall(long pFileSize) {
            return new UploadFile(
                    getRemoteSession(),
                    getErrorTranslator(),
                    toUri(getTransfer()),
                    pFileSize, getTransfer().getTimeStamps());
        }

        @Override
        protected WriteCall<?> createWritePartCall(int pPartIndex, long pPartOffset, long pPartLength) {
            // The part index is passed unchanged; UploadPart adds one before uploading.
            return new UploadPart(
                    getRemoteSession(),
                    getErrorTranslator(),
                    getResumeInfo(),
                    pPartIndex,
                    pPartOffset,
                    pPartLength);
        }

        @Override
        protected AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs) {
            // The finisher receives every part job together with the resume info.
            return new AzureFilesUploadFinisher(
                    getRemoteSession(),
                    getResumeInfo(),
                    pJobs);
        }
        
		protected void abortMultipartUpload() throws Exception {
			AzureFilesMultiparts mparts = new AzureFilesMultiparts(getRemoteSession());
			mparts.abortMultipartUpload(getResumeInfo());
		}

    }

    private static URI toUri(TrapTransfer pTransfer) {
        return pTransfer.getURI();
    }

    private AzureFilesUploadStarter doCreateStarter(
            TrapTransfer pTransfer, 
            boolean pAllowResume, 
            boolean pMultipart) {
        // Resume is enabled only when the policy allows it and the transfer itself has resume
        // allowed.
        return new AzureFilesUploadStarter(
                getRemoteSession(),
                pTransfer.getId(),
                toUri(pTransfer),
                pTransfer.getSizeToTransfer(),
                pTransfer.getChunkSize(),
                pTransfer.getPartSize(),
                pAllowResume ? pTransfer.isAllowResume() : false, 
                pTransfer.isUploadStartChecksEnabled(),
                pTransfer.isDeleteBeforeUploadEnabled(),
                null,
                pTransfer.getTimeStamps(),
                null,
                pTransfer.getTransferSection(), 
                pMultipart);
    }

}
