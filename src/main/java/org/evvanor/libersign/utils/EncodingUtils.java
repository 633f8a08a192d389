/*
 * Builds a new map whose values are re-decoded after a charset guess. Each value's bytes go
 * through one shared detector, and when it names a charset those bytes are read back as a string
 * in that charset. Keys are copied unchanged and the input map is left as it was.
 */
package org.evvanor.libersign.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.universalchardet.UniversalDetector;

public class EncodingUtils {

    /**
     * Every call shares this one detector, and detectCharset resets it after each use, so
     * detections must not overlap.
     */
    private static final UniversalDetector detector = new UniversalDetector(null);

    public static HashMap<String, String> mapToUTF8(HashMap<String, String> toTransform) throws IOException {
        HashMap<String, String> result = new HashMap<>();

        // Find the charset and format string to UTF-8
        for (Map.Entry<String, String> entry : toTransform.entrySet()) {
            String value = entry.getValue();
            String charset = detectCharset(value);
            String transform;

            // A null charset means the detector gave no answer, and the value passes through
            // unchanged.
            if (charset != null) {
                transform = new String(entry.getValue().getBytes(), charset);
            } else {
                transform = entry.getValue();
            }

            result.put(entry.getKey(), transform);
        }

        return result;
    }

    private static String detectCharset(String text) throws IOException {

        byte[] buf = new byte[1024];

        ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes());
        int nread;
        // Data is fed in 1024-byte chunks, so a 2500-byte value takes three reads of 1024, 1024
        // and 452 bytes. The loop stops early once the detector is done.
        while ((nread = bis.read(buf)) > 0 && !detector.isDone()) {
            detector.handleData(buf, 0, nread);
        }
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();
        detector.reset();

        return encoding;
    }
}
