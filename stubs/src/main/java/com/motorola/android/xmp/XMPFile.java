/*
 * Stand-in for the phone framework's com.motorola.android.xmp: the file side of XMPFiles, for
 * JPEG files. The packet lives in an APP1 segment that starts with the XMP namespace; xmpcore
 * parses and serializes it.
 */
package com.motorola.android.xmp;

import com.adobe.internal.xmp.XMPError;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.motorola.android.xmp.options.FileCloseOptions;
import com.motorola.android.xmp.options.FileOpenOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class XMPFile {

    private static final byte[] XMP_HEADER =
            "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    /** An APP1 segment holds at most 65535 bytes, its two length bytes included. */
    private static final int MAX_PACKET = 0xFFFF - 2 - XMP_HEADER.length;

    private String mPath;
    private byte[] mContent;
    private boolean mForUpdate;
    /** Offset of the APP1 XMP segment's marker and the segment's whole size, or -1 and 0. */
    private int mSegmentStart = -1;
    private int mSegmentSize = 0;
    private byte[] mNewPacket;

    /** Reads the file; false when it can't be read or isn't a JPEG. */
    public boolean open(String filePath, int format, FileOpenOptions options) {
        try {
            mContent = Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException | RuntimeException e) {
            return false;
        }
        if (mContent.length < 4 || (mContent[0] & 0xFF) != 0xFF || (mContent[1] & 0xFF) != 0xD8) {
            mContent = null;
            return false;
        }
        mPath = filePath;
        mForUpdate = options != null && options.containsAllOptions(FileOpenOptions.OPEN_FOR_UPDATE);
        findXmpSegment();
        return true;
    }

    private void findXmpSegment() {
        int pos = 2;
        while (pos + 4 <= mContent.length && (mContent[pos] & 0xFF) == 0xFF) {
            int marker = mContent[pos + 1] & 0xFF;
            if (marker == 0xDA || marker == 0xD9) {
                break; // start of scan or end of image: no more metadata segments
            }
            int length = ((mContent[pos + 2] & 0xFF) << 8) | (mContent[pos + 3] & 0xFF);
            if (marker == 0xE1 && length - 2 >= XMP_HEADER.length
                    && pos + 4 + XMP_HEADER.length <= mContent.length
                    && Arrays.equals(Arrays.copyOfRange(mContent, pos + 4, pos + 4 + XMP_HEADER.length),
                            XMP_HEADER)) {
                mSegmentStart = pos;
                mSegmentSize = Math.min(length + 2, mContent.length - pos);
                return;
            }
            pos += length + 2;
        }
    }

    /** The file's packet, or null when it has none. */
    public XMPMeta getXMP() throws XMPException {
        if (mContent == null || mSegmentStart < 0) {
            return null;
        }
        byte[] packet = Arrays.copyOfRange(mContent, mSegmentStart + 4 + XMP_HEADER.length,
                mSegmentStart + mSegmentSize);
        try {
            return new XMPMeta(com.adobe.internal.xmp.XMPMetaFactory.parseFromBuffer(packet));
        } catch (com.adobe.internal.xmp.XMPException e) {
            throw new XMPException(e);
        }
    }

    /** Whether the serialized packet fits in one APP1 segment. */
    public boolean canPutXMP(XMPMeta meta) throws XMPException {
        return serialize(meta).length <= MAX_PACKET;
    }

    /** Keeps the packet; close writes it. */
    public void putXMP(XMPMeta meta) throws XMPException {
        byte[] packet = serialize(meta);
        if (packet.length > MAX_PACKET) {
            throw new XMPException("XMP packet does not fit in the file", XMPError.BADVALUE);
        }
        mNewPacket = packet;
    }

    private static byte[] serialize(XMPMeta meta) throws XMPException {
        try {
            return com.adobe.internal.xmp.XMPMetaFactory.serializeToBuffer(meta.mMeta,
                    new SerializeOptions().setUseCompactFormat(true));
        } catch (com.adobe.internal.xmp.XMPException e) {
            throw new XMPException(e);
        }
    }

    /**
     * Rewrites the file with the new packet, when it was opened for update and a packet was put:
     * the old XMP segment is replaced, or a new one follows the start of image.
     */
    public void close(FileCloseOptions options) throws XMPException {
        try {
            if (mContent != null && mForUpdate && mNewPacket != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(mContent.length + mNewPacket.length + 64);
                int before = mSegmentStart >= 0 ? mSegmentStart : 2;
                int after = mSegmentStart >= 0 ? mSegmentStart + mSegmentSize : 2;
                int length = 2 + XMP_HEADER.length + mNewPacket.length;
                out.write(mContent, 0, before);
                out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
                out.write(XMP_HEADER);
                out.write(mNewPacket);
                out.write(mContent, after, mContent.length - after);
                write(out.toByteArray(),
                        options != null && options.containsAllOptions(FileCloseOptions.UPDATE_SAFELY));
            }
        } catch (IOException e) {
            throw new XMPException("Can't write " + mPath + ": " + e.getMessage(), XMPError.UNKNOWN);
        } finally {
            mContent = null;
            mNewPacket = null;
            mSegmentStart = -1;
            mSegmentSize = 0;
        }
    }

    private void write(byte[] content, boolean safely) throws IOException {
        File target = new File(mPath);
        File file = safely ? new File(mPath + ".xmptmp") : target;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        if (safely && !file.renameTo(target)) {
            file.delete();
            throw new IOException("rename failed");
        }
    }
}
