/*
 * Holds a permission name as a string constant that code can refer to by field.
 */
package com.dev.hebrewdateconverter;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.dev.hebrewdateconverter.permission.C2D_MESSAGE";
    }
}
