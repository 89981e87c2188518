package com.meldarex.mobile.game;

/** Holds the admission ticket that the game's client presents, and the flow that renews it. */
public final class AdmissionSession {
	public interface Provider {
		void refresh() throws Exception;
	}

	private static String id;
	private static String secret;
	private static long expires;
	private static Provider provider;

	private AdmissionSession() {
	}

	/** A null id or secret clears the ticket. */
	public static synchronized void set(String id, String secret, long expires) {
		boolean held = id != null && secret != null;
		AdmissionSession.id = held ? id : null;
		AdmissionSession.secret = held ? secret : null;
		AdmissionSession.expires = held ? expires : 0L;
	}

	public static synchronized boolean hasClaim() {
		return id != null;
	}

	public static synchronized void provider(Provider value) {
		provider = value;
	}
}
