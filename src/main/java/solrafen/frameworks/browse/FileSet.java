/*
 * Compiles each glob given to the constructor into a regex once, then accepts a name when any of
 * them matches the whole name. A FileSet built with no globs accepts nothing.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A filter on base names by glob patterns: '*' matches any run of characters, '?' one character,
 * everything else itself. A name is accepted when it matches one of the patterns.
 */
public class FileSet
{
    private static Pattern toPattern(String pGlob)
    {
        StringBuilder sb = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pGlob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    // A run of literal characters is quoted as one block, so regex characters in a
                    // name such as '.' or '(' match only themselves. For example, "a.b*" becomes
                    // \Qa.b\E.* here.
                    sb.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                sb.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            sb.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets '*' and '?' match line terminators as well, so names holding them are
        // matched like any other character.
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    private final List<Pattern> mPatterns = new ArrayList<>();

    public FileSet(String... pGlobs)
    {
        for (String glob : pGlobs) {
            mPatterns.add(toPattern(glob));
        }
    }

    public boolean accept(String pBaseName)
    {
        for (Pattern p : mPatterns) {
            // matches() needs the whole name to fit, so "*.txt" accepts "a.txt" but not
            // "a.txt.bak".
            if (p.matcher(pBaseName).matches()) {
                return true;
            }
        }
        return false;
    }

    public boolean accept(RemoteFile pFile)
    {
        return accept(pFile.getBaseName());
    }
}
