package com.obriza.reslibrary;

public final class R {
	private R() {}

	public static final class xml {

		public static final int file_paths=2132082689;
		private xml() {
		}
	}
}
