package com.alrovia.qrgun.utils;

import java.io.Writer;

/**
 * opencsv's writer with the ';' separator of the exported files.
 */
public class CSVWriter extends com.opencsv.CSVWriter {

    public CSVWriter(Writer writer) {
        // Only the separator differs from opencsv's defaults: ';' instead of ','.
        super(writer, ';', DEFAULT_QUOTE_CHARACTER, DEFAULT_ESCAPE_CHARACTER, DEFAULT_LINE_END);
    }
}
