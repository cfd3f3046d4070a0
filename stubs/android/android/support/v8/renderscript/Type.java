// Stand-in for the support RenderScript's Type: the width and height of a 2D allocation of U8_4 pixels.
package android.support.v8.renderscript;

public class Type {
	final int mWidth;
	final int mHeight;

	/**
	 * Built straight from width and height; the library builds types through Type.Builder with an
	 * Element and reads sizes through getX and getY.
	 */
	Type(int width, int height) {
		mWidth = width;
		mHeight = height;
	}
}
