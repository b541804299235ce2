/*
 * Keeps the parts of a partial upload in a set sorted by offset and guarded by a lock. An instance
 * is read from JSON, and the JSON file's timestamp becomes its initiated date. Callers replace,
 * read or add parts. cleanupSection drops every part lying wholly inside a given section.
 * Multi-step operations lock the set itself, so they are atomic with respect to the set's own
 * synchronized calls.
 */
package solrafen.clouds.azurefiles.model;

import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class AzureFilesPartial extends PartialFile {
	
	/**
	 * Parse JSON content to PartialFile instance and set last modified timestamp of the JSON file.
	 *
	 * @param pJson Partial file in JSON format.
	 * @param pLastModified Last modified timestamp of the JSON file.
	 * @throws IOException
	 */
	public static AzureFilesPartial fromJson(byte[] pJson, long pLastModified) throws IOException {
		AzureFilesPartial r = (AzureFilesPartial)fromJson(pJson, AzureFilesPartial.class);
		// The last-modified time of the JSON file stands in as the initiation date of the upload.
		r.setInitiatedDate(pLastModified);
		return r;
	}
	
	/**
	 * The TreeSet orders parts by compareTo, so adding a part at an already-held offset leaves the
	 * set unchanged. The synchronized wrapper guards single calls only, which is why iteration and
	 * bulk replacement below lock mParts explicitly.
	 */
	private final SortedSet<AzureFilesPart> mParts = Collections.synchronizedSortedSet(new TreeSet<AzureFilesPart>());
	
	public AzureFilesPartial(
        URI     pTarget,
        long    pFinalSize,
        long    pPartSize,
        URI     pPartialPath,
        URI     pPartFolder,
        String  pUploadId) {
		super(pTarget, pFinalSize, pPartSize, pPartialPath, pPartFolder, pUploadId);
	}
	
	protected AzureFilesPartial() {
		super();
	}
	
	public int getPartCount() {
		return mParts.size();
	}
	
	public void setParts(List<AzureFilesPart> pList) {
		// Clearing and refilling under one lock means no other synchronized call ever sees a
		// half-replaced set.
		synchronized (mParts) {
			mParts.clear();
			mParts.addAll(pList);
		}
	}
	
	public AzureFilesPart[] getParts() {
		synchronized (mParts) {
			// Sizing the array and copying into it happen under the same lock, so a concurrent add
			// cannot make them disagree.
			return mParts.toArray(new AzureFilesPart[mParts.size()]);
		}
	}
	
	public void addPart(AzureFilesPart pPart) {
		mParts.add(pPart);
	}
	
	void cleanupSection(TransferSection pSection) {
		// A null section is a no-op here, whereas inSection would throw for it.
		if (pSection == null) {return;}
		synchronized (mParts) {
			// Iterating a synchronized set needs the manual lock; removal goes through the
			// iterator to avoid a concurrent-modification failure.
			for (Iterator<AzureFilesPart> it = mParts.iterator(); it.hasNext();) {
				AzureFilesPart p = it.next();
				if (AzureFilesPart.inSection(pSection, p)) {
					it.remove();
				}
			}
		}
	}
	
}
