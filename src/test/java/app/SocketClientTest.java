/*
 * Tests SocketClient against a scripted loopback Server thread. It covers exchange with a "part"
 * header that sets how much is written before reading, switching addresses between calls, and
 * sendFrame's length-prefixed frames with HttpLoader.initData sent once per connection. It also
 * checks that a peer closing the connection ends the read and the connection. One emulated phone
 * is started for the whole class so that each test can build a TitleCanvas as the client's host.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.net.HttpLoader;
import app.net.SocketClient;

public class SocketClientTest {

	/**
	 * A loopback server: it answers `reply` each time it has read the next of `segments` bytes,
	 * counted afresh on a new connection, and keeps all bytes of all connections. With no reply it
	 * closes the connection there instead; with a pause it sends the reply a byte at a time.
	 */
	static class Server extends Thread {
		final ServerSocket socket;
		final int[] segments;
		final byte[] reply;
		volatile int pause;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();

		Server(int[] segments, byte[] reply) throws Exception {
			this.socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			this.segments = segments;
			this.reply = reply;
			setDaemon(true);
			start();
		}

		String address() {
			return "127.0.0.1:" + socket.getLocalPort();
		}

		public void run() {
			try {
				// k is kept across connections, so a new connection continues with the next unused
				// segment rather than the first.
				int k = 0;
				while (true) {
					Socket s = socket.accept();
					InputStream in = s.getInputStream();
					int n = 0;
					int b;
					while ((b = in.read()) >= 0) {
						received(b);
						// Once the segments are used up, bytes are only recorded. With an empty
						// array the server never answers and just reads until the client closes.
						if (k < segments.length && ++n == segments[k]) {
							if (reply == null)
								break;
							if (pause == 0)
								s.getOutputStream().write(reply);
							else
								for (int i = 0; i < reply.length; i++) {
									s.getOutputStream().write(reply[i]);
									Thread.sleep(pause);
								}
							n = 0;
							k++;
						}
					}
					s.close();
				}
			} catch (Exception e) {
			}
		}

		/**
		 * synchronized because the test thread reads these bytes while this thread writes them.
		 */
		synchronized void received(int b) {
			received.write(b);
		}

		synchronized byte[] received() {
			return received.toByteArray();
		}
	}

	SocketClient client;

	@BeforeClass
	public static void startPhone() throws Exception {
		TitleCanvasTest.start(null);
	}

	@Before
	public void newClient() {
		client = new SocketClient(new TitleCanvas(new AppBase(MIDletBridge.getCurrentMIDlet())));
	}

	/** Waits up to 5 s for the server to have received n bytes; gives them as ISO-8859-1 text. */
	static String received(Server server, int n) throws Exception {
		// 500 × 10 ms gives the 5 s bound.
		for (int i = 0; i < 500 && server.received().length < n; i++)
			Thread.sleep(10);
		return new String(server.received(), "ISO-8859-1");
	}

	@Test(timeout = 20000)
	public void exchangeFollowsThePartPlan() throws Exception {
		Server server = new Server(new int[] {10}, "answer".getBytes());
		Hashtable header = new Hashtable();
		// The plan's counts 4 and 6 add up to the server's single segment of 10, so it replies
		// after the tenth byte. The last two bytes, "AB", are expected never to be sent.
		header.put("part", "w,4,wr,6");
		assertEquals("answer", new String(client.exchange(server.address(), "0123456789AB".getBytes(), header)));
		client.disconnect();
		assertEquals("bytes 0-9 only", "0123456789", received(server, 10));

		// With no header all 12 bytes go out. A server with no segments never answers, and
		// exchange must still return null.
		server = new Server(new int[0], null);
		assertNull(client.exchange(server.address(), "0123456789AB".getBytes(), null));
		client.disconnect();
		assertEquals("0123456789AB", received(server, 12));
	}

	@Test(timeout = 20000)
	public void exchangeWithAnotherAddressReachesThatServer() throws Exception {
		// first expects two segments, but only "ab" reaches it. The second exchange must connect
		// to second rather than reuse the open connection.
		Server first = new Server(new int[] {2, 2}, "1".getBytes());
		Server second = new Server(new int[] {2}, "2".getBytes());
		Hashtable header = new Hashtable();
		header.put("part", "wr,2");
		assertEquals("1", new String(client.exchange(first.address(), "ab".getBytes(), header)));
		assertEquals("2", new String(client.exchange(second.address(), "cd".getBytes(), header)));
		client.disconnect();
		assertEquals("cd", received(second, 2));
	}

	@Test(timeout = 20000)
	public void sendFrameSendsInitDataOncePerConnection() throws Exception {
		HttpLoader.initData = "INIT".getBytes();
		// 11 = "INIT" + a 4-byte length + "abc", and 7 is a frame without initData. The second 11
		// is the new connection. The reply is itself a frame: length 2 in low-byte-first order,
		// then "ok".
		Server server = new Server(new int[] {11, 7, 11}, new byte[] {2, 0, 0, 0, 'o', 'k'});
		client.connect(server.address());
		assertEquals("ok", new String(client.sendFrame("abc".getBytes(), 0, 3)));
		assertEquals("INIT\3\0\0\0abc", received(server, 11));
		assertEquals("ok", new String(client.sendFrame("abc".getBytes(), 0, 3)));
		assertEquals("no initData on the same connection", "INIT\3\0\0\0abc\3\0\0\0abc", received(server, 18));

		client.disconnect();
		client.connect(server.address());
		assertEquals("ok", new String(client.sendFrame("abc".getBytes(), 0, 3)));
		client.disconnect();
		assertEquals("initData again", "INIT\3\0\0\0abc\3\0\0\0abcINIT\3\0\0\0abc", received(server, 29));
		// initData is static, so it is put back to empty for the other tests.
		HttpLoader.initData = new byte[0];
	}

	@Test(timeout = 20000)
	public void framesComeWholeAndAClosedPeerEndsTheRead() throws Exception {
		// Segments of 7 are one 4-byte length plus "abc", with initData empty. The 50 ms pause per
		// byte delivers the reply in pieces, so sendFrame must keep reading until the whole frame
		// is in.
		Server server = new Server(new int[] {7, 7}, new byte[] {2, 0, 0, 0, 'o', 'k'});
		server.pause = 50;
		client.connect(server.address());
		assertEquals("a frame sent in pieces", "ok", new String(client.sendFrame("abc".getBytes(), 0, 3)));
		assertEquals("and the next one", "ok", new String(client.sendFrame("abc".getBytes(), 0, 3)));

		// This server closes the connection after two bytes, so the client's read meets end of
		// stream.
		server = new Server(new int[] {2}, null);
		Hashtable header = new Hashtable();
		header.put("part", "wr,2");
		assertNull(client.exchange(server.address(), "ab".getBytes(), header));
		assertFalse(client.isConnected());
		client.connect(server.address());
		// This server's only segment is spent, so it never answers. The test expects null and a
		// dropped connection.
		assertNull(client.sendFrame("abc".getBytes(), 0, 3));
		assertFalse(client.isConnected());
	}
}
