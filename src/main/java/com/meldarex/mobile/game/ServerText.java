/*
 * Encodes text for the server as windows-1251 when every character fits, otherwise as UTF-8; null
 * yields an empty array.
 */
package com.meldarex.mobile.game;

import java.nio.charset.Charset;

public final class ServerText {
	private static final Charset CP1251 = Charset.forName("windows-1251");
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private ServerText() {
	}

	public static byte[] encode(String value) {
		if (value == null) return new byte[0];
		return CP1251.newEncoder().canEncode(value)
				? value.getBytes(CP1251)
				: value.getBytes(UTF8);
	}
}
