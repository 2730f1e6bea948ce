/*
 * Handles the MIDlet lifecycle. On the first start it creates the canvas and starts its thread,
 * and on later starts it resumes the current engine. Pause suspends that engine, and destroy
 * releases the sound, saves and exits.
 */
package com.minotra.superdogfree;

import inlogic.android.app.InlogicMidletActivity;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sdog extends MIDlet {

	public static MIDlet singleton;

	public static MyCanvas iCanvas = null;
	public Display 	iDisplay;	

	public void startApp() {
		InlogicMidletActivity.addSupportedResolution(240, 320);
		InlogicMidletActivity.addSupportedResolution(240, 400);
		InlogicMidletActivity.addSupportedResolution(320, 480);

		singleton = this;

		// The canvas is static, so a restart reuses the running canvas and thread.
		if (iCanvas == null) {

			iCanvas = new MyCanvas(this);

			iDisplay = Display.getDisplay(this);
			iDisplay.setCurrent(iCanvas);
			iCanvas.startCanvas();
		} else {
			MyCanvas.OnResume();
		}

	}

	public void pauseApp() {

		MyCanvas.OnSuspend();
	}

	public void destroyApp(boolean unconditional) {

		MyEngine.iSoundMng.Release();
		MyEngine.SaveRS ();
		System.gc();
		notifyDestroyed();

	}

}
