/*
 * Stand-in for the phone framework's com.motorola.android.xmp.options: XMPFiles' close flags,
 * kept by xmpcore's option set.
 */
package com.motorola.android.xmp.options;

import com.adobe.internal.xmp.options.Options;

public class FileCloseOptions extends Options {

    /** The new file is written beside the old one, then replaces it. */
    public static final int UPDATE_SAFELY = 1;

    @Override
    protected int getValidOptions() {
        return UPDATE_SAFELY;
    }

    @Override
    protected String defineOptionName(int option) {
        return "UPDATE_SAFELY";
    }
}
