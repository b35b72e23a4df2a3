/*
 * Translates string keys into text read from a key=value resource on the class path, picked by the
 * microedition.locale system property. The first lookup triggers load, which asks findResource for
 * a stream and parses it line by line through readLine and unescapeInto into a table. findResource
 * tries the full locale, then the language alone, then the base file. Any failure sets failed, so
 * every later lookup returns its key unchanged without reading again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Localizer {    
    /**
     * Parsed key/value pairs; null until load succeeds and again after reset.
     */
    private Hashtable entries;    
    /**
     * Scratch chunk shared by load and readLine; it exists only while a file is being parsed.
     */
    private char[] buffer;
    /**
     * The path chosen by the first findResource call, reused on later calls.
     */
    private String resourcePath = null;
    
    private String basePath;    
    private String extension = "";
    private String baseName;
    
    private boolean loaded = false;
    private boolean failed = false;

    /**
     * Creates a new instance of Localizer.
     * @param subName The sub-directory name (if any).
     * @param fileName The base (default) file name.
     * @param extension The file extension (i.e. properties in [filename].properties).
     */
    public Localizer(String subName, String fileName, String extension) {
        this.extension = extension;
        loaded = false;
        this.baseName = fileName;
        String path = null;
        
        if ((subName == null) || (subName.trim().length() == 0)) {
            path = "";
        } else {
            path = subName + '/';
        }
        // With subName "lang", basePath is "/lang/"; with a null or blank subName it is "/".
        this.basePath = new StringBuffer().append('/').append(path).toString();
    }

    /**
     * Searches for the specified key in the dictionary.
     * @param key The string identifier.
     * @return The translated value or the key, if no translation was found or
     * the separate properties file could not have been loaded.
     */
    public final String lookup(String key) {
        // Loading happens on the first lookup only; after a failure load returns false at once, so
        // the key itself comes back.
        if (!loaded && !load()) {
            return key;
        }
        // entries is filled before loaded is set, so it is never null here.
        String result = (String) (entries.get(key));

        if (result == null) {
            return key;
        }
        return result;
    }

    /**
     * The path parts are cleared only once resourcePath is set, because findResource then reuses
     * that path and no longer needs them.
     */
    private void reset() {
        entries = null;
        buffer = null;

        if (resourcePath != null) {
            baseName = null;
            extension = null;
            basePath = null;
        }
        loaded = false;
    }

    private boolean load() {
        if (failed) {
            return false;
        }
        InputStream s = null;
        InputStreamReader isr = null;
        boolean result = false;

        try {
            s = findResource();

            if (s == null) {
                return false;
            }

            isr = new InputStreamReader(s);
            entries = new Hashtable();
            // readLine reads lines in chunks of at most 300 characters through this array.
            buffer = new char[300];

            String string;
            int index;

            while ((string = readLine(isr)) != null) {
                index = string.indexOf("=");

                // index > 0 skips lines without '=' and lines that start with it. Keys and values
                // are not trimmed on their own, so "a = b" maps "a " to " b".
                if (index > 0) {
                    String key = string.substring(0, index);
                    String value = string.substring(index + 1);
                    entries.put(key, value);
                }
            }
            buffer = null;

            isr.close();
            loaded = true;
            result = true;
        } catch (Exception e) {
            // Any parsing or reading error marks the dictionary as failed for good and drops what
            // was read.
            failed = true;
            reset();
            result = false;
        } finally {
            // Closes the reader on every path, including the error path and the early return.
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    private InputStream findResource() {
        if (failed) {
            return null;
        }
        InputStream result = null;

        if (resourcePath == null) {
            String localeString = null;

            if ((localeString = System.getProperty("microedition.locale")) != null) {
                String locale = localeString.replace('-', '_');
                // For locale "en-US", base "strings", extension "properties" and basePath "/",
                // this tries "/strings_en_US.properties".
                resourcePath = new StringBuffer().append(basePath).append(baseName).append("_")
                        .append(locale).append(".").append(extension).toString();
                result = this.getClass().getResourceAsStream(resourcePath);

                if (result != null) {
                    return result;
                }
                // Falls back to the language part alone, here "/strings_en.properties".
                int indexOfUnderscore = locale.indexOf('_');

                if (indexOfUnderscore != -1) {
                    locale = locale.substring(0, indexOfUnderscore);
                    resourcePath = new StringBuffer().append(basePath).append(baseName).append("_")
                            .append(locale).append(".").append(extension).toString();
                    result = this.getClass().getResourceAsStream(resourcePath);

                    if (result != null) {
                        return result;
                    }
                }
            }
            // The last try is the base file, here "/strings.properties"; if it is missing too, the
            // dictionary is marked failed.
            resourcePath = new StringBuffer().append(basePath).append(baseName).append(".")
                    .append(extension).toString();
            result = this.getClass().getResourceAsStream(resourcePath);

            if (result == null) {
                failed = true;
                reset();
                result = null;
            }
        } else {
            result = this.getClass().getResourceAsStream(resourcePath);
        }

        return result;
    }

    /**
     * Fills buffer until it is full, the line ends or the stream ends, then unescapes that chunk
     * into outBuffer. Characters left unconsumed, such as a unicode escape cut by the chunk edge,
     * move to the front of buffer and are joined with the next chunk. Returns null only when the
     * stream ends with nothing collected.
     */
    private String readLine(InputStreamReader reader) throws IOException {
        int count = 0;
        StringBuffer outBuffer = new StringBuffer();
        int currentChar = -1;

        while (true) {
            // A carriage return (13) ends the line and is not stored; a read result of 0 or -1
            // stops reading as well.
            while ((count < buffer.length) && (currentChar = reader.read()) > 0 && (currentChar != 13)) {
                buffer[count++] = (char) currentChar;
            }

            if (count > 0) {
                int end = count;
                count = 0;

                // The chunk counts as last when the line or the stream ended, so an incomplete
                // escape is then written literally instead of carried over.
                for (int index = unescapeInto(outBuffer, buffer, end, currentChar == 13 || currentChar <= 0); index < end; index++) {
                    buffer[count++] = buffer[index];
                }
            }

            if (currentChar == 13) {
                break;
            }

            if (currentChar <= 0) {
                break;
            }
        }

        if ((currentChar == -1) && (outBuffer.length() == 0)) {
            return null;
        }
        // trim also removes the line feed of a CR LF pair, which would otherwise start the next
        // line.
        return outBuffer.toString().trim();
    }

    /**
     * Returns the index of the first character not consumed. A unicode escape that may continue in
     * the next chunk is left unconsumed, unless the chunk ended the line; in that case the
     * backslash is written literally.
     */
    public static int unescapeInto(StringBuffer sb, char[] chars, int len, boolean isLastChunk) {
        if (len == 0) {
            return 0;
        }

        int index = 0;
        for (; index < len;) {
            switch (chars[index]) {
                case '\\':
                    if (index == len - 1) {
                        if (isLastChunk) {
                            sb.append('\\');
                            return ++index;
                        }
                        return index;
                    }

                    // A unicode escape needs six characters: backslash, 'u' and four hex digits.
                    // With len 10 and a backslash at 5, only five remain, so the escape is carried
                    // to the next chunk or, in the last chunk, the backslash is kept literally.
                    if (index > len - 6 && chars[index + 1] == 'u') {
                        if (isLastChunk) {
                            sb.append('\\');
                            index++;
                        } else {
                            return index;
                        }
                    } else if (chars[index + 1] == 'u') {
                        try {
                            int value = Integer.parseInt(new String(chars, index + 2, 4), 16);
                            index += 6;
                            sb.append((char) value);
                        } catch (NumberFormatException nfe) {
                            // not 4 hex digits at the right position: keep the backslash as is
                            sb.append(chars[index]);
                            index++;
                        }
                    } else if (chars[index + 1] == 'n') {
                        sb.append('\n');
                        index += 2;
                    } else {
                        // Any other escape keeps its backslash, so "\t" stays as two characters.
                        sb.append(chars[index]);
                        index++;
                    }
                    break;

                default:
                    sb.append(chars[index]);
                    index++;
            }
        }
        return index;
    }
}
