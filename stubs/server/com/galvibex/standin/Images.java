package com.galvibex.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the stand-in server (see StandInServer): the pictures it draws itself - a user's default avatar, a
 * static map with its marker, a video's thumbnail, a theme's icon - as PNG, and the size of an uploaded image.
 */
final class Images {
    interface Paint { int rgb(int x, int y); }

    private static final int[] PALETTE = {0x3B7DD8, 0xD8543B, 0x3BA55C, 0x9B59B6, 0xE0A030, 0x2C9FA8};

    private Images() { }

    /** A PNG of w x h pixels, each coloured by paint. */
    static byte[] png(int w, int h, Paint paint) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = paint.rgb(x, y);
                        z.write(c >> 16); z.write(c >> 8); z.write(c);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(head);
            d.writeInt(w); d.writeInt(h); d.write(new byte[] {8, 2, 0, 0, 0});
            chunk(png, "IHDR", head.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t); crc.update(data);
        d.writeInt(data.length); d.write(t); d.write(data); d.writeInt((int) crc.getValue());
    }

    /** A square in one colour with a lighter disc in the middle, the colour picked from the seed (e.g. a user id). */
    static byte[] badge(long seed, int size) {
        int base = PALETTE[(int) Math.floorMod(seed, (long) PALETTE.length)];
        return png(size, size, (x, y) -> {
            int dx = x - size / 2, dy = y - size / 2;
            return dx * dx + dy * dy < size * size / 9 ? 0xF5F5F5 : base;
        });
    }

    /** Width and height of a PNG, GIF or JPEG, or {0, 0} when the bytes are none of these. */
    static int[] size(byte[] b) {
        if (b.length > 24 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return new int[] {int32(b, 16), int32(b, 20)};
        if (b.length > 10 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return new int[] {(b[6] & 255) | (b[7] & 255) << 8, (b[8] & 255) | (b[9] & 255) << 8};
        for (int i = 2; b.length > 3 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8 && i + 9 < b.length; ) {
            int marker = b[i + 1] & 255, len = (b[i + 2] & 255) << 8 | (b[i + 3] & 255);
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
                return new int[] {(b[i + 7] & 255) << 8 | (b[i + 8] & 255), (b[i + 5] & 255) << 8 | (b[i + 6] & 255)};
            i += 2 + len;
        }
        return new int[] {0, 0};
    }

    /** Is this an image the stand-in's media hosts accept (PNG, GIF or JPEG)? */
    static boolean isImage(byte[] b) { return size(b)[0] > 0 || b.length > 3 && (b[0] & 255) == 0xFF && (b[1] & 255) == 0xD8; }

    private static int int32(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }
}
