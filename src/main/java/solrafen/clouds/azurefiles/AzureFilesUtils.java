/*
 * Offers static helpers: one that turns a StorageException into a single diagnostic line, one that
 * recovers the cause wrapped in an UnexpectedAzureFilesException, and a bounded stream copy that
 * can optionally close both streams.
 */
package solrafen.clouds.azurefiles;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.StorageExtendedErrorInformation;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class AzureFilesUtils
{
    private AzureFilesUtils()
    {
        
    }
    
    // StorageException
    
    public static String toString(StorageException pEx)
    {
        StringBuilder sb = new StringBuilder(pEx.getClass().getSimpleName());
        sb.append(": " + pEx.getMessage() + "/")
            .append(" HTTP [" + pEx.getHttpStatusCode() + "]")
            .append(" Error-code [" + pEx.getErrorCode() + "]");
        if (pEx.getExtendedErrorInformation() != null) {
            StorageExtendedErrorInformation extendedInfo = pEx.getExtendedErrorInformation();
            StringBuilder moreDetails = new StringBuilder();
            HashMap<String, String[]> additionalDetails = extendedInfo.getAdditionalDetails();
            if (additionalDetails != null) {
                moreDetails.append("{");
                for (Iterator<String> it = additionalDetails.keySet().iterator(); it.hasNext(); ) {
                    String k = it.next();
                    moreDetails.append(k + "=" + Arrays.toString(additionalDetails.get(k)));
                    if (it.hasNext()) {
                        moreDetails.append(", ");
                    }
                }
                moreDetails.append("}");
            }
            sb.append(" with extended info [" + extendedInfo.getErrorMessage() + "]")
                .append(" , err-code [" + extendedInfo.getErrorCode() + "]")
                .append(" , details [" + moreDetails + "]");
        }
        sb.append(" with cause [" + pEx.getCause() + "]");
        return sb.toString();
    }
    
    /**
     * Unwraps only an UnexpectedAzureFilesException whose cause is an Exception; any other
     * IOException, or an Error cause, comes back as the given exception.
     */
    public static Exception unwrapIO(IOException pIo)
    {
        if (pIo instanceof UnexpectedAzureFilesException && pIo.getCause() instanceof Exception) {
            return (Exception) pIo.getCause();
        }
        return pIo;
    }
    
    /**
     * Close failures are swallowed so they cannot replace an exception already propagating from
     * the copy.
     */
    private static void closeStream(Closeable pStream) 
    {
        if (pStream != null) {
          try {
            pStream.close();
          } catch (Exception ignored) {
          }
        }
    }
    
    // copies up to pCount bytes (all if negative), optionally closing both streams
    public static long copyBytes(InputStream pIn, OutputStream pOut, int pBufferSize, long pCount, boolean pClose) throws IOException
    {
        return internalCopyBytes(pIn, pOut, pBufferSize, pCount, pClose);
    }
    
    private static long internalCopyBytes(InputStream pIn, OutputStream pOut, int pBufferSize, long pCount, 
        boolean pClose) throws IOException
    {     
        if (pOut == null) {
            throw new IllegalArgumentException("Null output stream not allowed.");
        }
        byte buf[] = new byte[pBufferSize];
        // A negative count becomes Long.MAX_VALUE, so copying in effect runs until end of input.
        final long bytesRemaining = pCount >= 0 ? pCount : Long.MAX_VALUE;
        long totalRead = 0L;
        try {
            int bytesRead;
            for (long i = bytesRemaining; i > 0; i -= bytesRead) {
                // Each read asks for at most the smaller of the bytes remaining and the buffer
                // size; with a count of 10 and a buffer of 4, it requests 4, 4 and then 2.
                int bytesToRead = (int) (i < buf.length ? i : buf.length);
                bytesRead = pIn.read(buf, 0, bytesToRead);
                // End of input stops the loop early, and the bytes copied so far are returned.
                if (bytesRead == -1)
                  break;
                totalRead += bytesRead;
                pOut.write(buf, 0, bytesRead);
            }
            // A failed close may lose what the output still buffers, so it is thrown here.
            if (pClose) {
                pOut.close();
            }
            return totalRead;
        } finally {
            // On success the output was already closed above, so closing it again here is quiet.
            // On failure both streams are closed while the original exception propagates.
            if (pClose) {
                closeStream(pOut);
                closeStream(pIn);
            } 
        } 
    }

}
