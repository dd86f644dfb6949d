/*
 * Stand-in for the phone framework's com.motorola.android.xmp.options: XMPFiles' open flags,
 * kept by xmpcore's option set.
 */
package com.motorola.android.xmp.options;

import com.adobe.internal.xmp.options.Options;

public class FileOpenOptions extends Options {

    /** The file is opened to be rewritten on close. */
    public static final int OPEN_FOR_UPDATE = 2;

    @Override
    protected int getValidOptions() {
        return OPEN_FOR_UPDATE;
    }

    @Override
    protected String defineOptionName(int option) {
        return "OPEN_FOR_UPDATE";
    }
}
