// Stand-in for the support RenderScript context: scripts here run as plain Java, so the context holds nothing.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	private RenderScript() {
	}

	public static RenderScript create(Context context) {
		return new RenderScript();
	}

	/**
	 * An empty body here; the library's destroy releases the native context.
	 */
	public void destroy() {
	}
}
