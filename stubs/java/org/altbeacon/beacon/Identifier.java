// Stand-in for the AltBeacon library's Identifier (android-beacon-library); only the ad SDK uses
// it. Accepts a UUID, a decimal number from 0 to 65535 or a 0x hex value, as the library does.
package org.altbeacon.beacon;

import java.util.regex.Pattern;

public class Identifier {
    private static final Pattern UUID = Pattern.compile("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$");
    private static final Pattern DECIMAL = Pattern.compile("^[0-9]{1,5}$");
    private static final Pattern HEX = Pattern.compile("^0x[0-9A-Fa-f]+$");

    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String text) {
        if (text != null && (UUID.matcher(text).matches() || HEX.matcher(text).matches())) {
            return new Identifier(text.toLowerCase());
        }
        if (text != null && DECIMAL.matcher(text).matches() && Integer.parseInt(text) <= 65535) {
            return new Identifier(String.valueOf(Integer.parseInt(text)));
        }
        throw new IllegalArgumentException("Unable to parse identifier: " + text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && value.equals(((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
