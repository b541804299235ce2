package solrafen.frameworks.net;

import java.nio.charset.StandardCharsets;

public class UEncoding
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UEncoding()
    {
    }

    /**
     * Percent-encodes the UTF-8 bytes of a decoded path, keeping '/' and the unreserved characters
     * (letters, digits, '-', '.', '_', '~'). A space becomes "%20".
     */
    public static String urlEncode(String pPath)
    {
        if (pPath == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(pPath.length() + 16);
        for (byte b : pPath.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~' || c == '/') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return sb.toString();
    }
}
