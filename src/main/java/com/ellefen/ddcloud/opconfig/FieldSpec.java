/*
 * Holds an integer setting's name, its allowed range and its default value.
 */
package com.ellefen.ddcloud.opconfig;

public class FieldSpec {

    /**
     * The revision string.
     */
    static String revision = "$Revision$"; // Build revision number

    public String name;
    public int minimum;
    public int maximum;
    public int defaultValue;

    /**
     * Stores the values as given, with no check that min is at most max or that the default lies
     * between them.
     */
    public FieldSpec(String name, int min, int max, int defaultValue) {
        this.name = name;
        this.minimum = min;
        this.maximum = max;
        this.defaultValue = defaultValue;
    }
}
