/*
 * Checks three EmailUtils helpers in one test: the MIME type from a file name, HTML to plain text,
 * and reading a stream fully.
 */
package com.dorsadex.dw.mail.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class EmailUtilsTest {

    @Test
    void detectsMimeTypesConvertsHtmlAndReadsStreams() throws Exception {
        assertEquals("application/pdf", EmailUtils.detectMimeType("invoice.pdf"));
        // An unknown extension falls back to text/plain.
        assertEquals("text/plain", EmailUtils.detectMimeType("data.unknownextension"));
        // Tags are dropped, and the newline with its indent collapses into one space.
        assertEquals("Hello world", EmailUtils.htmlToText("<p>Hello\n <b>world</b></p>"));
        byte[] bytes = "raw bytes".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(bytes, EmailUtils.readAllBytes(new ByteArrayInputStream(bytes)));
    }
}
