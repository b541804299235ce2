/*
 * Decides whether a failed job is retried and how long to wait first. retryRequest compares the
 * execution count with the connector's maximum retry count, then asks AzureFilesErrors whether the
 * throwable is recoverable. Only recoverable failures are retried, after a sleep chosen by
 * getBackoffMs. causeOf walks the cause chain to the storage exception that both the log message
 * and the backoff inspect.
 */
package solrafen.clouds.azurefiles.job;

import solrafen.clouds.azurefiles.AzureFilesConnector;
import solrafen.clouds.azurefiles.AzureFilesErrors;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.job.JobRetryHandler;

import com.microsoft.azure.storage.StorageErrorCodeStrings;
import com.microsoft.azure.storage.StorageException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureFilesRetryHandler implements JobRetryHandler {

	private static final Logger sLog = LoggerFactory.getLogger(AzureFilesRetryHandler.class);

	private final AzureFilesConnector mSession;

	public AzureFilesRetryHandler(AzureFilesConnector pSession) {
		if (pSession == null)
		throw new IllegalArgumentException("Null session not allowed.");
	mSession = pSession;
	}

	
	/**
	 * Returns the first StorageException below the top, or else the deepest cause; the top
	 * throwable is returned only when it has no cause. For example,
	 * IOException→StorageException→SocketException gives the StorageException, and
	 * IOException→SocketException gives the SocketException.
	 */
	private static Throwable causeOf(Throwable pT){
		Throwable result = pT;
		while (result.getCause() != null) {
			result = result.getCause();
			if (result.getCause() == null || result instanceof StorageException) return result;
		}
		return result;
	}
	
	/**
	 * Build String to log error condition
	 * @param pThrowable
	 * @return
	 */
	private static String buildErrorMessage(Throwable pThrowable){
		// "-" marks a throwable with no cause; a cause's status and error code are appended only
		// when it is a StorageException.
		String s = "-";
		if (pThrowable.getCause() != null) {
			Throwable t = causeOf(pThrowable);
			s = t.getClass().getName() +"-"+ t.getMessage();
			if (t instanceof StorageException){
				StorageException se = (StorageException) t;
				s += " [" + se.getHttpStatusCode()+ "]/[" + se.getErrorCode() + "]";
			}
		}
		String msg = "error: " + pThrowable.getClass();
		if (pThrowable instanceof BrowseException) {
			BrowseException be = (BrowseException) pThrowable;
			String detail = "";
			if (be.getBrowseErrCode() != null) {
				detail = be.getBrowseErrCode().getMessage();
				// Falls back to the error code's string form when its message is null or empty.
				if (detail == null || detail.length() == 0) detail = String.valueOf(be.getBrowseErrCode());
			}
			msg += ", err-code: " + detail;
		}
		msg += ", with cause: " + s;
		return msg;
	}

	private static long getBackoffMs(Throwable pThrowable, int pExecCount){
		pThrowable = causeOf(pThrowable);
		if (pThrowable instanceof StorageException){
			StorageException se = (StorageException) pThrowable;
			// Only a 503 carrying the server-busy code gets a delay, growing with the execution
			// count: 500, 750, 3000 and 10000 ms for counts 1 to 4, then 30000 ms from the fifth
			// on. Other recoverable errors retry at once with 0.
			if (se.getHttpStatusCode() == 503 && StorageErrorCodeStrings.SERVER_BUSY.equals(se.getErrorCode())){
				if (pExecCount <= 1) return 500L;
				if (pExecCount == 2) return 750L;
				if (pExecCount == 3) return 3000L;
				if (pExecCount == 4) return 10000L;
				return 30000L;
			}
		}
		return 0;
	}

	@Override
	public boolean retryRequest(Throwable pThrowable, int pExecCount){
		// A count equal to the maximum still retries; with a maximum of 3, count 3 proceeds and
		// count 4 is refused.
		if (pExecCount > mSession.getJobsMaxRetryCount()) {
			sLog.warn("Won't retry (exec count: "+pExecCount+") after " + pThrowable);
			return false;
		}
		String msg = buildErrorMessage(pThrowable);
		if ( AzureFilesErrors.isRecoverable(pThrowable) ) {
			long wait = getBackoffMs(pThrowable, pExecCount);
			if (sLog.isInfoEnabled()) {
				String swait = "";
				if (wait > 0) swait = ", backoff ["+wait +"] millis,";
				sLog.info("Will retry (exec count ["+pExecCount+"]" + swait + " after recoverable ["+msg+"]");
			}
			// An interrupted sleep keeps the interrupt and gives up the retry.
			if (wait > 0){ try{ Thread.sleep(wait); } catch(InterruptedException ie){ Thread.currentThread().interrupt(); return false; } }
			return true;
		}
		sLog.warn("Won't retry - exec count ["+pExecCount+"] after " + msg);
		return false;
	}


}
