/*
 * Starts the app: the first startApp builds the controller and the title screen, showing that
 * screen only when its list loads and otherwise going to the game.
 */
package app;

import javax.microedition.midlet.MIDlet;

public final class StartMIDlet extends MIDlet {

	private AppBase controller;

	protected final void startApp(){
		// startApp runs again after every resume from pauseApp, so the screens are built only
		// once.
		if(controller == null){
			controller = new AppBase(this);
			TitleCanvas canvas = new TitleCanvas(controller);
			if(canvas.start())
				controller.show(canvas);
			else
				controller.startGame();
		}
	}

	protected final void pauseApp(){
	}

	protected final void destroyApp(boolean unconditional){
		if(controller != null)
			controller.stopped = true;
	}
}
