package com.ibm.csm.common.hw.base;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

import com.ibm.csm.common.Element;

/**
 * The capacity of a volume or file: a count of bytes or cylinders. A byte count is shown in the
 * binary unit asked for (B, KiB, MiB, GiB, TiB; GiB by default) with two decimals, a cylinder
 * count as it is.
 */
public class Capacity implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String[] BYTE_UNITS = { "B", "KiB", "MiB", "GiB", "TiB", "PiB" };

    private final CapacityType type;

    private final long value;

    public Capacity(CapacityType type, long value) {
        this.type = type;
        this.value = value;
    }

    /** The capacity of an element of the element catalog, in the unit the element gives. */
    public static Capacity fromElement(Element element) {
        return new Capacity(CapacityType.fromString(element.getCapacityType(), element.getElementID()),
                element.getCapacity());
    }

    public CapacityType getType() {
        return type;
    }

    public long getValue() {
        return value;
    }

    /** The unit text of the type ("Bytes", "Cyls"). */
    public String getSpecificType() {
        return type.getUnitText();
    }

    public String getDefaultUnits() {
        return type.getDefaultUnits();
    }

    public String localizedString(Locale locale) {
        return localizedString(locale, null);
    }

    /** The value in the given units (the default units when null), followed by the unit. */
    public String localizedString(Locale locale, String units) {
        String unit = units == null ? getDefaultUnits() : units;
        String number = localizedStringNoUnits(locale, unit);
        return unit.length() == 0 ? number : number + " " + unit;
    }

    /** The value in the given units (the default units when null), without the unit. */
    public String localizedStringNoUnits(Locale locale, String units) {
        NumberFormat format = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
        String unit = units == null ? getDefaultUnits() : units;
        if (type == CapacityType.BYTES) {
            for (int i = 0; i < BYTE_UNITS.length; i++) {
                if (BYTE_UNITS[i].equalsIgnoreCase(unit)) {
                    format.setMinimumFractionDigits(i == 0 ? 0 : 2);
                    format.setMaximumFractionDigits(i == 0 ? 0 : 2);
                    return format.format(value / Math.pow(1024, i));
                }
            }
        }
        format.setMaximumFractionDigits(0);
        return format.format(value);
    }

    @Override
    public String toString() {
        return value + " " + getSpecificType();
    }
}
