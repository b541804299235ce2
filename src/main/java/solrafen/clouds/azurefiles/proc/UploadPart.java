/*
 * Uploads one part of a multipart upload. It hands the upload state, the part's stream, its
 * number, offset and size to AzureFilesMultiparts, and returns the resulting TransferPart to the
 * caller.
 */
package solrafen.clouds.azurefiles.proc;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.clouds.azurefiles.AzureFilesMultiparts;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.proc.UploadPartCall;
import solrafen.frameworks.transfer.proc.WriteCall;

import com.microsoft.azure.storage.StorageException;

import java.io.IOException;

public class UploadPart extends UploadPartCall<Void, IOException> implements WriteCall<TransferPart> {

	/**
	 * The byte offset in the target file where this part is written. It is kept here because the
	 * superclass constructor takes no offset.
	 */
	private final long mPartOffset;
	
	public UploadPart(
    		AzureFilesConnector pSession, 
    		ErrorTranslator pTranslator, 
    		UploadTransfer pUpload, 
    		int pPartIndex, 
    		long pOffset, 
    		long pSize) {
		super(pSession, pTranslator, pUpload, pPartIndex, pSize);
		mPartOffset = pOffset;
	}

	@Override
	protected AzureFilesConnector getConnector() {
		return (AzureFilesConnector)super.getConnector();
	}

	@Override
	protected UploadTransfer getUpload() {
		return (UploadTransfer)super.getUpload();
	}

	@Override
	public TransferPart call() throws IOException, StorageException {
		AzureFilesMultiparts mparts = new AzureFilesMultiparts(getConnector());
		// The part index arrives zero-based but is passed on plus one, so index 0 is uploaded as
		// part number 1.
		return mparts.uploadPart(getUpload(), getStream(), getPartIndex() + 1, mPartOffset, getSize());
	}
	
}
