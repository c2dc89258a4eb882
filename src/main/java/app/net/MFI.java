/*
 * Declares the callbacks a host gives the networking code; SocketClient uses only addMessage, to
 * report each connect, read, write and close.
 */
package app.net;

import javax.microedition.midlet.MIDlet;

public interface MFI {

	MIDlet getMidlet();

	void alert(String title, String text, boolean backOnOK, String[] backResults, int level);

	void addMessage(String text);

	void saveToMem(String id, String data);

	String getFromMem(String id);

	String notifyUrl(String url, String refUrl, String file, String type, String name,
			String qiniuDir, String[] paths, String uid);
}
