/*
 * Stand-in for the phone framework's com.motorola.android.xmp: one XMP packet, kept as xmpcore's
 * data model.
 */
package com.motorola.android.xmp;

import com.adobe.internal.xmp.options.PropertyOptions;

public class XMPMeta {

    final com.adobe.internal.xmp.XMPMeta mMeta;

    XMPMeta(com.adobe.internal.xmp.XMPMeta meta) {
        mMeta = meta;
    }

    public void setProperty(String schemaNS, String propName, Object propValue,
            PropertyOptions options) throws XMPException {
        try {
            mMeta.setProperty(schemaNS, propName, propValue, options);
        } catch (com.adobe.internal.xmp.XMPException e) {
            throw new XMPException(e);
        }
    }

    public void setPropertyInteger(String schemaNS, String propName, int propValue,
            PropertyOptions options) throws XMPException {
        try {
            mMeta.setPropertyInteger(schemaNS, propName, propValue, options);
        } catch (com.adobe.internal.xmp.XMPException e) {
            throw new XMPException(e);
        }
    }

    public void deleteProperty(String schemaNS, String propName) {
        mMeta.deleteProperty(schemaNS, propName);
    }

    /** The property's value, or null when the packet has no such property. */
    public String getPropertyString(String schemaNS, String propName) throws XMPException {
        try {
            return mMeta.getPropertyString(schemaNS, propName);
        } catch (com.adobe.internal.xmp.XMPException e) {
            throw new XMPException(e);
        }
    }

    /** The property's value, or null when the packet has no such property. */
    public Integer getPropertyInteger(String schemaNS, String propName) throws XMPException {
        try {
            return mMeta.getPropertyInteger(schemaNS, propName);
        } catch (com.adobe.internal.xmp.XMPException e) {
            throw new XMPException(e);
        }
    }
}
