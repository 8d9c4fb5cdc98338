/*
 * Builds Exchange Web Services property sets that decide which item fields a load request returns.
 * basePropertySet starts from the first-class properties. bodylessPropertySet instead copies the
 * email schema's first-class definitions one by one. Both then pass through addExtraProperties,
 * which adds MIME content, unique body and four follow-up flag extended properties. The bodyless
 * set drops Body as its last step. Every addition goes through addProperty, which turns any
 * failure into an EwsEmailClientException.
 */
package com.dorsadex.dw.mail.ews;

import java.util.List;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;

/**
 * Builds PropertySet for Exchange
 */
@Deprecated
class PropertySetBuilder {
    PropertySet basePropertySet() {
        PropertySet basePropertySet = new PropertySet(BasePropertySet.FirstClassProperties);
        addExtraProperties(basePropertySet);
        return basePropertySet;
    }

    /**
     * Each definition goes through addProperty, so a failure names the property that could not be
     * added instead of ending the whole forEach with a bare exception.
     */
    PropertySet bodylessPropertySet() {
        List<PropertyDefinition> propertyDefinitions = EmailMessageSchema.getInstance().getFirstClassProperties();
        PropertySet bodylessPropertySet = new PropertySet();
        propertyDefinitions.forEach(property -> addProperty(bodylessPropertySet, property));

        addExtraProperties(bodylessPropertySet);

        // Body arrives with the email schema's first-class list, so it is removed only after every
        // addition; MimeContent and UniqueBody stay in the set.
        bodylessPropertySet.remove(ItemSchema.Body);
        return bodylessPropertySet;
    }

    private static void addExtraProperties(PropertySet result) {
        addProperty(result, ItemSchema.MimeContent);
        addProperty(result, ItemSchema.UniqueBody);

        addProperty(result, EwsExtendedProperty.FLAG_STATUS);
        addProperty(result, EwsExtendedProperty.FLAG_START_TIME);
        addProperty(result, EwsExtendedProperty.FLAG_DUE_TIME);
        addProperty(result, EwsExtendedProperty.FLAG_COMPLETE_TIME);
    }

    /**
     * Catches any exception from add, checked or runtime, and rethrows it with the property's
     * printable name and the original as cause.
     */
    private static void addProperty(PropertySet propertySet, PropertyDefinitionBase property) {
        try {
            propertySet.add(property);
        } catch (Exception e) {
            throw new EwsEmailClientException(
                    String.format("Unable to add '%s' property to property set", property.getPrintableName()), e);
        }
    }
}
