/*
 * Stand-in for the app's backend, for tests and the local start (not shipped in the app).
 * Media helpers: decoding uploads, telling their kind and length, and making placeholder files.
 */
package com.cysalix.stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

final class Media {
    private Media() { }

    /** Decodes Android's Base64.DEFAULT text, whose lines break every 76 characters. */
    static byte[] decode(String base64) {
        if (base64 == null || base64.trim().isEmpty()) return null;
        try {
            byte[] b = Base64.getMimeDecoder().decode(base64.trim());
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** File extension from the leading bytes: wav, png, jpg, otherwise m4a (MPEG-4 audio). */
    static String ext(byte[] b) {
        if (starts(b, 0, "RIFF")) return "wav";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && starts(b, 1, "PNG")) return "png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "jpg";
        return "m4a";
    }

    static String contentType(String name) {
        String e = name.substring(name.lastIndexOf('.') + 1);
        if (e.equals("png")) return "image/png";
        if (e.equals("jpg")) return "image/jpeg";
        if (e.equals("wav")) return "audio/wav";
        if (e.equals("m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    /** Play length in ms, from a WAV header or an MPEG-4 movie header (mvhd); 0 if unknown. */
    static int durationMs(byte[] b) {
        if (b == null) return 0;
        if (starts(b, 0, "RIFF") && b.length >= 44) {
            long byteRate = u32(b, 28);
            int data = find(b, "data", 12);
            return byteRate == 0 || data < 0 ? 0 : (int) (u32(b, data + 4) * 1000 / byteRate);
        }
        int mvhd = find(b, "mvhd", 0);
        if (mvhd < 0 || mvhd + 32 > b.length) return 0;
        boolean v1 = b[mvhd + 4] == 1;
        int at = mvhd + (v1 ? 24 : 16);
        long scale = u32(b, at);
        long length = v1 ? (u32(b, at + 4) << 32 | u32(b, at + 8)) : u32(b, at + 4);
        return scale == 0 ? 0 : (int) (length * 1000 / scale);
    }

    /** A small one-colour PNG whose colour follows the seed, used for pictures not uploaded. */
    static byte[] placeholderPng(String seed, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((seed.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) img.setRGB(x, y, (x + y) % 16 < 8 ? c.getRGB() : c.darker().getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A quiet 8 kHz, 8-bit mono WAV of the given length with a soft tone, for seeded orbs. */
    static byte[] wav(int ms) {
        int n = 8 * ms;
        byte[] b = new byte[44 + n];
        put(b, 0, "RIFF"); le(b, 4, 36 + n); put(b, 8, "WAVEfmt "); le(b, 16, 16);
        le(b, 20, 1 | 1 << 16); le(b, 24, 8000); le(b, 28, 8000); le(b, 32, 1 | 8 << 16);
        put(b, 36, "data"); le(b, 40, n);
        for (int k = 0; k < n; k++) b[44 + k] = (byte) (128 + 20 * Math.sin(k * 2 * Math.PI * 440 / 8000));
        return b;
    }

    private static boolean starts(byte[] b, int at, String tag) {
        if (at + tag.length() > b.length) return false;
        return new String(b, at, tag.length(), StandardCharsets.ISO_8859_1).equals(tag);
    }

    private static int find(byte[] b, String tag, int from) {
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int k = from; k + t.length <= b.length; k++) {
            for (int j = 0; j < t.length; j++) if (b[k + j] != t[j]) continue outer;
            return k;
        }
        return -1;
    }

    /** Reads 4 bytes: little-endian inside a WAV, big-endian inside MPEG-4. */
    private static long u32(byte[] b, int at) {
        if (at + 4 > b.length) return 0;
        boolean le = starts(b, 0, "RIFF");
        long v = 0;
        for (int k = 0; k < 4; k++) v = v << 8 | (b[at + (le ? 3 - k : k)] & 0xff);
        return v;
    }

    private static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, b, at, s.length());
    }

    private static void le(byte[] b, int at, int v) {
        for (int k = 0; k < 4; k++) b[at + k] = (byte) (v >>> 8 * k);
    }
}
