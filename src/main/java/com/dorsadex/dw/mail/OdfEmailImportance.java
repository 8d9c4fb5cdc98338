/*
 * Maps importance levels between case-insensitive names, the Microsoft Graph Importance enum and
 * the EWS Importance enum, matching every conversion by constant name, ignoring case.
 */
package com.dorsadex.dw.mail;

import com.microsoft.graph.models.Importance;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Stream;

public enum OdfEmailImportance {
    LOW, NORMAL, HIGH;

    /**
     * Example: high or HIGH returns HIGH; null or an unknown name matches nothing and throws
     * IllegalArgumentException listing LOW, NORMAL and HIGH.
     */
    public static OdfEmailImportance of(String name) {
        return Stream.of(OdfEmailImportance.values())
                .filter(importance -> importance.name().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("Expected one of the %s values, but was '%s'",
                                Arrays.toString(OdfEmailImportance.values()),
                                name)));
    }

    /**
     * Scans the Graph constants for one with the same name; if none matches, the supplier from
     * conversionException throws IllegalStateException naming the provider.
     */
    public Importance toGraphImportance() {
        return Stream.of(Importance.values())
                .filter(value -> value.name().equalsIgnoreCase(this.name()))
                .findFirst()
                .orElseThrow(conversionException("Graph"));
    }

    public microsoft.exchange.webservices.data.core.enumeration.property.Importance toEwsImportance() {
        return Stream.of(microsoft.exchange.webservices.data.core.enumeration.property.Importance.values())
                .filter(value -> value.name().equalsIgnoreCase(this.name()))
                .findFirst()
                .orElseThrow(conversionException("EWS"));
    }

    /**
     * Returned as a supplier, so the exception is only created when a conversion finds no match.
     */
    private Supplier<IllegalStateException> conversionException(String provider) {
        return () -> new IllegalStateException(
                String.format("Unable to convert '%s' to %s importance",
                        this.name(),
                        provider));
    }
}
