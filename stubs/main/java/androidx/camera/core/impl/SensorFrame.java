// Part of the CameraX stand-in (CameraX is not served; see ProcessCameraProvider for the device it
// plays): one camera frame in YUV 4:2:0, made from the picture a run or test supplies.
// The picture is taken as the scene the right way up; the frame holds it as a phone's sensor sees
// it, turned back by the sensor's rotation (90 degrees for the back lens, 270 for the front), so
// that turning the frame clockwise by that rotation gives the picture again. Odd sizes lose their
// last row or column (4:2:0 needs even ones). Colours are converted with the BT.601 full-range
// (JFIF) formulas, the YCbCr that camera YUV_420_888 frames and YuvImage's JPEG encoder use:
//   Y = 0.299 R + 0.587 G + 0.114 B
//   U = Cb = 128 - 0.1687 R - 0.3313 G + 0.5 B      (mean over each 2x2 block)
//   V = Cr = 128 + 0.5 R - 0.4187 G - 0.0813 B      (mean over each 2x2 block)
// The three planes are stored apart: Y (row stride = width), then U and V (row stride = width / 2),
// each with pixel stride 1.
package androidx.camera.core.impl;

import android.graphics.Bitmap;

public final class SensorFrame {
    private final int width;
    private final int height;
    private final byte[] y;
    private final byte[] u;
    private final byte[] v;

    private SensorFrame(int width, int height, byte[] y, byte[] u, byte[] v) {
        this.width = width;
        this.height = height;
        this.y = y;
        this.u = u;
        this.v = v;
    }

    public static SensorFrame fromBitmap(Bitmap upright, int rotationDegrees) {
        int w = upright.getWidth(), h = upright.getHeight();
        int[] argb = new int[w * h];
        upright.getPixels(argb, 0, w, 0, 0, w, h);
        boolean quarterTurn = rotationDegrees % 180 != 0;
        int width = (quarterTurn ? h : w) & ~1;
        int height = (quarterTurn ? w : h) & ~1;

        // The frame's pixel (x, y) is the picture's pixel (px, py).
        int[] sensor = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int px, py;
                switch (rotationDegrees) {
                    case 90:
                        px = w - 1 - row;
                        py = col;
                        break;
                    case 180:
                        px = w - 1 - col;
                        py = h - 1 - row;
                        break;
                    case 270:
                        px = row;
                        py = h - 1 - col;
                        break;
                    default:
                        px = col;
                        py = row;
                }
                sensor[row * width + col] = argb[py * w + px];
            }
        }

        byte[] yPlane = new byte[width * height];
        for (int i = 0; i < sensor.length; i++) {
            int c = sensor[i];
            yPlane[i] = clamp((77 * red(c) + 150 * green(c) + 29 * blue(c) + 128) >> 8);
        }
        int chromaWidth = width / 2, chromaHeight = height / 2;
        byte[] uPlane = new byte[chromaWidth * chromaHeight];
        byte[] vPlane = new byte[chromaWidth * chromaHeight];
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int r = 0, g = 0, b = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int c = sensor[(2 * row + dy) * width + 2 * col + dx];
                        r += red(c);
                        g += green(c);
                        b += blue(c);
                    }
                }
                r = (r + 2) / 4;
                g = (g + 2) / 4;
                b = (b + 2) / 4;
                uPlane[row * chromaWidth + col] = clamp(((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128);
                vPlane[row * chromaWidth + col] = clamp(((128 * r - 107 * g - 21 * b + 128) >> 8) + 128);
            }
        }
        return new SensorFrame(width, height, yPlane, uPlane, vPlane);
    }

    private static int red(int c) {
        return (c >> 16) & 0xff;
    }

    private static int green(int c) {
        return (c >> 8) & 0xff;
    }

    private static int blue(int c) {
        return c & 0xff;
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Plane 0 is Y, 1 is U (Cb), 2 is V (Cr). */
    public byte[] getPlane(int index) {
        return index == 0 ? y : index == 1 ? u : v;
    }

    public int getRowStride(int index) {
        return index == 0 ? width : width / 2;
    }
}
