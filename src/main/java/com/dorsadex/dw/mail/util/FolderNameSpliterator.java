package com.dorsadex.dw.mail.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a folder path into folder names: "/" separates names and "//" stands for a "/" inside a
 * name, so "A/b//c" gives [A, b/c], the reverse of EmailFolder.toString().
 */
public final class FolderNameSpliterator {

    private FolderNameSpliterator() {
    }

    /**
     * A null path gives no names.
     */
    public static List<String> splitName(final String path) {
        if (path == null) {
            return Collections.emptyList();
        }
        final List<String> names = new ArrayList<>();
        final StringBuilder name = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            final char c = path.charAt(i);
            if (c != '/') {
                name.append(c);
            } else if (i + 1 < path.length() && path.charAt(i + 1) == '/') {
                name.append('/');
                i++;
            } else {
                names.add(name.toString());
                name.setLength(0);
            }
        }
        names.add(name.toString());
        return names;
    }
}
