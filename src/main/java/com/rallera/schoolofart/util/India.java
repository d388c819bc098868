/*
 * Supplies a fixed list of 28 states followed by 8 union territories, 36 names in all, as the
 * display strings for state dropdowns.
 */
package com.rallera.schoolofart.util;

import java.util.Arrays;
import java.util.List;

/** India's states and union territories, for the forms' state pickers. */
public final class India {
    /**
     * Only the static list is meant to be used, so no instance can be made.
     */
    private India() {}

    /**
     * Arrays.asList builds a fresh fixed-size list on each call: elements may be replaced, but
     * adding or removing throws.
     */
    public static List<String> states() {
        return Arrays.asList(
                "Andhra Pradesh", "Arunachal Pradesh", "Assam", "Bihar", "Chhattisgarh", "Goa",
                "Gujarat", "Haryana", "Himachal Pradesh", "Jharkhand", "Karnataka", "Kerala",
                "Madhya Pradesh", "Maharashtra", "Manipur", "Meghalaya", "Mizoram", "Nagaland",
                "Odisha", "Punjab", "Rajasthan", "Sikkim", "Tamil Nadu", "Telangana", "Tripura",
                "Uttar Pradesh", "Uttarakhand", "West Bengal",
                "Andaman and Nicobar Islands", "Chandigarh",
                "Dadra and Nagar Haveli and Daman and Diu", "Delhi", "Jammu and Kashmir", "Ladakh",
                "Lakshadweep", "Puducherry");
    }
}
