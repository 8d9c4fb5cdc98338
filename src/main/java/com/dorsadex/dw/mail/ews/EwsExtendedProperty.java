/*
 * Holds the extended MAPI property definitions that EwsEmails writes when it sets a follow-up flag
 * and that EwsFlagReader reads back: an integer status, three time values, and a string property.
 */
package com.dorsadex.dw.mail.ews;

import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

@Deprecated
public final class EwsExtendedProperty {
    public static final ExtendedPropertyDefinition IN_REPLY_TO = new ExtendedPropertyDefinition(0x1042, MapiPropertyType.String);
    public static final ExtendedPropertyDefinition FLAG_STATUS = new ExtendedPropertyDefinition(0x1090, MapiPropertyType.Integer);
    /**
     * The start and due times are identified by an ID within the Task property set, while the
     * other definitions use a bare property tag.
     */
    public static final ExtendedPropertyDefinition FLAG_START_TIME = new ExtendedPropertyDefinition(DefaultExtendedPropertySet.Task, 0x8104, MapiPropertyType.SystemTime);
    public static final ExtendedPropertyDefinition FLAG_DUE_TIME = new ExtendedPropertyDefinition(DefaultExtendedPropertySet.Task, 0x8105, MapiPropertyType.SystemTime);
    public static final ExtendedPropertyDefinition FLAG_COMPLETE_TIME = new ExtendedPropertyDefinition(0x1091, MapiPropertyType.SystemTime);

    /**
     * The private constructor keeps this class a holder of constants only.
     */
    private EwsExtendedProperty() {
    }
}
