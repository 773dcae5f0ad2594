/*
 * Two static helpers: a check for null or empty text, and a full read of an input stream into a
 * UTF-8 string.
 */
package com.obvizo.v2.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

    public static boolean isStringValid(String string){
        return string != null && !string.isEmpty();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String getTextFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks, and only the count read on each pass is copied, so a short
        // last read adds no stale bytes.
        byte[] buffer = new byte[4096];
        try{
            int read;
            while((read = inputStream.read(buffer)) != -1){
                content.write(buffer, 0, read);
            }
        }finally{
            inputStream.close();
        }
        // Decoding only after the whole read keeps a multibyte character intact when it is split
        // across two chunks.
        return new String(content.toByteArray(), StandardCharsets.UTF_8);
    }
}
