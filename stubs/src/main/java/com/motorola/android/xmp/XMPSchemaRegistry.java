/*
 * Stand-in for the phone framework's com.motorola.android.xmp: the namespace registry, handed on
 * to xmpcore's registry.
 */
package com.motorola.android.xmp;

public class XMPSchemaRegistry {

    private final com.adobe.internal.xmp.XMPSchemaRegistry mRegistry;

    XMPSchemaRegistry(com.adobe.internal.xmp.XMPSchemaRegistry registry) {
        mRegistry = registry;
    }

    public String registerNamespace(String namespaceURI, String suggestedPrefix) throws XMPException {
        try {
            return mRegistry.registerNamespace(namespaceURI, suggestedPrefix);
        } catch (com.adobe.internal.xmp.XMPException e) {
            throw new XMPException(e);
        }
    }
}
