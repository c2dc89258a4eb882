/*
 * Forwards every command fired on a displayable it listens to, such as the exit alert, to the
 * canvas.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandHandler
 implements CommandListener{
	
	private TitleCanvas canvas;
	
	CommandHandler(TitleCanvas canvas){
		this.canvas = canvas;
	}

	public final void commandAction(Command c, Displayable d){
		canvas.onCommand(c);
	}

}
