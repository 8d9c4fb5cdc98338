/*
 * Checks how EmailFolder turns strings into a path of names. It splits on single slashes, reads a
 * doubled slash as a slash inside a name, and refuses paths that leave no names; toString must
 * give back a string that named() parses to the same path.
 */
package com.dorsadex.dw.mail;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EmailFolderTest {

    @Test
    void splitsPathsOnSlashesAndKeepsDoubledSlashesInNames() {
        assertEquals(List.of("Inbox", "Reports", "2020"), EmailFolder.named("Inbox/Reports/2020").getPath());
        assertEquals(List.of("A", "b/c"), EmailFolder.named("A/b//c").getPath());
        // Each withPath argument is split as well, and the leading space of the second name is
        // expected to be trimmed away.
        assertEquals(List.of("Inbox", "Letter of officer", "2020"),
                EmailFolder.withPath("Inbox", " Letter of officer/2020").getPath());
        assertEquals(List.of("Inbox", "Done", "x/y"), EmailFolder.named("Inbox").child("Done").child("x//y").getPath());
        // Leading and trailing slashes and a blank segment yield no names.
        assertEquals(List.of("Inbox", "Sub"), EmailFolder.named("/Inbox/ /Sub/").getPath());
    }

    @Test
    void toStringIsReadBack() {
        EmailFolder folder = EmailFolder.withPath("A").child("b//c").child("d");

        assertEquals("A/b//c/d", folder.toString());
        assertEquals(folder.getPath(), EmailFolder.named(folder.toString()).getPath());
    }

    @Test
    void emptyPathsAreRejected() {
        for (String name : new String[] {"", " / ", null}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> EmailFolder.named(name));
            assertEquals("EmailFolder cannot be created from empty path", e.getMessage());
        }
        assertThrows(IllegalArgumentException.class, () -> EmailFolder.withPath());
    }
}
