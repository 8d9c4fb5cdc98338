/*
 * Resolves an EmailFolder path segment by segment through GraphFolders. The first segment is
 * looked up as a top-level folder and each later segment as a child of the previous one, with
 * missing children created when requested.
 */
package com.dorsadex.dw.mail.graph;

import com.microsoft.graph.models.MailFolder;
import com.dorsadex.dw.mail.EmailFolder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

public class MailFolderResolver {

    private final GraphFolders graphFolders;

    public MailFolderResolver(GraphFolders graphFolders) {
        this.graphFolders = graphFolders;
    }

    /**
     * The first segment is never created, and a missing one yields empty. Example: for [Inbox,
     * Clients, Acme] with Acme absent, Acme is created under Clients only when createPathIfAbsent
     * is true. A null createChild result also yields empty.
     */
    public Optional<MailFolder> resolve(EmailFolder odfFolder, boolean createPathIfAbsent) {
        Deque<String> path = new ArrayDeque<>(odfFolder.getPath());
        Optional<MailFolder> child = graphFolders.getFolder(path.removeFirst());
        while (child.isPresent() && !path.isEmpty()) {
            String parentId = child.map(f -> f.id).orElse("");
            String childName = path.removeFirst();
            child = graphFolders.getChild(parentId, childName);
            if (!child.isPresent() && createPathIfAbsent) {
                child = Optional.ofNullable(graphFolders.createChild(parentId, childName));
            }
        }
        return child;
    }
}
