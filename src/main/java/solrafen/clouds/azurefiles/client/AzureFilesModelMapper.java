/*
 * Converts items and properties from the Azure file service into the framework's FileInfo,
 * RemoteFile and RemoteLs values. The toFileInfo overloads chain together: the ListFileItem
 * overload dispatches on the runtime type to the CloudFile or CloudFileDirectory overload. Each of
 * those starts from the properties-based overload and then overlays stat times read from the
 * item's metadata. toRemoteLs maps each listed item through toRemoteFile, which rebuilds the
 * item's URI on the reference URI through replacePath. Every member is static and no state is kept
 * between calls.
 */
package solrafen.clouds.azurefiles.client;

import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;

import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.CloudFileDirectory;
import com.microsoft.azure.storage.file.FileDirectoryProperties;
import com.microsoft.azure.storage.file.FileProperties;
import com.microsoft.azure.storage.file.ListFileItem;

import java.net.URI;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFilesModelMapper {

	static final Logger sLog = LoggerFactory.getLogger(AzureFilesModelMapper.class);
	
	/**
	 * Metadata keys; within this class only META_SOLRAFEN_PARTIAL_SIZE is read, by the CloudFile
	 * overload of toFileInfo.
	 */
	public static final String META_SOLRAFEN_TRANSFER = "SolrafenTransfer";
	public static final String META_SOLRAFEN_TRANSFER_SIZE = "SolrafenTransferSize";
	public static final String META_SOLRAFEN_PARTIAL_SIZE = "SolrafenPartialSize";
	
	
	static IllegalArgumentException illegal(String e) {
		return new IllegalArgumentException(e);
	}

	static IllegalArgumentException illegal(Exception e) {
		return new IllegalArgumentException(e);
	}
	

	
	static FileInfo.Default toFileInfo(FileProperties pFile){
		if (pFile == null) return null;
		// A missing last-modified date becomes -1 instead of raising, so callers must treat a
		// negative time as unknown.
		long lastMod = pFile.getLastModified()==null ? -1: pFile.getLastModified().getTime();
		FileInfo.Default result = new FileInfo.Default(true, false, true, false, true, true, lastMod, pFile.getLength());
		return result;
	}
	
	static FileInfo.Default toFileInfo(CloudFile pFile){
		if (pFile == null) return null;
		FileInfo.Default result = toFileInfo(pFile.getProperties());
		StatTimes times = StorageMetaData.fromMetaData(pFile.getMetadata());
		if (times != null) result.setStatTimes(times);
		// When this metadata entry is present and numeric it replaces the service length, so
		// "1048576" yields length 1048576. A value such as "abc" is only logged, and the service
		// length stays.
		String size = pFile.getMetadata().get(META_SOLRAFEN_PARTIAL_SIZE);
		if (size != null) {
			try {
				result.setLength(Long.parseLong(size));
			} catch (Exception e) { sLog.warn("Unable to parse ["+size+"]"); }
		}
		return result;
	}
	
	static FileInfo.Default toFileInfo(FileDirectoryProperties pFile){
		if (pFile == null) return null;
		long lastMod = pFile.getLastModified()==null ? -1: pFile.getLastModified().getTime();
		// Directories always report length 0, and their stat times come from last-modified alone,
		// so the metadata overlay in the CloudFileDirectory overload is optional.
		FileInfo.Default result = new FileInfo.Default(true, true, false, false, true, true, lastMod, 0L);
		result.setStatTimes(new StatTimes(lastMod, 0, 0));
		return result;
	}
	
	static FileInfo.Default toFileInfo(CloudFileDirectory pFile){
		if (pFile == null) return null;
		FileInfo.Default result = toFileInfo(pFile.getProperties());
		StatTimes times = StorageMetaData.fromMetaData(pFile.getMetadata());
		if (times != null) result.setStatTimes(times);
		return result;
	}
	
	static FileInfo.Default toFileInfo(ListFileItem pFile){
		if (pFile == null) return null;
		FileInfo.Default result = null;
		// Null input yields null, but an item that is neither a file nor a directory raises
		// IllegalArgumentException instead.
		if (pFile instanceof CloudFile) result = toFileInfo((CloudFile) pFile);
		else if (pFile instanceof CloudFileDirectory) result = toFileInfo((CloudFileDirectory) pFile);
		else throw illegal("Unexpected ListFileItem type");
		return result;
	}
	
	/**
	 * Only the path of the item's own URI is kept; scheme and authority come from pReferenceUri.
	 */
	static RemoteFile toRemoteFile(URI pReferenceUri, ListFileItem pFile) throws IllegalArgumentException {
		// The item's path goes into the reference URI, so it keeps the reference's scheme and host.
		return new RemoteFile(replacePath(pReferenceUri, pFile.getUri().getPath()), toFileInfo(pFile));
	}
	
	static URI replacePath(URI pReferenceUri, String pPath) throws IllegalArgumentException {
		return RemoteFile.replacePath(pReferenceUri, pPath, true, true);
	}
	
	
	static RemoteLs toRemoteLs(URI pUri, RemoteFile pRemoteFile, ListFileItem[] pFiles) throws IllegalArgumentException {
		// A null listing produces a RemoteLs with null children, while an empty array produces an
		// empty list, so callers can tell the two apart.
		if (pFiles == null) return new RemoteLs(pUri, pRemoteFile, (RemoteFile[]) null);
		ArrayList<RemoteFile> res = new ArrayList<RemoteFile>(pFiles.length);
		for (ListFileItem fileObject: pFiles) res.add(toRemoteFile(pUri, fileObject));
		return new RemoteLs(pUri, pRemoteFile, res);
	}
	
}
