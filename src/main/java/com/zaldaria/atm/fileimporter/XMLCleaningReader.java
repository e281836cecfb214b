/*
 * Filters every character read through the wrapped reader with one check, isValidXmlChar, so text
 * that XML 1.0 rejects never reaches the parser. The single-character read skips ahead to the next
 * kept character. The buffer read compacts the kept characters to the front of the caller's range
 * and reads again when a chunk held only dropped ones.
 */
package com.zaldaria.atm.fileimporter;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Drops the characters that XML 1.0 cannot hold (control characters other than tab, line feed and
 * carriage return, and U+FFFE/U+FFFF), so a file holding them still parses. Surrogates pass, as
 * they make up characters above U+FFFF.
 */
public class XMLCleaningReader extends FilterReader {

    public XMLCleaningReader(Reader in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int c;
        // Loops past dropped characters, so one call returns either a kept character or -1 at end
        // of input.
        do {
            c = in.read();
        } while (c != -1 && !isValidXmlChar((char) c));
        return c;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        int read;
        int kept;
        // Reads again when every character read was dropped, since 0 would not mean end of input.
        do {
            read = in.read(buffer, offset, length);
            if (read == -1) {
                return -1;
            }
            kept = 0;
            for (int i = offset; i < offset + read; i++) {
                if (isValidXmlChar(buffer[i])) {
                    buffer[offset + kept++] = buffer[i];
                }
            }
        } while (kept == 0 && read > 0);
        // A zero length asks for nothing, so read is 0, the loop ends and 0 is returned.
        return kept;
    }

    private static boolean isValidXmlChar(char c) {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
    }
}
