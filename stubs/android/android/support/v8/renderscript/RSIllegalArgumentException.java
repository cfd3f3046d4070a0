// Stand-in for the support RenderScript's RSIllegalArgumentException: a bad argument to a RenderScript call.
package android.support.v8.renderscript;

/**
 * Extends RuntimeException directly here; in the support library it extends RSRuntimeException.
 */
public class RSIllegalArgumentException extends RuntimeException {

	public RSIllegalArgumentException(String message) {
		super(message);
	}
}
