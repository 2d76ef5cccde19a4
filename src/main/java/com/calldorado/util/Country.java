package com.calldorado.util;

/**
 * A country as the country pickers show it: display name, calling code without "+" (for example
 * "45") and ISO 3166 code (for example "DK"). Sorted by name.
 */
public class Country implements Comparable<Country> {

    public String name;
    public String dialCode;
    public String isoCode;

    public Country(String name, String dialCode, String isoCode) {
        this.name = name;
        this.dialCode = dialCode;
        this.isoCode = isoCode;
    }

    @Override
    public int compareTo(Country other) {
        // Case-insensitive order by display name. Both names must be non-null.
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public String toString() {
        // For example "Denmark (+45)".
        return name + " (+" + dialCode + ")";
    }
}
