// Stands in for the media service ("HAL over HTTP" API) — a test/dev stand-in, not the real service.
package halstub;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Placeholder images: one solid disc on a pale background, colour derived from the id. Written as raw PNG bytes. */
final class Png {
    private Png() { }

    static byte[] placeholder(String seed, int w, int h) {
        int hash = seed.hashCode() * 0x9E3779B1;
        int[] fg = hsv((hash >>> 8) % 360, 0.65, 0.85);
        int[] bg = {235, 235, 240};
        double cx = w / 2.0, cy = h / 2.0, rad = Math.min(w, h) * 0.38;
        byte[] raw = new byte[h * (1 + 3 * w)];
        int k = 0;
        for (int y = 0; y < h; y++) {
            raw[k++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                int[] c = dx * dx + dy * dy <= rad * rad ? fg : bg;
                raw[k++] = (byte) c[0];
                raw[k++] = (byte) c[1];
                raw[k++] = (byte) c[2];
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static int[] hsv(int hue, double s, double v) {
        double c = v * s, x = c * (1 - Math.abs((hue / 60.0) % 2 - 1)), m = v - c;
        double[] rgb = hue < 60 ? new double[] {c, x, 0} : hue < 120 ? new double[] {x, c, 0}
                : hue < 180 ? new double[] {0, c, x} : hue < 240 ? new double[] {0, x, c}
                : hue < 300 ? new double[] {x, 0, c} : new double[] {c, 0, x};
        return new int[] {(int) ((rgb[0] + m) * 255), (int) ((rgb[1] + m) * 255), (int) ((rgb[2] + m) * 255)};
    }
}
