/*
 * Stand-in for the phone framework's com.motorola.android.xmp (XMP toolkit binding): errors of the
 * XMP calls, carried by xmpcore's own exception.
 */
package com.motorola.android.xmp;

public class XMPException extends com.adobe.internal.xmp.XMPException {

    public XMPException(com.adobe.internal.xmp.XMPException cause) {
        super(cause.getMessage(), cause.getErrorCode(), cause);
    }

    public XMPException(String message, int errorCode) {
        super(message, errorCode);
    }
}
