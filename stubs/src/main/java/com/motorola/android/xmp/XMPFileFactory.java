/*
 * Stand-in for the phone framework's com.motorola.android.xmp: gives XMPFile handlers.
 */
package com.motorola.android.xmp;

public final class XMPFileFactory {

    private XMPFileFactory() {
    }

    public static XMPFile create() {
        return new XMPFile();
    }
}
