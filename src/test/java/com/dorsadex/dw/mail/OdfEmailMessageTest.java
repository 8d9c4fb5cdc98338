/*
 * Checks that a builder made from a built message works on its own copy of the recipients: adding
 * carol through it gives the copy two To addresses while the original keeps only bob.
 */
package com.dorsadex.dw.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OdfEmailMessageTest {

    @Test
    void aBuilderCopiedFromAMessageLeavesTheMessageAsBuilt() {
        OdfEmailMessage message = OdfEmailMessage.builder().to(OdfEmailAddress.of("bob@example.com")).build();
        OdfEmailMessage copy = new OdfEmailMessage.EmailMessageBuilder(message).to(OdfEmailAddress.of("carol@example.com")).build();
        assertEquals(List.of("bob@example.com"), message.getTo().stream().map(OdfEmailAddress::getAddress).collect(Collectors.toList()));
        assertEquals(2, copy.getTo().size());
    }
}
