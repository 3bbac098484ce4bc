package com.calmebex.iapnative;

public final class R {
	private R() {
		// Prevents instantiation of this class.
	}
}
