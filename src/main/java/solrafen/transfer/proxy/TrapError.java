package solrafen.transfer.proxy;

/**
 * What went wrong in a trap session, as told to its client.
 */
public enum TrapError
{
    TRANSFER_ERROR("Transfer failed"),
    INVALID_LOGIN_PASSWORD("Invalid login or password"),
    SESSION_INIT_FAILURE("Session could not be opened"),
    INVALID_REQUEST("Invalid request");

    private final String mMessage;

    TrapError(String pMessage)
    {
        mMessage = pMessage;
    }

    public String getMessage()
    {
        return mMessage;
    }
}
