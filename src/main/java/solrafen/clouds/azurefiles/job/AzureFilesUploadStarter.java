/*
 * Prepares an upload to Azure Files. It reads partial files left by earlier attempts, picks the
 * one belonging to this transfer or section, and builds the UploadTransfer to resume from;
 * otherwise it creates a new partial record and, for multipart uploads, the target file. The
 * UploadStarter base class calls the protected hooks, and all Azure-side work goes through one
 * lazily created AzureFilesMultiparts. With a TransferSection there may be one partial per
 * section, and a non-first section resumes only once the first section's partial is found.
 */
package solrafen.clouds.azurefiles.job;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.clouds.azurefiles.AzureFilesMultiparts;
import solrafen.clouds.azurefiles.model.AzureFilesPart;
import solrafen.clouds.azurefiles.model.AzureFilesPartial;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.transfer.job.UploadStarter;

import com.microsoft.azure.storage.StorageException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for partial files of previous upload attempts, and/or starts a new upload in Azure Files.
 */
public class AzureFilesUploadStarter extends UploadStarter {

	private static final Logger sLog = LoggerFactory.getLogger(AzureFilesUploadStarter.class);

	private AzureFilesMultiparts mAzureFilesMultiparts;
	
	public AzureFilesUploadStarter(AzureFilesConnector pConnector, String pTransferId,
			URI pPath, long pFinalSize, int pChunkSize, long pPartSize,
			boolean pAllowResume, boolean pEnableStartchecks, boolean pDeleteBeforeUpload, 
			Map<String, Object> pMetaData, StatTimes pStamps, Object pAcl, TransferSection pSection, boolean pMultipart) {
		// The base constructor takes pMultipart right after pPartSize, so the arguments are passed
		// in a different order from this constructor's parameters.
		super(pConnector, pTransferId, pPath, pFinalSize, pChunkSize, pPartSize,  pMultipart,
				pAllowResume, pEnableStartchecks, pDeleteBeforeUpload, pMetaData, pStamps, pAcl, pSection) ;
		
			
	}

	@Override
	protected AzureFilesConnector getConnector(){
		return (AzureFilesConnector) super.getConnector();
	}
	
	
	
	AzureFilesMultiparts getFilesMultiparts(){
		if (mAzureFilesMultiparts == null)
			mAzureFilesMultiparts = new AzureFilesMultiparts(getConnector());
		return mAzureFilesMultiparts;
	}

	
	protected PartialFile[] listAllPartial(URI pUri) throws IOException, StorageException{
		return getFilesMultiparts().readAllPartial(pUri, getTransferSection());
	}

	protected boolean directoryExists(URI pUri) throws Exception {
		return getConnector().directoryExists(pUri);
	}
	

	protected void deleteFile(URI pUri) throws Exception {
	}
	
	
	private void deletePartial(PartialFile pPartial) throws StorageException{
		if (pPartial == null) return; // nothing to do
		getFilesMultiparts().deletePartial(pPartial);
	}
	
	
	/**
	 * Selects a partial file among several involved in supporting resume of in-progress uploads, based on the session being
	 * currently part of a multi-session or not.
	 * @param pPartials
	 * @return
	 * @throws StorageException 
	 * @throws IOException
	 */
	protected UploadTransfer selectPartial(PartialFile[] pPartials) throws StorageException, IOException{
		// list partials
		if (pPartials == null || pPartials.length == 0) {
			if (sLog.isDebugEnabled()) sLog.debug("No partial to select");
			return null;
		}
		// Without a section, more than one partial raises; with a section, several are expected
		// and searched below.
		if (pPartials.length > 1 && getTransferSection() == null) throw new IllegalArgumentException("Only one partial file is expected, not ["+pPartials.length+"]");
		if (sLog.isDebugEnabled()) sLog.debug("Selecting partial in ["+pPartials.length+"] partial files.");
		
		// Without a section the first entry is used as is; with a section this is reset to null
		// and chosen by suffix.
		AzureFilesPartial partial = (AzureFilesPartial) pPartials[0]; // only one partial

		if (getTransferSection() != null) {
			partial = null;
			String fnameSuffix = AzureFilesMultiparts.generateFileNameSuffix(getTransferSection());
			// Only a non-first section needs the section-zero suffix; a first section counts as
			// having already found section zero, so the loop stops at its own match.
			String zeroSuffix = getTransferSection().isFirst() ? null : AzureFilesMultiparts.generateFileNameSuffix(getTransferSection(), 0);
			if (sLog.isDebugEnabled()) sLog.debug("fnameSuffix ["+fnameSuffix +"] zero ["+zeroSuffix+"]");
			boolean foundSectionZero = getTransferSection().isFirst();
			// With partials [s0, s2] for section 2, s0 sets foundSectionZero and s2 is picked, and
			// the loop then breaks. With [s2, s0], s2 is picked without breaking and s0 then sets
			// the flag, giving the same result.
			for (PartialFile pf: pPartials){
				if (sLog.isDebugEnabled()) sLog.debug("looking partial file ["+pf+"] at path ["+(pf == null ? "" : pf.getPartialPath().getPath())+"]");
				if (pf == null) continue;
				if (pf.getPartialPath().getPath().endsWith(fnameSuffix)){
					partial = (AzureFilesPartial) pf;
					if (foundSectionZero) break; // done
				}
				else if (! foundSectionZero) {
					if (pf.getPartialPath().getPath().endsWith(zeroSuffix) && sectionMatches(pf))
						foundSectionZero = true;
				}
			}
			// A non-first section with no matching section-zero partial returns null, so no
			// transfer is built here.
			if (!getTransferSection().isFirst() && !foundSectionZero) return null; // not for us: not first pkg and did not find first pkg
		}
		
		// check time stamps
		if (getTimeStamps() == null && partial != null) setTimeStamps( new StatTimes(partial.getInitiatedDate(), 0, 0));
		
		if (sLog.isDebugEnabled()) sLog.debug("selected partial file ["+partial+"]");
		
		// A partial whose section does not match is deleted and null returned for the first
		// section; for other sections it is dropped and a fresh transfer is created below.
		if (getTransferSection() != null && !sectionMatches(partial)){
			if (getTransferSection().isFirst()){
				deletePartial(partial);
				return null;
			}
			partial = null;
		}
		
		// retrieve parts
		AzureFilesPart[] parts = partial == null ? null : partial.getParts();
		if (sLog.isDebugEnabled()){
			int len = parts == null ? 0 : parts.length;
			sLog.debug("select-partial retrieved [" + len + "] parts");
		}
		
		// if not 1st section => make sure target file exist
		if (getTransferSection() != null && !getTransferSection().isFirst() && partial == null)
			return createUploadTransfer(getTargetPath(), getMetaData(), null, getTransferSection(), false);
		
		// The last argument is true only for unsectioned transfers.
		UploadTransfer result = new UploadTransfer(partial, getMetaData(), getTimeStamps(), getTransferSection(), parts, getTransferSection() == null);
		if (isAllowResume() && sLog.isDebugEnabled())
			sLog.debug("Resume at [" + result.getLowestContiguousByte() + "] with [" + result.getPartCount() + "] parts.");
		return result;
	}


	
	protected void abortTransfer(UploadTransfer pPartial) throws IOException, StorageException {
		deletePartial(pPartial.getPartialFile());
	}

	
	private UploadTransfer createUploadTransfer(URI pUri, Map<String, Object> pMetadata, Object pAcl, TransferSection pSection, boolean pCreateTargetFile) throws IOException, StorageException {
		URI partialPath = getFilesMultiparts().getPartialPath(pUri, pSection);
		// The new partial carries the target URI, final size and part size, plus an upload id
		// derived from the transfer id.
		PartialFile partial = new AzureFilesPartial(pUri, getFinalSize(), getPartSize(), partialPath, null, AzureFilesMultiparts.toUploadId(getTransferId()));
		

		if (getTransferSection() != null)
			partial.setTransferUniqueId(getTransferSection().getTransferUniqueId());
		
		// Only multipart uploads write the partial record and may pre-create the target; a
		// negative final size passes null as the size.
		if (isMultipart()){
			getFilesMultiparts().writePartialFile(partial, getTimeStamps(), getTransferSection());
			if (pCreateTargetFile) getFilesMultiparts().createFile(pUri, getFinalSize() >= 0 ? getFinalSize() : null);
		}
		
		return new UploadTransfer(partial, pMetadata, getTimeStamps(), getTransferSection());
	}

	
	/**
	 * This base-class hook always creates the target file. selectPartial instead calls the private
	 * overload with false for non-first sections that lack a partial, so those sections do not
	 * create it again.
	 */
	protected UploadTransfer createUploadTransfer(URI pUri, Map<String, Object> pMetadata, Object pAcl, TransferSection pSection) throws IOException, StorageException {
		return createUploadTransfer(pUri, pMetadata, pAcl, pSection, true);
	}
	
	
	@Override
	protected long getContentLength(UploadTransfer pTransfer) throws Exception {
		// A missing target gives content length 0 instead of deferring to the base class.
		if (! getFilesMultiparts().fileExists(pTransfer.getPartialFile().getTargetPath(), false) )
			return 0L;
		return super.getContentLength(pTransfer);
	}

}
