/*
 * Runs the app's main thread and hosts one engine at a time, either the menu or the game, which it
 * swaps through StartEngine. Each frame of about 40 ms runs the engine's logic and paint, or a
 * loader screen while a background process is active. Key and pointer input go straight to the
 * current engine. Hiding the canvas, or a width that differs from the engine's screen width,
 * pauses the loop; the second case shows a rotation screen instead. When the engine's loop returns
 * false, or an exception escapes, the MIDlet is destroyed.
 */
package com.minotra.superdogfree;

import com.minotra.superdogfree.ESGAPI.Engine;

import inlogic.android.app.InlogicMidletActivity;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MyCanvas extends GameCanvas implements Runnable {
	public static final int EEngineGame = 0;
	public static final int EEngineMenu = 1;
	static public int iCurEngineId;
	static public MyEngine iEngine = null;
	static public GameEngine gameEngine = null;
	static public MenuEngine menuEngine = null;
	/**
	 * Set by hideNotify and by sizeChanged; while true, the loop runs no engine logic or paint.
	 */
	private boolean iPaused;

	static public Sdog iMIDlet = null;
	public Thread iMainThread;

	// painting
	private Image rotImg;
	/**
	 * True while the display width differs from the engine's width; it blocks key releases and
	 * pointer input and makes the paused loop draw the rotation screen.
	 */
	private boolean paintRot = false;
	private int paintRotWidth = 0;
	private int paintRotHeight = 0;

	MyCanvas(Sdog aMIDlet) {
		super(false);
		this.setFullScreenMode(true);

		iMIDlet = aMIDlet;
	}

	public void startCanvas() {
		iMainThread = new Thread(this);
		iMainThread.start();
	}

	protected void showNotify() {
		// Resuming the engine after the canvas becomes visible again
		if (iPaused) {
			iPaused = false;
			if (iEngine != null) {
				iEngine.OnResume();
			}
		}
	}

	protected void hideNotify() {
		iPaused = true;
		if (iEngine != null) {
			iEngine.OnSuspend();
		}
	}

	public void run() {
		iPaused = false;

		try {

			// The menu engine is always the first one, started with both parameters 0.
			StartEngine(EEngineMenu, 0, 0);

			Graphics gfx;

			while (true) {
				gfx = getGraphics();
				if (gfx != null) {
					// game time management
					long timetick1 = System.currentTimeMillis();

					if (!iPaused) {
						// Game logic
						Engine.iCounter++;

						// A non-zero background state skips logic for the whole frame, and the
						// loader is painted in place of the engine.
						if (Engine.iBckProcessState == 0) {
							// A false return leaves the loop, which ends with destroyApp below.
							if (!iEngine.OnGameLoop()) {
								break;
							}
							iEngine.OnGameLoopEnd();
						}

						if (Engine.iBckProcessState == 0) {
							iEngine.OnPaint(gfx);
						} else {
							iEngine.PaintLoader(gfx);
						}

						flushGraphics();

						// Restores the full-screen clip, so the next frame does not start with a
						// clip an engine's paint left narrowed.
						gfx.setClip (0, 0, iEngine.KScreenWidth, iEngine.KScreenHeight);
					} else if (paintRot) {
						paintRot(gfx);
						flushGraphics();
					}

					// game time management: frame length of 40 ms
					long timetick2 = System.currentTimeMillis() - timetick1;
					// Example: a frame that took 15 ms sleeps 25 ms; one that took 50 ms gives
					// -10, which is replaced by 2 so the thread still yields.
					long theSleepValue = 40L - timetick2;

					if (theSleepValue < 0) {
						theSleepValue = 2;
					}

					try {
						Thread.sleep(theSleepValue);
					} catch (InterruptedException ie) {
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		iMIDlet.destroyApp(true);

	}

	public boolean StartEngine(int aEngine, int aPar1, int aPar2)
			throws IOException {

		InlogicMidletActivity.showAdMob("YOUR_ADMOB_PUBLISHER_ID", false, false);

		// Destroying actual engine

		if (iEngine != null) {
			// Release any pointer still held down on the old engine

			iEngine.OnPointerRelease(0, 0);

			// The old engine is released and dropped before the next is built, so the two are not
			// held in memory together.
			iEngine.OnRelease();
			iEngine = null;

			System.gc();
		}

		// Creating new engine

		if (aEngine == EEngineGame) {
			iEngine = new GameEngine(this);
			// These static references are kept across engine switches, so the static OnSuspend and
			// OnResume check which of them is the current engine.
			gameEngine = (GameEngine) iEngine;
			// The flag passed to initGraphics is false for the game engine and true for the menu
			// engine.
			iEngine.initGraphics(this, false);

			((GameEngine) iEngine).initGameEngine();
		} else {
			iEngine = new MenuEngine(this);
			menuEngine = (MenuEngine) iEngine;
			iEngine.initGraphics(this, true);
			((MenuEngine) iEngine).initMenuEngine();
		}

		// The shared frame counter restarts at zero for each new engine.
		Engine.iCounter = 0;

		// Setting up engine

		iEngine.OnInitialize(aPar1, aPar2);

		// Setting actual engine id

		iCurEngineId = aEngine;

		return true;
	}

	protected void keyPressed(int aKeyCode) {
		// Copied to a local because the loop thread may set iEngine to null during StartEngine
		// between the check and the call.
		MyEngine engine = iEngine;
		if (engine != null) {
			engine.OnKeyPress(aKeyCode);
		}
	}

	protected void keyReleased(int aKeyCode) {
		if (!paintRot) {
			MyEngine engine = iEngine;
			if (engine != null) {
				engine.OnKeyRelease(aKeyCode);
			}
		}
	}

	protected void pointerPressed(int x, int y) {
		if (!paintRot) {
			MyEngine engine = iEngine;
			if (engine != null) {
				engine.OnPointerPress(x, y);
			}
		}
	}

	protected void pointerReleased(int x, int y) {
		if (!paintRot) {
			MyEngine engine = iEngine;
			if (engine != null) {
				engine.OnPointerRelease(x, y);
			}
		}
	}

	protected void sizeChanged(int width, int height) {

		if (iEngine != null) {
			// Only the width is compared with the engine's, so a change in height alone never
			// shows the rotation screen.
			if (width != iEngine.KScreenWidth) {
				paintRotWidth = width;
				paintRotHeight = height;
				paintRot = true;
				iPaused = true;
			} else {
				paintRot = false;
				// A hidden canvas stays paused until showNotify resumes the engine.
				iPaused = !isShown();
				try {
					iEngine.refreshPaint();
				} catch (Exception e) {
				}
			}
		}
	}

	public void paintRot(Graphics g) {

		g.setColor(0);
		g.setClip(0, 0, paintRotWidth, paintRotHeight);
		g.fillRect(0, 0, paintRotWidth, paintRotHeight);
		// The first call only loads the image, which is drawn from the next frame on; if loading
		// fails, the screen stays black and the load is retried on each frame.
		if (rotImg != null) {
			g.drawImage(rotImg, paintRotWidth / 2, paintRotHeight / 2,
					96);
		} else {
			try {
				rotImg = Image.createImage(MyEngine.KPathGfxRes2 + "rot.png");
			} catch (Exception e) {
			}
		}
	}

	public static void OnSuspend() {
		// Only the static reference that equals the current engine is used; if neither matches,
		// nothing happens.
		if (gameEngine != null && gameEngine == iEngine) {
			gameEngine.OnSuspend();
		} else if (menuEngine != null && menuEngine == iEngine) {
			menuEngine.OnSuspend();
		}
	}

	public static void OnResume() {
		if (gameEngine != null && gameEngine == iEngine) {
			gameEngine.OnResume();
		} else if (menuEngine != null && menuEngine == iEngine) {
			menuEngine.OnResume();
		}
	}
}
