/*
 * Carries the data for one outgoing SMTP mail: sender, To, Cc and Bcc lists, subject, HTML body
 * and attachment file paths. Instances come from builder(), or from toBuilder() on an existing
 * message to change some fields before build() makes a new message. The fields are
 * package-private, so SmtpMessageConverter in the same package reads them directly.
 */
package com.dorsadex.dw.mail.smtp;

import java.util.List;

public final class SmtpMessage {
    final String emailFrom;
    /**
     * The lists are stored as the references passed in, so later changes to the caller's list show
     * up in this message.
     */
    final List<String> emailsTo;
    final List<String> emailsCc;
    final List<String> emailsBcc;
    final String subject;
    final String body;
    final List<String> attachments;

    public SmtpMessage(String emailFrom, List<String> emailsTo, List<String> emailsCc, List<String> emailsBcc,
            String subject, String body, List<String> attachments) {
        this.emailFrom = emailFrom;
        this.emailsTo = emailsTo;
        this.emailsCc = emailsCc;
        this.emailsBcc = emailsBcc;
        this.subject = subject;
        this.body = body;
        this.attachments = attachments;
    }

    public static SmtpMessageBuilder builder() {
        return new SmtpMessageBuilder();
    }


    /**
     * The new builder gets the same list references, so both messages share those lists unless a
     * with-method replaces one.
     */
    public SmtpMessageBuilder toBuilder() {
        return new SmtpMessageBuilder(emailFrom, emailsTo, emailsCc, emailsBcc, subject, body, attachments);
    }

    public static final class SmtpMessageBuilder {
        private String emailFrom;
        private List<String> emailsTo;
        private List<String> emailsCc;
        private List<String> emailsBcc;
        private String subject;
        private String body;
        private List<String> attachments;

    /**
     * Only toBuilder calls this; it seeds every field from an existing message.
     */
    private SmtpMessageBuilder(
       String emailFrom,
       List<String> emailsTo,
       List<String> emailsCc,
       List<String> emailsBcc,
       String subject,
       String body,
       List<String> attachments
    ) {
        this.emailFrom = emailFrom;
        this.emailsTo = emailsTo;
        this.emailsCc = emailsCc;
        this.emailsBcc = emailsBcc;
        this.subject = subject;
        this.body = body;
        this.attachments = attachments;
    }

      /**
       * Every field starts null. Conversion needs emailsTo, because String.join fails on a null
       * list, but Cc, Bcc and attachments may stay null.
       */
      private SmtpMessageBuilder() {
      }

      public SmtpMessageBuilder withEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
        return this;
      }

      public SmtpMessageBuilder withEmailsTo(List<String> emailsTo) {
        this.emailsTo = emailsTo;
        return this;
      }

      public SmtpMessageBuilder withEmailsCc(List<String> emailsCc) {
        this.emailsCc = emailsCc;
        return this;
      }

      public SmtpMessageBuilder withEmailsBcc(List<String> emailsBcc) {
        this.emailsBcc = emailsBcc;
        return this;
      }

        public SmtpMessageBuilder withSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public SmtpMessageBuilder withBody(String body) {
            this.body = body;
            return this;
        }

        public SmtpMessageBuilder withAttachments(List<String> attachments) {
            this.attachments = attachments;
            return this;
        }

        /**
         * build does no validation, so missing or empty fields only fail later, when the message
         * is converted.
         */
        public SmtpMessage build() {
            return new SmtpMessage(emailFrom, emailsTo, emailsCc, emailsBcc, subject, body, attachments);
        }
    }
}
