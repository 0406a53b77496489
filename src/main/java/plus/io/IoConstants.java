/*
 * Shared charset names, buffer sizes of 8192 and 4096, the platform line separator and the pattern
 * that marks inet names.
 */
package plus.io;

import java.util.regex.Pattern;

final class IoConstants {

    static final String CHARSET_DEFAULT_NAME = java.nio.charset.Charset
            .defaultCharset().name();
    static final String CHARSET_UTF8_NAME = "UTF-8";
    static final int DEFAULT_BYTE_BUFFER_SIZE = 4096 << 1;
    static final int DEFAULT_CHAR_BUFFER_SIZE = 1024 << 2;
    static final String PLATFORM_LINE_SEPARATOR = System.
            getProperty("line.separator");
    static final String SCHEME_URL_FILE = "file";
    static final Pattern START_WITH_INET_URL = Pattern.compile(
            "^(" + SCHEME_URL_FILE + ":\\/\\/)*\\/inet\\/");

    private IoConstants() {
    }
}
