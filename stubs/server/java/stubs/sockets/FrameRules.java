/*
 * Stand-in for what the SDK maker's services see in a camera frame (used by the auto-capture and
 * NFC stand-ins, for tests and the start). No served package finds a face, a document or an MRZ,
 * so plain rules on the decoded JPEG's luma (sampled to at most 256 px on the long side) do:
 *   look():        DARK  when the centre region (middle half across and down) averages below 50,
 *                  FLAT  when its luma spread (standard deviation) is below 20,
 *                  FOUND otherwise (something bright and contrasting sits in the centre).
 *   hasCodeBand(): a barcode/MRZ-like band: at least 8% of the rows (or of the columns) cross the
 *                  image's mean luma, by 20 levels either way, 12 times or more (six dark bars).
 * Also the token digest the app sends: SHA-256 hex of frame + reference + the fixed suffix.
 */
package stubs.sockets;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import verify.sdk.core.utils.AppUtils;

public final class FrameRules {

    /** The fixed suffix the app appends to frame + reference before hashing. */
    public static final String SUFFIX = "TOKEN_SALT_PLACEHOLDER";

    public enum Look { DARK, FLAT, FOUND }

    private FrameRules() {
    }

    public static String sha256(String text) {
        return AppUtils.encodeToken(text);
    }

    /** The token the app computes for a frame and reference. */
    public static String token(String frame, String reference) {
        return sha256(frame + reference + SUFFIX);
    }

    /** The frame (plain Base64 or a data URI) as an image, or null when it is not one. */
    public static BufferedImage decode(String frame) {
        if (frame == null || frame.isEmpty()) {
            return null;
        }
        int comma = frame.startsWith("data:") ? frame.indexOf(',') : -1;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(frame.substring(comma + 1));
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /** Luma samples [row][column], at most 256 on the long side. */
    static int[][] luma(BufferedImage image) {
        int step = Math.max(1, (Math.max(image.getWidth(), image.getHeight()) + 255) / 256);
        int w = image.getWidth() / step, h = image.getHeight() / step;
        int[][] y = new int[h][w];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int rgb = image.getRGB(c * step, r * step);
                y[r][c] = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
            }
        }
        return y;
    }

    public static Look look(BufferedImage image) {
        int[][] y = luma(image);
        int h = y.length, w = h == 0 ? 0 : y[0].length;
        long sum = 0, squares = 0, n = 0;
        for (int r = h / 4; r < h - h / 4; r++) {
            for (int c = w / 4; c < w - w / 4; c++) {
                sum += y[r][c];
                squares += (long) y[r][c] * y[r][c];
                n++;
            }
        }
        if (n == 0) {
            return Look.DARK;
        }
        double mean = (double) sum / n;
        double spread = Math.sqrt(Math.max(0, (double) squares / n - mean * mean));
        if (mean < 50) {
            return Look.DARK;
        }
        return spread < 20 ? Look.FLAT : Look.FOUND;
    }

    public static boolean hasCodeBand(BufferedImage image) {
        int[][] y = luma(image);
        int h = y.length, w = h == 0 ? 0 : y[0].length;
        if (w == 0) {
            return false;
        }
        long sum = 0;
        for (int[] row : y) {
            for (int v : row) {
                sum += v;
            }
        }
        int mean = (int) (sum / ((long) w * h));
        int rows = 0, columns = 0;
        for (int r = 0; r < h; r++) {
            int[] line = new int[w];
            for (int c = 0; c < w; c++) {
                line[c] = y[r][c];
            }
            rows += crossings(line, mean) >= 12 ? 1 : 0;
        }
        for (int c = 0; c < w; c++) {
            int[] line = new int[h];
            for (int r = 0; r < h; r++) {
                line[r] = y[r][c];
            }
            columns += crossings(line, mean) >= 12 ? 1 : 0;
        }
        return rows * 100 >= h * 8 || columns * 100 >= w * 8;
    }

    /** Dark/bright switches along a line, with 20 levels of hysteresis around the mean. */
    private static int crossings(int[] line, int mean) {
        int state = 0, switches = 0;
        for (int v : line) {
            int now = v < mean - 20 ? -1 : (v > mean + 20 ? 1 : state);
            if (state != 0 && now != state) {
                switches++;
            }
            state = now;
        }
        return switches;
    }
}
