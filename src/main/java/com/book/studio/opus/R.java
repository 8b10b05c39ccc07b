package com.book.studio.opus;

public final class R {
	private R() {
		super();
	}
}
