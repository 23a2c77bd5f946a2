package shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the host's YuvImage encoder: Robolectric's YuvImage writes no JPEG. This shadow
 * turns the NV21 data of the rectangle into pixels and hands the JPEG on to Bitmap.compress.
 * Registered for every Robolectric run in robolectric.properties; compiled with the tests only.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage real;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		byte[] yuv = real.getYuvData();
		int w = real.getWidth();
		int h = real.getHeight();
		int[] pixels = new int[rectangle.width() * rectangle.height()];
		for (int y = rectangle.top; y < rectangle.bottom; y++) {
			for (int x = rectangle.left; x < rectangle.right; x++) {
				// NV21: a full Y plane, then V and U interleaved, one pair for each 2x2 block
				int uv = w * h + (y / 2) * w + (x / 2) * 2;
				int luma = (yuv[y * w + x] & 0xff);
				int v = (yuv[uv] & 0xff) - 128;
				int u = (yuv[uv + 1] & 0xff) - 128;
				int r = clamp(luma + (int)(1.402f * v));
				int g = clamp(luma - (int)(0.344f * u + 0.714f * v));
				int b = clamp(luma + (int)(1.772f * u));
				pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		Bitmap bmp = Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
		return bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}

	private static int clamp(int c) {
		return Math.max(0, Math.min(255, c));
	}
}
