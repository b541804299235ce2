package solrafen.clouds.azurefiles.client;

import com.microsoft.azure.storage.AccessCondition;
import com.microsoft.azure.storage.DoesServiceRequest;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.core.Base64;
import com.microsoft.azure.storage.core.Utility;
import com.microsoft.azure.storage.file.CloudFile;
import com.microsoft.azure.storage.file.FileRequestOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A buffered pipe that supports writing a file to the Windows Azure Storage file service.
 */
public class BufferedOutputStream extends OutputStream {

	/** The CloudFile to write to. */
	private final CloudFile mFile;

	/** The operation context to use to make the request. */
	private OperationContext mOpContext;

	/** The FileRequestOptions for the file service request. */
	private FileRequestOptions mOptions;

	/** The MD5 digest to use while writing data to the stream. */
	private MessageDigest mMd5Digest;

	/** The offset to write the next buffer to. */
	private long mCurrentOffset;

	/** Buffers data on the medium until a user calls flush. */
	private ByteArrayOutputStream mOutBuffer;

	/** Stores the length of the data currently buffered. */
	private int mCurrentBufferedBytes;

	/** Contains the maximum write size for individual write requests. */
	private int mInternalWriteThreshold = -1;

	/** The access condition for the file being used. **/
	private AccessCondition mAccessCondition = null;

	/**
	 * Creates a new buffered output stream for writing to a file.
	 * 
	 * @param pFile
	 *            The file to write to.
	 * @param pAccessCondition
	 *            The access condition to use when writing the file.
	 * @param pOptions
	 *            A {@link FileRequestOptions} object that specifies any additional options for the request.
	 * @param pOpContext
	 *            An {@link OperationContext} object that represents the context for the current operation.
	 * @throws StorageException
	 */
	@DoesServiceRequest
	protected BufferedOutputStream(final CloudFile pFile,
			final AccessCondition pAccessCondition,
			final FileRequestOptions pOptions,
			final OperationContext pOpContext) throws StorageException {
		this.mAccessCondition = pAccessCondition;
		this.mFile = pFile;
		// The stream works on its own copy of the options.
		this.mOptions = new FileRequestOptions(pOptions);
		this.mOutBuffer = new ByteArrayOutputStream();
		this.mOpContext = pOpContext;
		// The digest exists only when content MD5 is stored. It is fed every byte in the order it
		// is written.
		if (this.mOptions.getStoreFileContentMD5()) {
			try {
				this.mMd5Digest = MessageDigest.getInstance("MD5");
			} 
			catch (final NoSuchAlgorithmException e) {
				throw Utility.generateNewUnexpectedStorageException(e);
			}
		}
		// No single uploaded range is larger than this threshold.
		this.mInternalWriteThreshold = this.mFile.getStreamWriteSizeInBytes();
	}

	/**
	 * Closes the stream to further writes and commits the file to the file service.
	 * 
	 * @throws IOException
	 *             if software caused storage exception occurs.
	 */
	@Override
	@DoesServiceRequest
	public void close() throws IOException {
		// The last partly filled buffer is uploaded before the properties are committed.
		this.flush();
		try {
			this.commit();
		} 
		catch (final StorageException e) {
			throw Utility.initIOException(e);
		}
	}

	/**
	 * Uploads the file properties to the file service.
	 * 
	 * @throws StorageException
	 */
	@DoesServiceRequest
	private void commit() throws StorageException {
		// The content MD5 is set only at commit. MessageDigest.digest() resets the digest, so it
		// covers the bytes written since the previous digest call.
		if (this.mOptions.getStoreFileContentMD5()) {
			this.mFile.getProperties().setContentMD5(Base64.encode(this.mMd5Digest.digest()));
		}
		
		try {
			this.mFile.uploadProperties(this.mAccessCondition, this.mOptions, this.mOpContext);
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Writes the currently buffered bytes to the file service.
	 * 
	 * @param writeLength
	 *            The length, in bytes, of the data to write
	 * @throws IOException
	 *             if software caused storage exception occurs.
	 */
	@DoesServiceRequest
	private synchronized void dispatchWrite(final int writeLength) throws IOException {
		// An empty buffer sends no request, so flush on an empty stream is free.
		if (writeLength == 0) return;
		// The offset moves only after a successful upload, so a failed one is sent again at the
		// same offset with the bytes the buffer keeps.
		try{
			// The whole buffer is sent, so writeLength must equal the number of bytes currently
			// buffered.
			this.mFile.uploadRange(new ByteArrayInputStream(this.mOutBuffer.toByteArray()), this.mCurrentOffset, writeLength, this.mAccessCondition, this.mOptions, this.mOpContext);
		}
		catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		catch (StorageException se) {
			throw Utility.initIOException(se);
		}
		// The buffer is cleared only after a successful upload.
		this.mCurrentOffset += writeLength;
		this.mCurrentBufferedBytes = 0;
		this.mOutBuffer.reset();
	}

	/**
	 * Flushes the stream, writing any buffered data to the file service.
	 * 
	 * @throws IOException
	 *             if software caused storage exception occurs.
	 */
	@Override
	@DoesServiceRequest
	public synchronized void flush() throws IOException {
		this.dispatchWrite(this.mCurrentBufferedBytes);
	}

	@Override
	@DoesServiceRequest
	public void write(final byte[] data) throws IOException {
		this.write(data, 0, data.length);
	}
	
	/**
	 * Writes <code>len</code> bytes from the specified byte array, starting at offset <code>off</code> to the output stream.
	 * If enough bytes have been buffered, they are written to the file service.
	 * 
	 * @param data
	 *            A byte array that contains data to write to the stream.
	 * @param offset
	 *            An <code>int</code> which represents the start offset in the byte array.
	 * @param length
	 *            An <code>int</code> which represents the number of bytes to write.
	 * 
	 * @throws IndexOutOfBoundsException
	 *             if the parameters do not specify bytes that will be inside of data bounds.
	 * @throws IOException
	 *             if software caused storage exception occurs.
	 */
	@Override
	@DoesServiceRequest
	public void write(final byte[] data, final int offset, final int length) throws IOException {
		// The check is written as data.length - offset so that offset + length cannot overflow
		// int.
		if (offset < 0 || length < 0 || length > data.length - offset) {
			throw new IndexOutOfBoundsException();
		}

		int nextOffset = offset;
		int nextLength = length;

		while (nextLength > 0) {
			// For example, with a 4194304 threshold and 1048576 bytes buffered, 3145728 bytes fit.
			// A 5242880-byte write fills the buffer, dispatches it, and leaves 2097152 bytes
			// buffered.
			final int availableBufferBytes = this.mInternalWriteThreshold - this.mCurrentBufferedBytes;
			final int nextWrite = Math.min(availableBufferBytes, nextLength);

			if (this.mOptions.getStoreFileContentMD5()) {
				this.mMd5Digest.update(data, nextOffset, nextWrite);
			}

			this.mOutBuffer.write(data, nextOffset, nextWrite);
			this.mCurrentBufferedBytes += nextWrite;
			nextOffset += nextWrite;
			nextLength -= nextWrite;

			// Only a full buffer is dispatched here. Any remainder waits for flush or close.
			if (this.mCurrentBufferedBytes == this.mInternalWriteThreshold) {
				this.dispatchWrite(this.mInternalWriteThreshold);
			}
		}
	}

	/**
	 * Copies <code>length</code> bytes from the InputStream to this stream.
	 * 
	 * @param sourceStream
	 *            The input <code>InputStream</code> to copy from.
	 * @param writeLength
	 *            The number of bytes to copy to this <code>file</code>
	 * @throws IOException
	 *             If software caused storage exceptions occur.
	 * @throws StorageException
	 *             If service returns error.
	 */
	@DoesServiceRequest
	public void write(final InputStream sourceStream, final long writeLength) throws IOException, StorageException {
		// Create a blocking call to write to the server.
		Utility.writeToOutputStream(sourceStream, this, writeLength, false, false, this.mOpContext, this.mOptions, false);
	}

	@Override
	@DoesServiceRequest
	public void write(final int byteVal) throws IOException {
		// Only the low 8 bits of the int are written, as OutputStream requires.
		final byte[] singleByteArray = { (byte) (byteVal & 0xff) };
		this.write(singleByteArray);
	}

	
	/**
	 * The offset is read at dispatch time, so bytes already buffered also go to the new offset.
	 */
	public void seek(long pOffset) {
		if (pOffset < 0) throw new IllegalArgumentException("Invalid offset ["+pOffset+"]");
		mCurrentOffset = pOffset;
	}
	
	
}
