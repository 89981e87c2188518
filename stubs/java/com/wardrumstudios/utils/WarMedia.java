// Stand-in for the game engine's base activity (a whole engine, not rebuilt here): it shows a
// SurfaceView and hands its surface to onGameSurfaceReady, with the hooks GTASA overrides.
package com.wardrumstudios.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WarMedia extends Activity implements SurfaceHolder.Callback {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		SurfaceView view = new SurfaceView(this);
		view.getHolder().addCallback(this);
		setContentView(view);
	}

	protected void onGameSurfaceReady(Surface surface) {
	}

	protected int requestedSamples() {
		return 0;
	}

	public boolean ServiceAppCommand(String command, String app) {
		return false;
	}

	public int ServiceAppCommandValue(String command, String app) {
		return 0;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		onGameSurfaceReady(holder.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
