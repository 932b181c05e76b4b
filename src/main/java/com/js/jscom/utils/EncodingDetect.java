package com.js.jscom.utils;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Guesses the charset of text bytes (GBK, UTF-8, ...) with juniversalchardet.
 */
public class EncodingDetect {

    /**
     * A Java charset name; UTF-8 when the bytes tell nothing.
     */
    public static String getDetect(byte[] bytes) {
        UniversalDetector detector = new UniversalDetector();
        detector.handleData(bytes, 0, bytes.length);
        // dataEnd() closes the input so the detector can give its final guess.
        detector.dataEnd();
        String charset = detector.getDetectedCharset();
        return charset != null ? charset : "UTF-8";
    }
}
