/*
 * Turns a logical EmailFolder path into an Exchange FolderId by walking the path downward from the
 * mailbox's message-folder root, one name per level. At each level, findFolders runs a shallow
 * search for an exact display-name match through retryStrategy; findFolder then requires exactly
 * one match, creating the folder when none exists and creation is allowed. Each new or found
 * folder's ID becomes the parent for the next name, so folders are created top-down.
 */
package com.dorsadex.dw.mail.ews;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.util.RetryStrategy;

import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

@Deprecated
class EwsFolders {
    private final ExchangeService service;
    private final RetryStrategy retryStrategy;
    private final Mailbox mailbox;

    EwsFolders(ExchangeService service, RetryStrategy retryStrategy, Mailbox mailbox) {
        this.service = service;
        this.retryStrategy = retryStrategy;
        this.mailbox = mailbox;
    }

    /**
     * For a path of "Inbox" then "Invoices", Inbox is looked up under the root and Invoices under
     * Inbox; an empty path returns the root ID itself.
     */
    public FolderId resolve(EmailFolder odfFolder, boolean createPathIfAbsent) {
        FolderId result = new FolderId(WellKnownFolderName.MsgFolderRoot, mailbox);
        for (String name : odfFolder.getPath()) {
            Folder folder = findFolder(result, name, createPathIfAbsent);
            result = folder.getId();
        }
        return result;
    }

    /**
     * No match creates the folder when createPathIfAbsent is true and throws otherwise; more than
     * one match always throws, because the path would be ambiguous.
     */
    private Folder findFolder(FolderId parent, String folderName, boolean createPathIfAbsent) {
        FindFoldersResults findFoldersResults = findFolders(parent, folderName);
        List<Folder> folderList = findFoldersResults.getFolders();

        if (folderList.isEmpty()) {
            if (createPathIfAbsent) {
                return createFolder(parent, folderName);
            } else {
                throw new EwsEmailClientException(
                        String.format("Unable to find folder named '%s' inside '%s'", folderName, parent)
                );
            }
        } else if (folderList.size() > 1) {
            throw new EwsEmailClientException(
                    String.format("Unable to find single folder named '%s' inside '%s'; found %d folders with same name",
                            folderName, parent, folderList.size())
            );
        }

        return folderList.get(0); // found
    }

    private FindFoldersResults findFolders(FolderId parentFolderId, String folderName) {
        FolderView view = new FolderView(Integer.MAX_VALUE);
        // A shallow search looks only at direct children, so a folder of the same name deeper in
        // the tree does not count as a match.
        view.setTraversal(FolderTraversal.Shallow);
        try {
            return retryStrategy.applyTo(() -> service.findFolders(parentFolderId,
                    new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName),
                    view));
        } catch (Exception e) {
            throw new EwsEmailClientException(String.format(
                    "Error while trying to find folder named '%s' inside '%s'", folderName, parentFolderId), e);
        }
    }

    /**
     * Saves a new folder with the given display name under parent and returns it, so resolve can
     * read its ID.
     */
    private Folder createFolder(FolderId parent, String folderName) {
        try {
            return retryStrategy.applyTo(() -> {
                Folder newFolder = new Folder(service);
                newFolder.setDisplayName(folderName);
                newFolder.save(parent);
                return newFolder;
            });
        } catch (Exception e) {
            throw new EwsEmailClientException(String.format(
                    "Error while trying to create folder named '%s' inside '%s'", folderName, parent), e);
        }
    }
}
