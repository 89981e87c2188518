package com.meldarex.mobile.game;

import android.os.Bundle;
import android.view.KeyEvent;

import com.meldarex.mobile.game.ui.LoadingScreen;
import com.meldarex.mobile.game.ui.NativeCharacterView;
import com.meldarex.mobile.game.ui.NativeLoginView;

/** The game activity: joins the loading, login and character screens to the engine. */
public class SAMP extends GTASA {
	private LoadingScreen loadingScreen;
	private NativeLoginView loginView;
	private NativeCharacterView characterView;

	private native void loginResponse(int dialog, boolean ok, byte[] data);
	private native void loginFallback();
	private native void characterAction(byte[] packet);

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		loadingScreen = new LoadingScreen(this);
		loginView = new NativeLoginView(this, new NativeLoginView.Listener() {
			@Override
			public void response(int dialog, boolean ok, byte[] data) {
				loginResponse(dialog, ok, data);
			}

			@Override
			public void fallback() {
				loginFallback();
			}
		});
		characterView = new NativeCharacterView(this, this::characterAction);
	}

	/**
	 * Called by the engine from its own thread; each view call runs on the UI thread.
	 */
	public void showLogin(int mode, int dialog, String name) {
		runOnUiThread(() -> loginView.show(mode, dialog, name));
	}

	public void showCharacter(byte[] state) {
		runOnUiThread(() -> characterView.show(state));
	}

	public void updateLoading(int progress) {
		loadingScreen.Update(progress);
	}

	public void hideLoading() {
		runOnUiThread(() -> loadingScreen.hide());
	}

	public void setCovered(boolean covered) {
		runOnUiThread(() -> {
			loginView.setCovered(covered);
			characterView.setCovered(covered);
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The character view goes first; otherwise GTASA's handling stands.
		if (keyCode == KeyEvent.KEYCODE_BACK && (characterView.back() || loginView.back())) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
