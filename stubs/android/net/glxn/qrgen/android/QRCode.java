/*
 * Stand-in for QRGen's Android module (not served): draws core 2.0's QR matrix into a Bitmap.
 */
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.glxn.qrgen.core.AbstractQRCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QRCode extends AbstractQRCode {

    private final String text;

    protected QRCode(String text) {
        this.text = text;
        qrWriter = new QRCodeWriter();
    }

    public static QRCode from(String text) {
        return new QRCode(text);
    }

    @Override
    public QRCode withSize(int width, int height) {
        super.withSize(width, height);
        return this;
    }

    public Bitmap bitmap() {
        try {
            BitMatrix matrix = createMatrix(text);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Modules here are always black on white, whereas the library's bitmap() can
                    // draw other colors.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public File file() {
        return file("QRCode");
    }

    @Override
    public File file(String name) {
        try {
            File file = createTempFile(name);
            try (OutputStream out = new FileOutputStream(file)) {
                writeToStream(out);
            }
            return file;
        } catch (IOException | WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void writeToStream(OutputStream stream) throws IOException, WriterException {
        // The output is always PNG, whatever image type was chosen, whereas the library writes the
        // chosen type.
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
}
