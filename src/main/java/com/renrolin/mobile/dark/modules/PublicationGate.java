package com.renrolin.mobile.dark.modules;

import java.io.IOException;

/** Refuses a publication that does not name both its revision and its version. */
final class PublicationGate {
	private PublicationGate() {
	}

	static void requireCurrent(String revision, String version) throws IOException {
		if (revision == null || revision.isEmpty() || version == null || version.isEmpty()) {
			throw new IOException(
					"Bộ dữ liệu chưa ghi rõ phiên bản phát hành. Hãy tải lại danh sách dữ liệu chính thức.");
		}
	}
}
