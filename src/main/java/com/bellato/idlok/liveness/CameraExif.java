package com.bellato.idlok.liveness;

/**
 * Reads the orientation that a camera wrote into the EXIF block (APP1) of a JPEG.
 */
class CameraExif {

    private static final int TAG_ORIENTATION = 0x0112;

    /**
     * Degrees clockwise to turn the image so that it stands upright: 0, 90, 180 or 270. It is 0
     * when the JPEG has no EXIF orientation or cannot be read.
     */
    static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return 0;
        }

        // Walk the marker segments up to the start of the image data
        int offset = 2;
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xFF) == 0xFF) {
            int marker = jpeg[offset + 1] & 0xFF;
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int length = readInt(jpeg, offset + 2, 2, false);
            if (length < 2 || offset + 2 + length > jpeg.length) {
                return 0;
            }
            // APP1 starting with "Exif\0\0", then a TIFF header
            if (marker == 0xE1 && length >= 8 && jpeg[offset + 4] == 'E' && jpeg[offset + 5] == 'x'
                    && jpeg[offset + 6] == 'i' && jpeg[offset + 7] == 'f' && jpeg[offset + 8] == 0
                    && jpeg[offset + 9] == 0) {
                return readOrientation(jpeg, offset + 10, offset + 2 + length);
            }
            offset += 2 + length;
        }
        return 0;
    }

    private static int readOrientation(byte[] jpeg, int tiff, int end) {
        if (tiff + 8 > end) {
            return 0;
        }
        boolean littleEndian;
        if (jpeg[tiff] == 'I' && jpeg[tiff + 1] == 'I') {
            littleEndian = true;
        } else if (jpeg[tiff] == 'M' && jpeg[tiff + 1] == 'M') {
            littleEndian = false;
        } else {
            return 0;
        }
        if (readInt(jpeg, tiff + 2, 2, littleEndian) != 42) {
            return 0;
        }

        // The first IFD: a count, then 12-byte entries of tag, type, count and value
        int ifd = tiff + readInt(jpeg, tiff + 4, 4, littleEndian);
        if (ifd < tiff + 8 || ifd + 2 > end) {
            return 0;
        }
        int entries = readInt(jpeg, ifd, 2, littleEndian);
        for (int i = 0; i < entries; i++) {
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > end) {
                return 0;
            }
            if (readInt(jpeg, entry, 2, littleEndian) == TAG_ORIENTATION) {
                // A SHORT, held in the first two bytes of the value field
                switch (readInt(jpeg, entry + 8, 2, littleEndian)) {
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    private static int readInt(byte[] bytes, int offset, int length, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int b = bytes[offset + (littleEndian ? length - 1 - i : i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
