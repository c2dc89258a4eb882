/*
 * Holds the MIDlet, its "url" application property and a stopped flag, and offers screen switching
 * and one-record persistence. doMemoryByte keeps each name as a record store with exactly one
 * record, replaced whole on every save. doMemoryString adds UTF-8 text on top of it. exit sets the
 * flag itself before notifyDestroyed, because MIDP does not call destroyApp when the MIDlet
 * destroys itself.
 */
package app;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The controller the title screen works through: the MIDlet, its "url" setting and the phone's
 * record store.
 */
public final class AppBase {

	public MIDlet midlet;
	public String url;				//查询参数，逗号分隔
	/**
	 * volatile, so a value set by exit or StartMIDlet.destroyApp is visible to other threads that
	 * read it.
	 */
	public volatile boolean stopped = false;

	public AppBase(MIDlet midlet){
		this.midlet = midlet;
		// getAppProperty gives null when the descriptor has no "url" entry, so this field may be
		// null.
		this.url = midlet.getAppProperty("url");
	}

	public final void startGame(){
		// Placeholder: this project holds no game, so a blank screen stands in for it.
		show(new Form("Game"));
	}

	public final void exit(){
		stopped = true;
		midlet.notifyDestroyed();
	}

	public final void show(Displayable d){
		Display.getDisplay(midlet).setCurrent(d);
	}

	public final void showAlert(Alert alert){
		Display.getDisplay(midlet).setCurrent(alert);
	}

	// Saves data under name, or reads it back (null when none).
	public static byte[] doMemoryByte(boolean save, String name, byte[] data){
		RecordStore rs = null;
		try{
			if(save){
				try{
					// Deleting first makes the new data record 1 of a fresh store, which is the
					// record the read branch fetches. A missing store throws here, and that is
					// ignored.
					RecordStore.deleteRecordStore(name);
				}
				catch(Exception e1){ }
				rs = RecordStore.openRecordStore(name, true);
				rs.addRecord(data, 0, data.length);
			}
			else{
				// createIfNecessary is false, so reading a name never saved throws and yields null
				// rather than creating an empty store.
				rs = RecordStore.openRecordStore(name, false);
				data = rs.getRecord(1);
			}
		}
		catch(Exception e1){
			// Any failure gives null, including a null data on save. A successful save returns the
			// array that was passed in.
			data = null;
		}
		finally{
			try{
				if(rs != null)
					rs.closeRecordStore();
			}
			catch(Exception e1){ }
		}
		return data;
	}

	// The fourth argument is null at every call.
	public static String doMemoryString(boolean save, String name, String value, Object unused){
		try{
			// A null value on save throws and so returns null. On success the bytes come back
			// decoded, so a save returns the same text it stored.
			byte[] data = doMemoryByte(save, name, save ? value.getBytes("UTF-8") : null);
			return data == null ? null : new String(data, "UTF-8");
		}
		catch(Exception e1){
			return null;
		}
	}
}
