/*
 * Stand-in: the Android desugar runtime's ThrowableExtension (added by the desugar tool to apps it rewrote; served
 * by no registry as a plain jar). Only the one method the code calls.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

	public static void printStackTrace(Throwable throwable) {
		throwable.printStackTrace();
	}
}
