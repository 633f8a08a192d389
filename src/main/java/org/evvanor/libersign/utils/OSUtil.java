/*
 * Tells whether the JVM's os.name property begins with Windows.
 */
package org.evvanor.libersign.utils;

public class OSUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
