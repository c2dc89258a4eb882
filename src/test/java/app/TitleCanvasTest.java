/*
 * Each test writes a descriptor holding only the "url" setting, saves an "MP" list record through
 * the app's own code and restarts. It then inspects the TitleCanvas through reflection on its
 * private fields. startWith relies on a list saved in one start being read at the next. The checks
 * cover the list format, key navigation, the "#", "#g" and link actions, the exit alert, layout
 * after a resize and the string memory.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet under MicroEmulator, with record stores kept in files across starts. */
public class TitleCanvasTest {

	/**
	 * The first line is a title. IMG is replaced by the PNG's length in startWithList, item 1 is a
	 * link and item 2 is "#g". Six items let the arrow test wrap.
	 */
	static final String LIST = "title|Top\n0|IMG|Picture item|#\n1|0|Text item|http://127.0.0.1/page\n"
			+ "2|0|Start item|#g\n3|0|Four|#\n4|0|Five|#\n5|0|Six|#";

	/** Starts app.StartMIDlet with the given "url" setting (none for null) and returns it. */
	static MIDlet start(String url) throws Exception {
		File jad = new File("target/test.jad");
		FileOutputStream out = new FileOutputStream(jad);
		// An empty descriptor has no "url" entry, so getAppProperty returns null for it.
		out.write((url == null ? "" : "url: " + url + "\n").getBytes("UTF-8"));
		out.close();
		Headless.main(new String[] {"--rms", "file", "--propertiesjad", jad.getPath(),
				"--appclassloader", "system", "app.StartMIDlet"});
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// The first screen appears some time after the runner returns, so wait until any
		// Displayable is shown.
		await(m, Displayable.class);
		return m;
	}

	static Displayable current(MIDlet m) {
		return Display.getDisplay(m).getCurrent();
	}

	/** The screen shown, once it is of that type (the display changes screens on its own thread), or after 5 s. */
	static Displayable await(MIDlet m, Class type) throws Exception {
		// 500 × 10 ms. The screen is returned even if it is still of another type, so callers must
		// assert on it.
		for (int i = 0; i < 500 && !type.isInstance(current(m)); i++)
			Thread.sleep(10);
		return current(m);
	}

	static boolean isGame(Displayable d) {
		return d instanceof Form && "Game".equals(d.getTitle());
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static byte[] png(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** An "MP" record: the offset, the metadata lines, then the blobs in the order given. */
	static byte[] record(String meta, byte[][] blobs) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] lines = meta.getBytes("UTF-8");
		// The first int is big-endian, from DataOutputStream. It is 4 plus the metadata length, so
		// 20 bytes of lines give 24, where the blobs begin from the record's start.
		new DataOutputStream(out).writeInt(4 + lines.length);
		out.write(lines);
		for (int i = 0; i < blobs.length; i++)
			out.write(blobs[i]);
		return out.toByteArray();
	}

	/** Saves the list (none for null) and starts the MIDlet again, as the next start of the phone. */
	static MIDlet startWith(byte[] list, String url) throws Exception {
		// The first start gives a running MIDlet whose records can be written. The second start
		// reads what was saved.
		start(url);
		if (list != null)
			TitleCanvas.saveData(list);
		else if (AppBase.doMemoryByte(false, "MP", null) != null)
			RecordStore.deleteRecordStore("MP");
		return start(url);
	}

	static MIDlet startWithList() throws Exception {
		byte[] image = png(48);
		return startWith(record(LIST.replace("IMG", "" + image.length), new byte[][] {image}), null);
	}

	static int paintedPixels(Canvas canvas, int rgb) throws Exception {
		// Paints into an off-screen image of the canvas's size and counts exact RGB matches, with
		// the mask ignoring alpha.
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		((TitleCanvas) canvas).paint(image.getGraphics());
		int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		int count = 0;
		for (int i = 0; i < pixels.length; i++)
			if ((pixels[i] & 0xFFFFFF) == rgb)
				count++;
		return count;
	}

	@Test
	public void startShowsTheSavedListOrElseTheGame() throws Exception {
		MIDlet m = startWithList();
		TitleCanvas canvas = (TitleCanvas) current(m);
		assertEquals(6, ((Vector) field(canvas, "items")).size());
		assertArrayEquals(new String[] {"Top"}, (String[]) field(canvas, "titles"));
		assertTrue("the selected frame is orange", paintedPixels(canvas, 0xF17405) > 0);

		m = startWith(null, null);
		assertTrue(isGame(await(m, Form.class)));
		// canvas is the first run's screen, and the restart must have stopped its controller.
		assertTrue("the old run() loop ends with its MIDlet", ((AppBase) field(canvas, "controller")).stopped);
	}

	@Test
	public void arrowsMoveAndWrap() throws Exception {
		TitleCanvas canvas = (TitleCanvas) current(startWithList());
		int[] keys = {Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT, Canvas.LEFT};
		// From item 0 of six, UP wraps to 5, DOWN wraps to 0 and then steps to 1. RIGHT goes 1→5
		// and 5→0, and LEFT goes 0→5 and 5→1.
		int[] expected = {5, 0, 1, 5, 0, 5, 1};
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(canvas.getKeyCode(keys[i]));
			assertEquals("after key " + i, expected[i], ((Integer) field(canvas, "selected")).intValue());
		}
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		// Two UPs from 1 give 0 and then 5. A paint that lays out the page must keep that
		// selection.
		paintedPixels(canvas, 0);
		assertEquals("the page follows the selection", 5, ((Integer) field(canvas, "selected")).intValue());

		// A PNG as tall as the screen checks that an oversize image still leaves the next item
		// reachable and selectable.
		byte[] tall = png(canvas.getHeight());
		canvas = (TitleCanvas) current(startWith(record("0|" + tall.length + "|Tall|#\n1|0|Next|#", new byte[][] {tall}), null));
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		assertEquals("an image taller than the screen", 1, ((Integer) field(canvas, "selected")).intValue());
		assertTrue("still gets a row", paintedPixels(canvas, 0xF17405) > 0);
	}

	@Test
	public void hashItemsAndRightSoftKeyStartTheGame() throws Exception {
		MIDlet m = startWithList();
		TitleCanvas canvas = (TitleCanvas) current(m);
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertTrue("#", isGame(await(m, Form.class)));

		m = startWithList();
		canvas = (TitleCanvas) current(m);
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		// Two DOWNs select item 2, whose action is "#g", and -6 is the left soft key code.
		canvas.keyPressed(-6);
		assertTrue("#g", isGame(await(m, Form.class)));

		m = startWithList();
		canvas = (TitleCanvas) current(m);
		canvas.keyPressed(-7);
		assertTrue("right soft key", isGame(await(m, Form.class)));
		assertEquals("a phone with other codes", -7, Utils.toAction(22, "SOFT2"));
		assertEquals(-6, Utils.toAction(21, "Left soft key"));
		assertEquals(50, Utils.toAction(50, "2"));
	}

	/** Presses the command of that priority on the alert shown, through the alert's own listener. */
	static void press(Displayable alert, int priority) throws Exception {
		// getCommands and getCommandListener are non-public in this Displayable, so reflection
		// presses a command the way the alert's own button would.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector all = (Vector) commands.invoke(alert);
		for (int i = 0; i < all.size(); i++) {
			Command c = (Command) all.elementAt(i);
			// The priority picks the button: these tests use 1 to confirm and 2 to cancel.
			if (c.getPriority() == priority)
				((CommandListener) listener.invoke(alert)).commandAction(c, alert);
		}
	}

	static Displayable openLinkAndWait(MIDlet m) throws Exception {
		TitleCanvas canvas = (TitleCanvas) current(m);
		// DOWN selects item 1, the link, and the left soft key opens it.
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		canvas.keyPressed(-6);
		long opened = System.currentTimeMillis();
		// After 3 s the list must still be shown. The alert is then awaited and must come no
		// sooner than 3.5 s after the key.
		Thread.sleep(3000);
		assertSame("still on the list at first", canvas, current(m));
		Displayable alert = await(m, Alert.class);
		assertTrue(System.currentTimeMillis() - opened >= 3500);
		return alert;
	}

	@Test
	public void linkAsksToExitAfterThreeAndAHalfSeconds() throws Exception {
		MIDlet m = startWithList();
		Displayable alert = openLinkAndWait(m);
		assertEquals("提示", alert.getTitle());
		press(alert, 2);
		assertTrue("取消 returns to the list", await(m, TitleCanvas.class) instanceof TitleCanvas);

		m = startWithList();
		press(openLinkAndWait(m), 1);
		assertNotSame("确定 ends the MIDlet", m, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void sizeChangeLaysOutOnTheNextPaint() throws Exception {
		TitleCanvas canvas = (TitleCanvas) current(startWithList());
		Field f = TitleCanvas.class.getDeclaredField("rowsPerPage");
		f.setAccessible(true);
		int rows = f.getInt(canvas);
		// Setting rowsPerPage to 99 shows that the next paint after sizeChanged computes it again.
		f.setInt(canvas, 99);
		canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
		paintedPixels(canvas, 0);
		assertEquals(rows, f.getInt(canvas));
	}

	@Test
	public void memoryKeepsStringsAcrossStarts() throws Exception {
		TitleCanvas canvas = (TitleCanvas) current(startWithList());
		canvas.saveToMem("user", "名字 1");
		// Saving an empty string is expected to leave the earlier value stored.
		canvas.saveToMem("user", "");
		// start(null) restarts without touching records, so the value must come back from the
		// file-backed store.
		canvas = (TitleCanvas) current(start(null));
		assertEquals("名字 1", canvas.getFromMem("user"));
		assertNull(canvas.getFromMem("never saved"));
	}

	static TitleCanvas load(byte[] list) throws Exception {
		AppBase controller = new AppBase(MIDletBridge.getCurrentMIDlet());
		// A separate controller, already stopped, so the canvas is only loaded and never shown.
		// start() tells whether the record was accepted.
		controller.stopped = true;
		TitleCanvas.saveData(list);
		TitleCanvas canvas = new TitleCanvas(controller);
		return canvas.start() ? canvas : null;
	}

	@Test
	public void loadDataRules() throws Exception {
		startWithList();
		byte[] small = png(10);
		byte[] large = png(20);
		// title lines need text after the separator; the blobs follow key order, not line order
		TitleCanvas canvas = load(record("title|A\ntitle\n1|" + large.length + "|L|#\n0|" + small.length + "|S|#\n",
				new byte[][] {small, large}));
		assertArrayEquals(new String[] {"A"}, (String[]) field(canvas, "titles"));
		Vector items = (Vector) field(canvas, "items");
		// Three items, with L and S first in line order, each with the blob for its own key.
		assertEquals(3, items.size());
		assertEquals(20, ((TitleItem) items.elementAt(0)).image.getWidth());
		assertEquals(10, ((TitleItem) items.elementAt(1)).image.getWidth());
		assertEquals("L", ((TitleItem) items.elementAt(0)).label);

		// The blob's stated size runs one byte past the record, so loading fails instead of
		// reading beyond it.
		assertNull("a blob past the end", load(record("0|" + (small.length + 1) + "|S|#", new byte[][] {small})));
		// The record is only the 4-byte offset, yet the offset says 9.
		assertNull("an offset past the end", load(new byte[] {0, 0, 0, 9}));
	}
}
