/*
 * Describes an Azure Files storage location built from a URI whose type is the alias
 * "azure-files", together with password credentials that carry a file service endpoint.
 * takeValuesFrom lets the superclass parse the URI and then folds the bucket into the path.
 * validate checks the type, then that credentials exist, then delegates to the credentials' own
 * field checks. toSafeMap masks the password in a serialized map. Equality and hash codes extend
 * the superclass ones with the credentials.
 */
package solrafen.clouds.azurefiles;

import solrafen.frameworks.remote.CloudStorageAccess;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Access point for an Azure File Storage.
 */

public class AzureFilesAccess extends CloudStorageAccess 
{
    /**
     * Default alias for an Azure Files source or destination URI.
     */
    public static final String ALIAS = "azure-files";
    /**
     * Supported aliases for an Azure Files source or destination URI.
     */
    public static final String[] ALIASES = { ALIAS };

    /**
     * Key of the password entry inside the "credentials" sub-map that toSafeMap masks; it matches
     * the bean property name produced by PasswordCredentials.getPassword.
     */
    static final String PASSWORD = "password";

    /**
     * Returns true if {@code pValue} is a non null supported alias
     * 
     * @param pValue a non null source or destination type
     * @return true if {@code pValue} is a non null supported alias
     */
    public static boolean isAlias( final String pValue )
    {
        // Linear scan over ALIASES. A null pValue never matches because equals is called on the
        // alias, so null yields false rather than an exception.
        for ( String s : ALIASES )
        {
            if ( s.equals( pValue ) )
                return true;
        }
        return false;
    }

    /**
     * Null until setCredentials is called; validate rejects a null value, while equals and
     * hashCode treat null as a comparable state.
     */
    private PasswordCredentials mCredentials;

    /**
     * {@inheritDoc}
     * 
     * If a bucket is not null, then prepends it to the path.
     */
    @Override
    protected void takeValuesFrom( final URI pUri )
    {
        super.takeValuesFrom( pUri );

        // When mBucket is set after the superclass parse, it becomes the first path segment:
        // bucket "docs" and path "/a/b.txt" give "/docs/a/b.txt".
        if ( mBucket != null )
            setPath( "/" + mBucket + getPath() );
    }

    /**
     * Returns the credentials
     * 
     * @return the credentials
     */
    public PasswordCredentials getCredentials()
    {
        return mCredentials;
    }

    /**
     * Sets this storage credentials
     * 
     * @param pCredentials credentials
     */
    public void setCredentials( final PasswordCredentials pCredentials )
    {
        mCredentials = pCredentials;
    }

    /**
     * {@inheritDoc}
     */
    protected void validate()
            throws IllegalStateException
    {
        // Checks run in a fixed order: type first, then presence of credentials, then the
        // credential fields themselves.
        if ( !isAlias( getType() ) )
            illegal( "Illegal type [" + getType() + "]. Expecting [" + ALIAS + "]" );

        if ( mCredentials == null )
            throw new IllegalStateException( "No credentials defined." );

        // Throws IllegalStateException when the password or the service endpoint is empty.
        mCredentials.validate();
    }

    /**
     * Replaces the password inside the map's "credentials" entry with a fixed mask, in place, and
     * returns the same map. The entry must be a Map when present, or the cast fails. Maps without
     * credentials, or with a null password, pass through unchanged.
     */
    protected HashMap<String, Object> toSafeMap( HashMap<String, Object> pMap )
    {
        if ( pMap.get( "credentials" ) != null )
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> creds = (Map<String, Object>) pMap.get( "credentials" );
            if ( creds.get( PASSWORD ) != null )
            {
                creds.put( PASSWORD, "xxxxx" );
            }
        }

        return pMap;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Null credentials add 0, consistent with equals treating two null credentials as equal.
        result = prime * result + ( ( mCredentials == null ) ? 0 : mCredentials.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( !super.equals( obj ) )
        {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals an AzureFilesAccess,
        // even with identical fields.
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        AzureFilesAccess other = (AzureFilesAccess) obj;
        if ( mCredentials == null )
        {
            if ( other.mCredentials != null )
            {
                return false;
            }
        }
        else if ( !mCredentials.equals( other.mCredentials ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Basic authentication credentials when a password is used as a value of the 'credentials' sub-object.
     */
    @JsonTypeInfo( use = JsonTypeInfo.Id.NONE )
    public static class PasswordCredentials
    {
        /**
         * Endpoint of the file service; validate requires it to be non-empty.
         */
        private String mFileServiceEndpoint;

        private String mPassword;

        public String getFileServiceEndpoint()
        {
            return mFileServiceEndpoint;
        }

        public void setFileServiceEndpoint( final String pFileServiceEndpoint )
        {
            mFileServiceEndpoint = pFileServiceEndpoint;
        }

        public String getPassword()
        {
            return mPassword;
        }

        public void setPassword( final String pKey )
        {
            mPassword = pKey;
        }

        void validate()
        {
            // The password is checked before the endpoint, so when both are missing the message
            // reports the password.
            if ( isEmpty( mPassword ) )
                throw new IllegalStateException( "No password provided." );
            if ( isEmpty( mFileServiceEndpoint ) )
                throw new IllegalStateException( "No service endpoint provided." );
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Combines both fields, each null counting as 0, so objects that are equal under
            // equals share a hash.
            result = prime * result + ( ( mPassword == null ) ? 0 : mPassword.hashCode() );
            result = prime * result + ( ( mFileServiceEndpoint == null ) ? 0 : mFileServiceEndpoint.hashCode() );
            return result;
        }

        @Override
        public boolean equals( Object obj )
        {
            if ( this == obj )
            {
                return true;
            }
            if ( obj == null )
            {
                return false;
            }
            if ( getClass() != obj.getClass() )
            {
                return false;
            }
            PasswordCredentials other = (PasswordCredentials) obj;
            if ( mPassword == null )
            {
                if ( other.mPassword != null )
                {
                    return false;
                }
            }
            else if ( !mPassword.equals( other.mPassword ) )
            {
                return false;
            }
            if ( mFileServiceEndpoint == null )
            {
                if ( other.mFileServiceEndpoint != null )
                {
                    return false;
                }
            }
            else if ( !mFileServiceEndpoint.equals( other.mFileServiceEndpoint ) )
            {
                return false;
            }
            return true;
        }
    }
}
