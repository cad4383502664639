/*
 * Offers two file helpers: replacing characters that are invalid in file names, and reading a
 * whole stream into a string.
 */
package com.dalrovia.droidcontrol.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileUtils {

    private static final char[] invalidChars = { '<' , '>' , ':' , '\"' , '/' , '\\' , '|' , '?' , '*' } ;

    /**
     * The replacement is checked first so that it cannot itself be invalid. Each invalid character
     * is then swapped in turn; for example, "a:b/c" with '_' gives "a_b_c".
     */
    public static String replaceIllegalChars ( String fileName , char defaultChar ) {
        for ( char ch : invalidChars ) {
            if ( ch == defaultChar ) {
                throw new IllegalArgumentException ( "Can't use character " + defaultChar + " in filenames!" ) ;
            }
        }
        for ( char ch : invalidChars ) {
            fileName = fileName.replace ( ch , defaultChar) ;
        }
        return fileName ;
    }

    public static String readText(InputStream in) throws IOException {
        // Decodes with the platform default charset.
        return readText( new InputStreamReader( in ) ) ;
    }

    private static String readText(Reader reader) throws IOException {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            // Lines are rejoined with "\n" only between them, so "\r\n" endings become "\n", a
            // trailing newline is dropped, and empty input gives "".
            String line = bufferedReader.readLine();
            while (line != null) {
                sb.append(line);
                line = bufferedReader.readLine();
                if (line != null) {
                    sb.append("\n");
                }
            }
            return sb.toString();
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
    }
}
