/*
 * Small helpers: split backs TitleItem's field parsing, and toAction maps soft keys by their names
 * for key handling.
 */
package app;

import java.util.Vector;

public final class Utils {

	// Splits s at every sep, keeping empty pieces; null for null.
	public static String[] split(String s, String sep){
		if(s == null)
			return null;
		Vector parts = new Vector();
		int from = 0;
		int at;
		// Each separator closes one piece, so "a,,b" split at "," gives "a", "" and "b", and ""
		// gives one empty piece.
		while((at = s.indexOf(sep, from)) >= 0){
			parts.addElement(s.substring(from, at));
			from = at + sep.length();
		}
		parts.addElement(s.substring(from));
		String[] ret = new String[parts.size()];
		parts.copyInto(ret);
		return ret;
	}

	// -6 for the left soft key, -7 for the right one, judged by the key's name where a phone gives
	// other codes; else keyCode.
	public static int toAction(int keyCode, String keyName){
		String name = keyName == null ? "" : keyName.toUpperCase();
		// The name is checked before the code, so a matching name wins. toAction(22, "SOFT2")
		// gives -7, while toAction(50, "2") keeps 50.
		if(name.indexOf("SOFT1") >= 0 || name.indexOf("LEFT SOFT") >= 0)
			return -6;
		if(name.indexOf("SOFT2") >= 0 || name.indexOf("RIGHT SOFT") >= 0)
			return -7;
		return keyCode;
	}
}
