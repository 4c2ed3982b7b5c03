/*
 * Callback whose single method, transferred, receives a long value.
 */
package com.solronex.net;

public interface ProgressListener {
	void transferred(long num);
}
