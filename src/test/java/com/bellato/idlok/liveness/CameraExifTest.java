/*
 * Checks CameraExif.getOrientation against JPEGs built in memory: a plain encoded image, and the
 * same image with an EXIF segment inserted whose entries are written in big- or little-endian
 * order. Orientation values 6, 3 and 8 must map to 90, 180 and 270 degrees, and 1 or no segment to
 * 0.
 */
package com.bellato.idlok.liveness;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CameraExifTest {

    @Test
    public void readsTheOrientationInEitherByteOrder() throws IOException {
        byte[] jpeg = jpeg();
        assertEquals(0, CameraExif.getOrientation(jpeg));
        assertEquals(90, CameraExif.getOrientation(withOrientation(jpeg, 6, ByteOrder.BIG_ENDIAN)));
        assertEquals(180, CameraExif.getOrientation(withOrientation(jpeg, 3, ByteOrder.LITTLE_ENDIAN)));
        assertEquals(270, CameraExif.getOrientation(withOrientation(jpeg, 8, ByteOrder.LITTLE_ENDIAN)));
        assertEquals(0, CameraExif.getOrientation(withOrientation(jpeg, 1, ByteOrder.BIG_ENDIAN)));
    }

    private static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * The JPEG with an APP1 EXIF segment right after SOI, holding one IFD with the orientation and
     * a second entry before it.
     */
    private static byte[] withOrientation(byte[] jpeg, int orientation, ByteOrder order) {
        // 38 bytes: the 8-byte TIFF header, the 2-byte entry count, two 12-byte entries and the
        // 4-byte offset of the next IFD, 0 here for none.
        ByteBuffer tiff = ByteBuffer.allocate(8 + 2 + 2 * 12 + 4).order(order);
        tiff.put(order == ByteOrder.LITTLE_ENDIAN ? new byte[]{'I', 'I'} : new byte[]{'M', 'M'});
        tiff.putShort((short) 42).putInt(8).putShort((short) 2);
        // An ASCII entry placed ahead of the orientation, so the reader must step through the
        // entries rather than read only the first.
        tiff.putShort((short) 0x010F).putShort((short) 2).putInt(4).putInt(0);
        // A SHORT value fills the first half of the 4-byte value field, and a zero short pads the
        // rest.
        tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        tiff.putInt(0);

        ByteBuffer out = ByteBuffer.allocate(jpeg.length + 4 + 6 + tiff.capacity());
        out.put(jpeg, 0, 2);
        // The segment length counts its own 2 bytes, the 6-byte Exif header and the TIFF block: 2
        // + 6 + 38 = 46.
        out.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (2 + 6 + tiff.capacity()));
        out.put(new byte[]{'E', 'x', 'i', 'f', 0, 0}).put(tiff.array());
        // The rest of the original image follows the new segment unchanged.
        out.put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }
}
