/*
 * Makes the test pictures: solid 320x240 JPEG files written to external storage's DCIM folder,
 * optionally with burst XMP tags. jpeg() compresses the bitmap, then splices an APP1 segment
 * holding the serialized XMP in right after the two-byte start marker. xmp() finds that segment
 * again by its header text and parses the packet. alike() compares colours with a tolerance wide
 * enough to allow for JPEG and 16-bit bitmap rounding.
 */
package com.motorola.groupimageviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.motorola.MultishotViewerActions.XmpUtilityCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test pictures: solid-coloured JPEG files, with or without a burst XMP packet. */
public final class Pictures {

    public static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
        Color.MAGENTA, Color.CYAN};
    /**
     * The null-terminated identifier that opens an XMP APP1 payload; both writing and finding the
     * segment depend on it.
     */
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";

    private Pictures() {
    }

    /** A 320x240 JPEG file of one colour; with a packet its burst tags are those of sequence. */
    public static File jpeg(String name, int colour, String groupId, int sequence) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] content = jpeg.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Copies only the JPEG start marker, so the APP1 segment becomes the first segment after
        // it.
        file.write(content, 0, 2);
        if (groupId != null) {
            // Registers the namespace so that its prefix is used when the packet is serialized.
            XMPMetaFactory.getSchemaRegistry().registerNamespace(XmpUtilityCore.NS_MotMobility,
                    XmpUtilityCore.NS_MotMobility_PREFIX);
            XMPMeta meta = XMPMetaFactory.create();
            // The picture with sequence 0 gets a different ShootingMode value from every later one
            // in the group.
            meta.setPropertyInteger(XmpUtilityCore.NS_MotMobility, "ShootingMode", sequence == 0 ? 2 : 1);
            meta.setPropertyInteger(XmpUtilityCore.NS_MotMobility, "SequenceNumber", sequence);
            meta.setProperty(XmpUtilityCore.NS_MotMobility, "MultiBurstGroupIdentifier", groupId);
            meta.setPropertyInteger(XmpUtilityCore.NS_MotMobility, "MultiBurstSequenceFrequency", 10);
            byte[] packet = XMPMetaFactory.serializeToBuffer(meta, null);
            // A JPEG segment length counts its own two length bytes plus the payload, but not the
            // marker. The packet must keep the total within 65535, since only two bytes are
            // written.
            int length = 2 + XMP_HEADER.length() + packet.length;
            // The APP1 marker is followed by the length, high byte first; the byte casts keep only
            // the low eight bits of each shift.
            file.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
            file.write(XMP_HEADER.getBytes(StandardCharsets.US_ASCII));
            file.write(packet);
        }
        // Appends the rest of the compressed JPEG after the start marker that was already written.
        file.write(content, 2, content.length - 2);
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File picture = new File(dir, name);
        // Any file with the same name is overwritten.
        Files.write(picture.toPath(), file.toByteArray());
        return picture;
    }

    /** The file's XMP packet read straight from its bytes with xmpcore, or null when it has none. */
    public static XMPMeta xmp(File picture) throws Exception {
        byte[] content = Files.readAllBytes(picture.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so an index found in the string is also
        // the byte offset in content.
        String text = new String(content, StandardCharsets.ISO_8859_1);
        int header = text.indexOf(XMP_HEADER);
        if (header < 0) {
            return null;
        }
        // The two bytes just before the header hold the segment length, high byte first.
        int length = ((content[header - 2] & 0xFF) << 8) | (content[header - 1] & 0xFF);
        // Removes the length bytes and the header from the segment length, leaving the packet
        // size.
        byte[] packet = new byte[length - 2 - XMP_HEADER.length()];
        System.arraycopy(content, header + XMP_HEADER.length(), packet, 0, packet.length);
        return XMPMetaFactory.parseFromBuffer(packet);
    }

    /** Whether two colours are alike, as a JPEG and a 16-bit bitmap keep them. */
    public static boolean alike(int colour, int expected) {
        // Each channel may differ by at most 39; a difference of 40 or more in any channel fails.
        return Math.abs(Color.red(colour) - Color.red(expected)) < 40
                && Math.abs(Color.green(colour) - Color.green(expected)) < 40
                && Math.abs(Color.blue(colour) - Color.blue(expected)) < 40;
    }
}
