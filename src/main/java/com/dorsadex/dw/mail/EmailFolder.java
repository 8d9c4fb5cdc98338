package com.dorsadex.dw.mail;

import com.dorsadex.dw.mail.util.FolderNameSpliterator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Mail folder is the folder in the mailbox. One folder can have paths. <br>
 * {@link EmailFolder#withPath(String...)} builds the path of several folder names. <br>
 * Also method {@link EmailFolder#child(String)} can add subfolders to any folder created by this 2 methods.
 */
public final class EmailFolder {

    private final List<String> path;

    private EmailFolder(final Stream<String> path) {
        // Blank names are dropped and the rest are trimmed before the empty check, so a path made
        // only of blank names is rejected.
        this.path = path.filter(StringUtils::isNotBlank)
                        .map(String::trim)
                        .collect(Collectors.toList());
        // Every folder has at least one name. This means child() can never fail here, because the
        // parent's names are always kept.
        if (this.path.isEmpty()) {
            throw new IllegalArgumentException("EmailFolder cannot be created from empty path");
        }
    }

    /**
     * Makes the email folder of the path
     *
     * @param name folder name, use slash as delimiter to build the path of it
     * @return new {@link EmailFolder} instance
     */
    public static EmailFolder named(final String name) {
        return new EmailFolder(splitName(name));
    }

    /**
     * Makes the email folder of several names: e.g <br>
     * {@code EmailFolder email = withPath("Inbox", "Finished", "Letter of officer/2020");} <br>
     * Will have path: Inbox/Finished/Letter of officer/2020
     *
     * @param names folder names
     * @return new {@link EmailFolder} instance
     */
    public static EmailFolder withPath(final String... names) {
        // Each argument goes through the same splitter as named(), so one argument may produce
        // several names.
        return new EmailFolder(Arrays.stream(names).flatMap(EmailFolder::splitName));
    }

    private static Stream<String> splitName(final String name) {
        return FolderNameSpliterator.splitName(name).stream();
    }

    /**
     * Creates instance of the {@link EmailFolder} as a subfolder of current folder
     *
     * @param name subfolder name
     * @return new {@link EmailFolder} instance
     */
    public EmailFolder child(final String name) {
        // Builds a new folder. This folder is left unchanged.
        return new EmailFolder(Stream.concat(path.stream(), splitName(name)));
    }

    /**
     * @return list of folder names on the path
     */
    public List<String> getPath() {
        // Read-only view of the internal list, so callers cannot change the path through it.
        return Collections.unmodifiableList(path);
    }

    @Override
    public String toString() {
        // A slash inside a name is doubled so it stays apart from the separators. For example, the
        // names [A, "b/c"] give "A/b//c".
        return path.stream()
                   .map(s -> s.replace("/", "//"))
                   .collect(Collectors.joining("/"));
    }
}
