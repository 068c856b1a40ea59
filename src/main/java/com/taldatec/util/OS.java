/*
 * Sorts the host system into Windows or Other once, from the prefix of os.name.
 */
package com.taldatec.util;

public enum OS {
    Windows, Other;

    /** The system this JVM runs on, from the os.name system property. */
    public static final OS type = System.getProperty("os.name", "").startsWith("Windows") ? Windows : Other;
}
