/*
 * Sleep may return early when interrupted and leaves the interrupt flag set. An absent or unknown
 * data-model property counts as "32".
 */
package com.ap3.jpos.util;

public class CommonUtility {

	public static void Sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String getJavaBitsString() {
		return "64".equals(System.getProperty("sun.arch.data.model")) ? "64" : "32";
	}
}
