// Stand-in for the support RenderScript's Element: only U8_4, one ARGB pixel held as an int.
package android.support.v8.renderscript;

public class Element {
	private static final Element U8_4 = new Element();

	private Element() {
	}

	/**
	 * Ignores rs and returns one shared element, unlike the library, which keeps one per
	 * RenderScript context.
	 */
	public static Element U8_4(RenderScript rs) {
		return U8_4;
	}
}
