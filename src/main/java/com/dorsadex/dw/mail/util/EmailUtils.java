package com.dorsadex.dw.mail.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;

/**
 * Small mail helpers. detectMimeType asks the platform to probe the file name and falls back to
 * text/plain when the probe throws or returns null, because Optional.of rejects null with
 * NullPointerException. htmlToText strips markup with Jsoup, and readAllBytes reads a stream fully
 * into memory.
 */
public interface EmailUtils {
    String DEFAULT_EMAIL_MIME_TYPE = "text/plain";

    static String detectMimeType(final String filename) {
        try {
            Path path = Paths.get(filename);
            String contentType = Files.probeContentType(path);
            return Optional.of(contentType)
                    .get();
        } catch (NullPointerException | IOException e) {
            return DEFAULT_EMAIL_MIME_TYPE;
        }
    }

    static String htmlToText(final String html) {
        return Jsoup.parse(html)
                .text();
    }

    static byte[] readAllBytes(final InputStream source) throws IOException {
        return IOUtils.toByteArray(source);
    }
}
