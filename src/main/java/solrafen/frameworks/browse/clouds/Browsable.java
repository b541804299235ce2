/*
 * Models a cloud storage path as a bucket in its first segment followed by a key, and provides the
 * one parser from a URI to that pair. BucketAndKey is an immutable holder whose two fields are
 * both null for a path that names no bucket. Helper holds only the static parser.
 */
package solrafen.frameworks.browse.clouds;

import java.net.URI;

/**
 * A cloud storage browsed as buckets (shares, containers) holding keys.
 */
public interface Browsable
{
    class BucketAndKey
    {
        private final String mBucket;
        private final String mKey;

        public BucketAndKey(String pBucket, String pKey)
        {
            mBucket = pBucket;
            mKey = pKey;
        }

        public String getBucket()
        {
            return mBucket;
        }

        public String getKey()
        {
            return mKey;
        }

        @Override
        public String toString()
        {
            return "bucket [" + mBucket + "], key [" + mKey + "]";
        }
    }

    class Helper
    {
        private Helper()
        {
        }

        /**
         * Splits the path of pUri into its first segment, the bucket, and the rest, the key:
         * "/share1/dir/a.txt" gives "share1" and "dir/a.txt"; "/share1" and "/share1/" give the
         * key "". A path without a bucket ("/" or none) gives null for both.
         *
         * @param pKeyLeadingSlash    start the key with '/' ("/dir/a.txt", "/" for the bucket root)
         * @param pKeepTrailingSlash  keep a trailing '/' of the key ("dir/" stays "dir/"), else strip it
         */
        public static BucketAndKey getBucketAndKey(URI pUri, boolean pKeyLeadingSlash, boolean pKeepTrailingSlash)
        {
            String path = pUri.getPath() == null ? "" : pUri.getPath();
            int start = 0;
            // Any number of leading slashes is skipped, so "//share1/a" also gives the bucket
            // "share1".
            while (start < path.length() && path.charAt(start) == '/') {
                start++;
            }
            // An empty path or one made only of slashes names no bucket. Both fields are then
            // null, so callers must check the bucket before using the key.
            if (start == path.length()) {
                return new BucketAndKey(null, null);
            }
            int idx = path.indexOf('/', start);
            String bucket = idx < 0 ? path.substring(start) : path.substring(start, idx);
            // The key is everything after the first separator, with inner slashes kept, so
            // "/share1/dir//a" gives "dir//a".
            String key = idx < 0 ? "" : path.substring(idx + 1);
            if (!pKeepTrailingSlash) {
                int end = key.length();
                // Every trailing slash goes, so "dir//" becomes "dir" and a key made only of
                // slashes becomes "".
                while (end > 0 && key.charAt(end - 1) == '/') {
                    end--;
                }
                key = key.substring(0, end);
            }
            // The leading slash is added after the stripping, so the bucket root "/share1/" gives
            // the key "/" when pKeyLeadingSlash is set.
            return new BucketAndKey(bucket, pKeyLeadingSlash ? "/" + key : key);
        }
    }
}
