// Stand-in for the support RenderScript's ScriptIntrinsicBlur: a plain box blur of the set radius, in Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
	private float mRadius = 5f;
	private Allocation mInput;

	private ScriptIntrinsicBlur() {
	}

	public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
		return new ScriptIntrinsicBlur();
	}

	/** Radius in pixels, greater than 0 and at most 25. */
	public void setRadius(float radius) {
		if (radius <= 0f || radius > 25f)
			throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25): " + radius);
		mRadius = radius;
	}

	public void setInput(Allocation input) {
		mInput = input;
	}

	/** Blurs the input into output: each pixel becomes the mean of the (2r+1) x (2r+1) square around it, clipped at the edges. */
	public void forEach(Allocation output) {
		int width = mInput.getType().mWidth;
		int height = mInput.getType().mHeight;
		// Rounding the radius and averaging a square box differs from the library's intrinsic,
		// which applies a Gaussian blur of the exact float radius, so pixels won't match a
		// device's.
		int r = Math.round(mRadius);
		int[] rows = new int[width * height];
		blurLines(mInput.mPixels, rows, width, height, 1, width, r);
		blurLines(rows, output.mPixels, height, width, width, 1, r);
	}

	/**
	 * Box-blurs along one axis: there are lineCount lines of length pixels each; step is the index distance between
	 * neighbours on a line and lineStep the distance between the starts of two lines.
	 */
	private static void blurLines(int[] src, int[] dst, int length, int lineCount, int step, int lineStep, int r) {
		for (int line = 0; line < lineCount; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int from = Math.max(0, i - r);
				int to = Math.min(length - 1, i + r);
				int a = 0, red = 0, green = 0, blue = 0;
				for (int j = from; j <= to; j++) {
					int c = src[start + j * step];
					a += c >>> 24;
					red += (c >> 16) & 0xff;
					green += (c >> 8) & 0xff;
					blue += c & 0xff;
				}
				int n = to - from + 1;
				dst[start + i * step] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
			}
		}
	}
}
