/*
 * Looks up and creates one user's mail folders through Graph. Each request is wrapped in the retry
 * strategy's applyToNonNull, together with a text for a null result and a factory that maps
 * failures to GraphEmailClientException tagged with the user id. Lookups filter on an exact,
 * quote-escaped displayName, either among top-level folders or under a parent folder id. They
 * return a match from the first result page only. In the code shown, GraphEmailClient reaches
 * these methods through MailFolderResolver.
 */
package com.dorsadex.dw.mail.graph;

import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.dorsadex.dw.mail.util.RetryStrategy;

import java.util.Optional;

import okhttp3.Request;

/**
 * API for working with Microsoft Graph mail folders
 */
public class GraphFolders {
    /**
     * Passed to applyToNonNull as the text used when a request yields null.
     */
    private static final String NPE_MESSAGE = "Graph API request returned null";

    private final GraphServiceClient<Request> client;
    private final String userId;
    private final RetryStrategy retryStrategy;

    public GraphFolders(GraphServiceClient<Request> client, String userId, RetryStrategy retryStrategy) {
        this.client = client;
        this.userId = userId;
        this.retryStrategy = retryStrategy;
    }

    public Optional<MailFolder> getFolder(String name) {
        // Searches only the mailbox's top-level folders, not nested ones.
        MailFolderCollectionPage folderPage =
                retryStrategy.applyToNonNull(
                        () -> client.users(userId).mailFolders().buildRequest()
                                .filter(String.format("displayName eq '%s'", escapeFilterValue(name)))
                                .get(),
                        NPE_MESSAGE,
                        GraphEmailClientException.withMessage(userId, "Error trying to find folder '%s'", name)
                );

        // Only the first page is inspected; findAny picks any match when names repeat, and an
        // empty page gives Optional.empty.
        return folderPage.getCurrentPage().stream().findAny();
    }

    public Optional<MailFolder> getChild(String parentFolderId, String childName) {
        // Searches only direct children of the parent id, so grandchildren with the same name are
        // not found.
        MailFolderCollectionPage folderPage = retryStrategy.applyToNonNull(
                () -> client.users(userId).mailFolders(parentFolderId).childFolders()
                        .buildRequest()
                        .filter(String.format("displayName eq '%s'", escapeFilterValue(childName))).get(),
                NPE_MESSAGE,
                GraphEmailClientException.withMessage(userId, "Error trying to find folder '%s' inside folder '%s'",
                        childName, parentFolderId)
        );

        return folderPage.getCurrentPage().stream().findAny();
    }

    /**
     * Sets only the display name and does not look for an existing folder of that name first.
     */
    public MailFolder createChild(String parentFolderId, String childName) {
        MailFolder newChild = new MailFolder();
        newChild.displayName = childName;

        return retryStrategy.applyToNonNull(
                () -> client.users(userId).mailFolders(parentFolderId).childFolders()
                        .buildRequest().post(newChild),
                NPE_MESSAGE,
                GraphEmailClientException.withMessage(userId, "Error trying to create folder '%s' inside folder '%s'",
                        childName, parentFolderId));
    }

    // OData string literals escape a single quote by doubling it
    private static String escapeFilterValue(String value) {
        // Same escaping as in GraphEmailClient: a name like Bob's becomes 'Bob''s' in the filter,
        // and null stays null.
        return value == null ? null : value.replace("'", "''");
    }
}
