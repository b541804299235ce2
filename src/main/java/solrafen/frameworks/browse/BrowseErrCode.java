/*
 * Names the kinds of failure a browse request can report, each with a fixed human-readable text
 * that getMessage returns. toBrowseException chooses among NO_SUCH_FILE_OR_DIRECTORY, IO_ERROR and
 * SESSION_OPERATION_ERROR.
 */
package solrafen.frameworks.browse;

public enum BrowseErrCode
{
    NO_SUCH_FILE_OR_DIRECTORY("No such file or directory"),
    PATH_ALREADY_EXISTS("Path already exists"),
    DIRECTORY_NOT_EMPTY("Directory not empty"),
    SESSION_AUTHENTICATION_FAILURE("Authentication failure"),
    SESSION_OPERATION_ERROR("Operation failed"),
    IO_ERROR("Input/output error"),
    OUT_OF_MEMORY("Out of memory");

    private final String mMessage;

    BrowseErrCode(String pMessage)
    {
        mMessage = pMessage;
    }

    public String getMessage()
    {
        return mMessage;
    }
}
