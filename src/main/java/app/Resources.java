/*
 * Looks up text by key from a key=value resource file on the class path, choosing the file by the
 * device locale. The first get loads the file through openStream and readLine, which splits on
 * carriage returns and expands escapes through decodeUnicode. A key with no entry, or any load
 * failure, makes get return the key itself. A failure sets failed, after which load returns false
 * without trying again.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Resources {

   public static final String LIMITER = "=";
   private Hashtable table;
   private char[] buffer;
   private String path = null;
   private String basePath;
   private String extension = "";
   private String baseName;
   private boolean loaded = false;
   private boolean failed = false;

   public Resources(String subdir, String baseName, String extension) {
      this.extension = extension;
      loaded = false;
      this.baseName = baseName;
      // A null or blank subdir gives basePath "/"; otherwise "lang" gives "/lang/".
      String dir = (subdir == null || subdir.trim().length() == 0) ? ""
                   : subdir + '/';
      this.basePath = '/' + dir;
   }

   public String get(String key) {
   	if (!loaded && !load()) {
   		return key;
   	} else {
			String value = (String) table.get(key);
			if (value == null) {
				return key;
			} else {
				return value;
			}
   	}
   }

   public void unload() {
		table = null;
		buffer = null;
		// Once path is resolved, openStream reopens it directly, so the parts it was built from
		// are no longer needed.
		if (this.path != null) {
			baseName = null;
			extension = null;
			basePath = null;
		}
		loaded = false;
   }

   public boolean load() {
			if (failed) {
				return false;
			}
			InputStreamReader in = null;
			try {
				InputStream is = openStream();
				if (is == null) {
					return false;
				}
				in = new InputStreamReader(is);
				table = new Hashtable();

				buffer = new char[300];

				String line;
				while ((line = readLine(in)) != null) {
					int index = line.indexOf(Resources.LIMITER);
					// index > 0 skips lines without '=' and lines with an empty key. The value
					// keeps everything after the first '=', so "a=b=c" maps "a" to "b=c", and a
					// repeated key keeps its last value.
					if (index > 0) {
						String key = line.substring(0, index);
						String value = line.substring(index + 1);
						table.put(key, value);
					}
				}
				buffer = null;
				in.close();
				loaded = true;
			} catch (Exception e) {
				failed = true;
				unload();
				return false;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		return true;
   }

   private InputStream openStream() {
		if (this.failed) {
			return null;
		}
		// For locale "en-US", basePath "/lang/", baseName "msg" and extension "txt", the first
		// call tries "/lang/msg_en_US.txt", then "/lang/msg_en.txt", then "/lang/msg.txt", and
		// keeps the path it reached.
		if (this.path == null) {
			String locale = System.getProperty("microedition.locale");
			if (locale != null) {
				locale = locale.replace('-', '_');
				path = new StringBuffer(basePath)
					.append(baseName)
				  .append("_")
				  .append(locale)
				  .append(".")
				  .append(extension).toString();
				InputStream file = this.getClass().getResourceAsStream(path);
				if (file != null) {
					return file;
				} else {
					int i = locale.indexOf('_');
					if (i != -1) {
						String lang = locale.substring(0, i);
						path = new StringBuffer(basePath)
							.append(baseName)
							.append("_")
							.append(lang)
							.append(".")
							.append(extension).toString();
						file = this.getClass().getResourceAsStream(path);
						if (file != null) {
							return file;
						}
					}
				}
			} 
			path = new StringBuffer(basePath)
				.append(baseName)
			  .append(".")
			  .append(extension).toString();
			InputStream file = this.getClass().getResourceAsStream(path);
			if (file == null) {
				this.failed = true;
				unload();
				return null;
			} else {
				return file;
			}
		}
		else {
			return this.getClass().getResourceAsStream(this.path);
		}
   }

   private String readLine(InputStreamReader in) throws IOException {
      int len = 0;
      StringBuffer line = new StringBuffer();
      int b = -1;
      for (;;) {
         // Reads until the buffer is full, a carriage return, or a read of 0 or below. A '\n'
         // after the '\r' stays at the start of the next line, where trim removes it.
         while (len < buffer.length && (b = in.read()) > 0 && b != '\r') {
            buffer[len++] = (char) b;
         }
         if (len > 0) {
            int end = len;
            // With eol false, pos stops before an escape that the chunk may have cut short, so the
            // chars read next can complete it.
            int pos = decodeUnicode(line, buffer, end, b == '\r');
            len = 0;
            // keep the undecoded tail for the next pass
            for (int i = pos; i < end; i++) {
               buffer[len++] = buffer[i];
            }
         }
         if (b == '\r' || b <= 0) {
            break;
         }
      }
      // Returns null only when the stream ended with nothing read; a blank line gives an empty
      // string, which load skips.
      if (b != -1 || line.length() != 0) {
         return line.toString().trim();
      }
      return null;
   }

   public static int decodeUnicode(StringBuffer line, char[] buffer, int len,
            boolean eol) {
      if (len == 0) {
         return 0;
      }
      int p = 0;
      while (p < len) {
         if (buffer[p] == '\\') {
            if (p == len - 1) {
               if (eol) {
                  line.append('\\');
                  return p + 1;
               }
               return p;
            }
            if (p > len - 6) {
               if (eol) {
                  line.append('\\');
                  p++;
                  continue;
               }
               return p;
            }
            if (buffer[p + 1] == 'u') {
               try {
                  int c = Integer.parseInt(new String(buffer, p + 2, 4), 16);
                  line.append((char) c);
                  p += 6;
               }
               catch (NumberFormatException e) {
                  line.append(buffer[p]);
                  p++;
               }
               continue;
            }
            if (buffer[p + 1] == 'n') {
               line.append('\n');
               p += 2;
               continue;
            }
            line.append(buffer[p]);
            p++;
         }
         else {
            line.append(buffer[p]);
            p++;
         }
      }
      return p;
   }
}
