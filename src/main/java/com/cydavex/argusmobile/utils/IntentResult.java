package com.cydavex.argusmobile.utils;

/**
 * The result of a scan, read from the scanner's result intent. The library's own IntentResult
 * has no public constructors, so IntentIntegratorExtension builds this one. Only the scanned text
 * is read by the app.
 */
public class IntentResult {

    private final String contents;

    public IntentResult() {
        this(null, null, null, null, null, null);
    }

    public IntentResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
                        String errorCorrectionLevel, String barcodeImagePath) {
        this.contents = contents;
    }

    /**
     * @return the scanned text, or null when the scan was cancelled
     */
    public String getContents() {
        return contents;
    }
}
