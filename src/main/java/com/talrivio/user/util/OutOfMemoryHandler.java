package com.talrivio.user.util;

import android.os.Debug;

public class OutOfMemoryHandler {
	public static final long TRESHOLD_HEAP_SIZE = 20400000L;
	
	public static void gcIfAllocateOutOfHeapSize() {
		// Compares the native allocation in bytes with the threshold in bytes.
		if (Debug.getNativeHeapAllocatedSize() >= TRESHOLD_HEAP_SIZE) {
			handle();
		}
	}
	
	public static void handle() {
		System.gc();
	}
}
