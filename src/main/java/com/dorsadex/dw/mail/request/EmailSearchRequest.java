package com.dorsadex.dw.mail.request;

import com.dorsadex.dw.mail.EmailFolder;
import com.dorsadex.dw.mail.FetchOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * Search emails in the entire mailbox.
 *
 */
public class EmailSearchRequest {
    /**
     * Either entry may be null or empty, but build() ensures at least one of them has text.
     */
    private final String subjectEntry;
    private final String bodyEntry;
    private final EmailFolder emailFolder;
    private final FetchOptions fetchOptions;

    private EmailSearchRequest(final Builder builder) {
        this.subjectEntry = builder.subjectEntry;
        this.bodyEntry = builder.bodyEntry;
        this.emailFolder = builder.emailFolder;
        this.fetchOptions = builder.fetchOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Because build() requires one criterion, the list holds one or two filters. A single filter
     * is returned as is; two are combined with AND, so a message must match both subject and body.
     */
    public SearchFilter getEwsSearchFilter() {
        List<SearchFilter> filters = new ArrayList<>();
        if (StringUtils.isNotEmpty(subjectEntry)) {
            filters.add(new SearchFilter.ContainsSubstring(ItemSchema.Subject, subjectEntry));
        }
        if (StringUtils.isNotEmpty(bodyEntry)) {
            filters.add(new SearchFilter.ContainsSubstring(ItemSchema.Body, bodyEntry));
        }
        return filters.size() == 1 ? filters.get(0)
                : new SearchFilter.SearchFilterCollection(LogicalOperator.And, filters.toArray(new SearchFilter[0]));
    }

    public String getGraphSearchFilter() {
        List<String> filters = new ArrayList<>();
        // Always present, so the result is never empty and the optional terms are appended with "
        // and ". With only subject "Q3 report" set, the date term is followed by: and
        // contains(subject, 'Q3 report')
        filters.add("receivedDateTime ge 1970-01-01T00:00:00z");
        // single quotes are doubled to keep the OData string literal intact
        if (StringUtils.isNotEmpty(subjectEntry)) {
            filters.add(String.format("contains(subject, '%s')", subjectEntry.replace("'", "''")));
        }
        if (StringUtils.isNotEmpty(bodyEntry)) {
            filters.add(String.format("contains(body/content, '%s')", bodyEntry.replace("'", "''")));
        }
        return String.join(" and ", filters);
    }

    /**
     * Return email folder to search in.
     *
     * <p>If returns {@link Optional#empty()} then should search in all folders.</p>
     *
     * @return email folder to search in
     */
    public Optional<EmailFolder> getEmailFolder() {
        return Optional.ofNullable(emailFolder);
    }

    /**
     * Returns message property set to fetch after search.
     *
     * @return message property set to fetch after search
     */
    public Optional<FetchOptions> getFetchOptions() {
        // Empty when withFetchOptions was never called or was given null.
        return Optional.ofNullable(fetchOptions);
    }

    public static final class Builder {
        private String subjectEntry;
        private String bodyEntry;
        private EmailFolder emailFolder;
        private FetchOptions fetchOptions;

        /**
         * Sets subject of the email.
         *
         * @param entry email's subject or any substring entry; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withSubjectContains(final String entry) {
            // Stored without checks; null or "" leaves this criterion out of both filters.
            this.subjectEntry = entry;
            return this;
        }

        /**
         * Sets body text of the email.
         *
         * @param entry email's body text or any substring entry; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withBodyContains(final String entry) {
            this.bodyEntry = entry;
            return this;
        }

        /**
         * Sets email folder to search in.
         *
         * @param emailFolder email folder where to search; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withEmailFolder(final EmailFolder emailFolder) {
            this.emailFolder = emailFolder;
            return this;
        }

        /**
         * Sets message property set to fetch.
         *
         * @param fetchOptions message property set to fetch; must not be {@code null}
         * @return this {@code Builder}
         */
        public Builder withFetchOptions(final FetchOptions fetchOptions) {
            this.fetchOptions = fetchOptions;
            return this;
        }

        public EmailSearchRequest build() {
            // Empty strings count as absent, so at least one criterion must have text.
            if (StringUtils.isEmpty(subjectEntry) && StringUtils.isEmpty(bodyEntry)) {
                throw new IllegalStateException("At least one of the subject or body search criteria must be provided");
            }
            return new EmailSearchRequest(this);
        }
    }
}
