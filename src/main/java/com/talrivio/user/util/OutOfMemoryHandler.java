package com.talrivio.user.util;

import android.os.Debug;

public class OutOfMemoryHandler {
	public static final long TRESHOLD_HEAP_SIZE = 20400000L;
	
	public static void gcIfAllocateOutOfHeapSize() {
		// Divides the native allocation in bytes by 1024 before comparing it with the threshold.
		if ((Debug.getNativeHeapAllocatedSize() / 1024) >= TRESHOLD_HEAP_SIZE) {
			handle();
		}
	}
	
	public static void handle() {
		System.gc();
	}
}
