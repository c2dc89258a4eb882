/*
 * Parses one pipe-separated metadata line into the fields the title canvas reads. A non-numeric
 * size becomes 0, and image is not set here.
 */
package app;

import javax.microedition.lcdui.Image;

import app.net.HttpLoader;

/**
 * One promoted item, from a metadata line "key|size|label|action": size is the byte count of its
 * image blob in the "MP" record.
 */
final class TitleItem {

	String key;
	int size;
	String label;
	String action;
	Image image;

	TitleItem(TitleCanvas canvas, String line){
		// Missing fields stay null (size 0), so a short or empty line does not reject the list.
		String[] fields = Utils.split(line == null ? "" : line, "|");
		// Utils.split never returns an empty array, so fields[0] always exists even for an empty
		// line.
		key = fields[0];
		size = fields.length > 1 ? HttpLoader.parseInt(fields[1]) : 0;
		label = fields.length > 2 ? fields[2] : null;
		action = fields.length > 3 ? fields[3] : null;
	}
}
