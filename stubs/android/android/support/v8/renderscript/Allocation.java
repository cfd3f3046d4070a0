// Stand-in for the support RenderScript's Allocation: the pixels of a 2D U8_4 allocation, held as ARGB ints.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
	public static final int USAGE_SCRIPT = 1;

	public enum MipmapControl {
		MIPMAP_NONE
	}

	private final Type mType;
	final int[] mPixels;

	private Allocation(Type type) {
		mType = type;
		mPixels = new int[type.mWidth * type.mHeight];
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
		// Only ARGB_8888 is accepted here, while the support library also takes ALPHA_8, RGB_565
		// and ARGB_4444 bitmaps; mips and usage are ignored.
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
			throw new RSIllegalArgumentException("Only ARGB_8888 bitmaps are supported, got " + bitmap.getConfig());
		Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
		bitmap.getPixels(allocation.mPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return allocation;
	}

	public static Allocation createTyped(RenderScript rs, Type type) {
		return new Allocation(type);
	}

	public Type getType() {
		return mType;
	}

	public void copyTo(Bitmap bitmap) {
		if (bitmap.getWidth() != mType.mWidth || bitmap.getHeight() != mType.mHeight)
			throw new RSIllegalArgumentException("Bitmap size does not match the allocation");
		bitmap.setPixels(mPixels, 0, mType.mWidth, 0, 0, mType.mWidth, mType.mHeight);
	}
}
