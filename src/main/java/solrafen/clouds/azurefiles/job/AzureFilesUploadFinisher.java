/*
 * Completes an upload to Azure Files through hooks that the UploadFinisher base class calls, with
 * all multipart work going through one lazily created AzureFilesMultiparts. finalizeParallelUpload
 * writes the upload state before the base finalization runs. consolidateParts records the current
 * parts as final, merges them into the target, applies time stamps when present, and deletes the
 * partial file last. An exception at any earlier step therefore leaves the partial file in place.
 */
package solrafen.clouds.azurefiles.job;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.clouds.azurefiles.AzureFilesMultiparts;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.UploadFinisher;

import java.net.URI;

/**
 * Finishes the upload at Azure Files, by consolidating the uploaded parts into the destination file.
 */
public class AzureFilesUploadFinisher extends UploadFinisher {

	private AzureFilesMultiparts mFilesMultiparts;
	
	public AzureFilesUploadFinisher(AzureFilesConnector pConnector, UploadTransfer pUpload, BaseWriteJob<?>[] pParts) {
		super(pConnector, pUpload, pParts);
	}

	
	@Override
	protected AzureFilesConnector getConnector(){
		return (AzureFilesConnector) super.getConnector();
	}
	
	protected void deleteFile(URI pUri) throws Exception {
		getConnector().deleteFile(pUri);
	}

	protected boolean fileExists(URI pUri) throws Exception {
		// Passes true as the second argument, where the starter's content-length check passes
		// false.
		return getFileMultiparts().fileExists(pUri, true);
	}


	/**
	 * Created on first use and then reused for every later call on this finisher.
	 */
	AzureFilesMultiparts getFileMultiparts(){
		if (mFilesMultiparts == null) mFilesMultiparts = new AzureFilesMultiparts(getConnector());
		return mFilesMultiparts;
	}

	@Override
	protected void finalizeParallelUpload() throws Exception {
		// The upload state is written before the base class finalizes, so it is stored even when
		// the base step fails.
		getFileMultiparts().writeUploadState(getUploadTransfer());
		super.finalizeParallelUpload();
	}
	
	
	@Override
	protected TransferPart[] listTransferParts(PartialFile pPartial) throws Exception {
		return getFileMultiparts().listAllParts4Parallel(pPartial.getTargetPath(), getUploadTransfer().getTransferSection());
	}
	
	
	@Override
	protected void consolidateParts() throws Exception {
		UploadTransfer upload = getUploadTransfer();
		// The final part list must be set before consolidate, which reads it from the same upload
		// object.
		upload.setFinalMultipartParts( upload.getParts() );
		getFileMultiparts().consolidate(upload);
		// update time stamps
		if (getUploadTransfer().getTimeStamps() != null)
			getConnector().setTimes(getUploadTransfer().getPartialFile().getTargetPath(), getUploadTransfer().getTimeStamps());
		// remove partial files
		getFileMultiparts().deletePartial(getUploadTransfer().getPartialFile());
	}

}
