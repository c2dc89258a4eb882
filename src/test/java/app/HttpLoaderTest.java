/*
 * Tests the reload path end to end. A list whose only item's action is "#reload:" plus a loopback
 * URL is loaded into a running TitleCanvas, FIRE opens the item, and a JDK HttpServer answers.
 * Each answer is held on a semaphore until keyPressed has returned, so the key handler must not
 * wait for the fetch. The recorded query shows how the "url" setting becomes request parameters.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.net.HttpLoader;

public class HttpLoaderTest {

	/** Each answer waits for a permit, given once the key that asked for it has returned. */
	static final Semaphore held = new Semaphore(0);

	/** A loopback server answering /list with that status and body; keeps the last query. */
	static HttpServer serve(final int status, final byte[] body, final String[] query) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				query[0] = ex.getRequestURI().getQuery();
				// This blocks until reload releases a permit after keyPressed returns. A fetch
				// made on the key thread would hang here until the test timeout.
				held.acquireUninterruptibly();
				ex.sendResponseHeaders(status, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	/** Opens the reload item; gives the list once it has changed, or 1 s after the answer. */
	static Vector reload(HttpServer server) throws Exception {
		String list = "0|0|Reload item|#reload:http://127.0.0.1:" + server.getAddress().getPort() + "/list";
		TitleCanvas canvas = (TitleCanvas) TitleCanvasTest.current(
				TitleCanvasTest.startWith(TitleCanvasTest.record(list, new byte[0][]), "a=1,,b=2"));
		Object before = TitleCanvasTest.field(canvas, "items");
		// Clears permits left over by an earlier reload, for example one whose server was stopped
		// and so never took its permit.
		held.drainPermits();
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		held.release();
		// The comparison is by identity, so the loop ends as soon as items is replaced by a new
		// Vector. When nothing changes, it waits the full 100 × 10 ms.
		for (int i = 0; i < 100 && TitleCanvasTest.field(canvas, "items") == before; i++)
			Thread.sleep(10);
		return (Vector) TitleCanvasTest.field(canvas, "items");
	}

	@Test(timeout = 20000)
	public void reloadShowsTheFetchedList() throws Exception {
		String[] query = new String[1];
		HttpServer server = serve(200, TitleCanvasTest.record("0|0|New one|#\n1|0|New two|#", new byte[0][]), query);
		Vector items = reload(server);
		server.stop(0);
		// The setting "a=1,,b=2" arrives as a=1&b=2, with the empty piece dropped.
		assertEquals("a=1&b=2", query[0]);
		assertEquals(2, items.size());
		assertEquals("New two", ((TitleItem) items.elementAt(1)).label);
	}

	@Test(timeout = 20000)
	public void failedReloadKeepsTheList() throws Exception {
		String[] query = new String[1];
		HttpServer server = serve(404, TitleCanvasTest.record("0|0|Not this|#", new byte[0][]), query);
		// A 404 leaves the original single item.
		assertEquals("Reload item", ((TitleItem) reload(server).elementAt(0)).label);
		server.stop(0);
		// With the server stopped the connection fails, and the list must still stand.
		assertEquals("Reload item", ((TitleItem) reload(server).elementAt(0)).label);
		// A 200 body with a title line but no item line must not replace the list either.
		server = serve(200, TitleCanvasTest.record("title|No items", new byte[0][]), query);
		assertEquals("an answer with no items", "Reload item", ((TitleItem) reload(server).elementAt(0)).label);
		server.stop(0);
	}

	@Test
	public void requestJoinsTheGivenPieces() {
		HttpLoader loader = new HttpLoader(null);
		assertEquals("a=1&b=2", loader.request(null, "a=1", "", null, "b=2", null, ""));
		assertNull(loader.request(null, null, "", null, null, null, null));
	}
}
