/*
 * Stand-in for the phone framework's com.motorola.android.xmp: creates packets and gives the
 * schema registry, through xmpcore.
 */
package com.motorola.android.xmp;

public final class XMPMetaFactory {

    private XMPMetaFactory() {
    }

    public static XMPSchemaRegistry getSchemaRegistry() {
        return new XMPSchemaRegistry(com.adobe.internal.xmp.XMPMetaFactory.getSchemaRegistry());
    }

    public static XMPMeta create() {
        return new XMPMeta(com.adobe.internal.xmp.XMPMetaFactory.create());
    }
}
