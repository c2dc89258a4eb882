package app.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import app.Utils;

public final class SocketClient {
	protected SocketConnection socket;
	private InputStream input;
	private OutputStream output;
	private String address;
	protected boolean connected;
	private boolean needsInit;

	private MFI host;

	public SocketClient(MFI host) {
		this.host = host;
	}

	public final boolean isConnected() {
		return socket != null;
	}

	/**
	 * Only "wr" pairs yield a response, and the last one wins; without "part" the whole request is
	 * written and null is returned.
	 */
	public final byte[] exchange(String addr, byte[] request, Hashtable header) {
		String part = null;
		int max = -1;
		if (header != null) {
			part = (String) header.get("part");
			max = HttpLoader.parseInt((String) header.get("max"));
		}

		byte[] resp = null;
		if (connect(addr)) {
			if (part == null) {
				writeBytes(request, 0, request.length);
			} else {
				// "part" is a list of pairs: mode ("w" = write, "wr" = write then read), length
				String[] arr = Utils.split(part, ",");
				for (int i = 0, j = 0; i + 1 < arr.length; i += 2) {
					int len = HttpLoader.parseInt(arr[i + 1]);
					if (len > 0) {
						if ("wr".equals(arr[i])) {
							boolean sent = writeBytes(request, j, len);
							resp = sent ? readBytes(max > 0 ? max : -1) : null;
						} else if ("w".equals(arr[i])) {
							writeBytes(request, j, len);
						}
					}
					// The offset advances even for skipped pairs: "w,4,wr,6" writes bytes 0-3,
					// then sends 4-9 and reads.
					j += len;
				}
			}
		}
		return resp;
	}

	public final boolean connect(String addr) {
		if (socket == null || !addr.equals(address)) {
			disconnect();
			try {
				host.addMessage("connect " + addr + " start");
				socket = (SocketConnection) Connector.open("socket://" + addr);
				socket.setSocketOption(SocketConnection.LINGER, 0);
				socket.setSocketOption(SocketConnection.DELAY, 0);
				socket.setSocketOption(SocketConnection.KEEPALIVE, 2);
				output = socket.openOutputStream();
				input = socket.openInputStream();
				address = addr;
				host.addMessage("connect " + addr + " ok");
			} catch (Exception e) {
				disconnect();
				e.printStackTrace();
				host.addMessage("connect " + addr + " error:" + e.getMessage());
			}
		}
		return socket != null;
	}

	//header 4个字节+data
	public final byte[] sendFrame(byte[] data, int off, int len) {
		// Each new connection sends HttpLoader.initData once before its first frame, because
		// disconnect sets needsInit.
		if (needsInit) {
			writeBytes(HttpLoader.initData, 0, HttpLoader.initData.length);
			needsInit = false;
		}
		// The frame header is the 4-byte little-endian length, e.g. 300 gives 2C 01 00 00.
		writeBytes(int2bytes(len, 4), 0, 4);
		writeBytes(data, 0, len);

		byte[] hb = readFully(4);
		int rlen = byte2int(hb);
		host.addMessage("read int " + rlen);

		byte[] rdata;
		// A header cut off by a lost connection decodes to -1, so it and a zero length both return
		// null.
		if (rlen > 0 && (rdata = readFully(rlen)) != null) {
			host.addMessage("read byte " + rdata.length + " 字节");
			return rdata;
		}
		return null;
	}

	// little-endian encoding of the low bytes of value
	private static byte[] int2bytes(long value, int size) {
		byte[] bytes = new byte[size];
		long mask = 255L;
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) ((value & mask) >> i * 8);
			mask <<= 8;
		}
		return bytes;
	}

	// little-endian decoding of 4 bytes, -1 if none or fewer are given
	private static int byte2int(byte[] bytes) {
		long value = 0L;
		if (bytes != null && bytes.length >= 4) {
			for (int i = 3; i >= 0; i--) {
				value += (bytes[i] & 0xffL) << i * 8;
			}
		} else {
			value = -1L;
		}
		return (int) value;
	}

	private byte[] readBytes(int len) {
		if (socket != null) {
			try {
				int ch = 0;
				// Waits for the first byte, then takes at most what is already available, so fewer
				// than len bytes may come back. The end of the stream means the peer has closed.
				if ((ch = input.read()) < 0) {
					disconnect();
					return null;
				}
				if (len < 0 || len > input.available() + 1) {
					len = input.available() + 1;
				}
				byte[] buf = new byte[len];
				buf[0] = (byte) ch;
				input.read(buf, 1, buf.length - 1);
				host.addMessage("read " + buf.length + " bytes");
				return buf;
			} catch (Exception e) {
				disconnect();
			}
		}
		return null;
	}

	// Reads exactly len bytes, in as many reads as they take; null if the connection ends first.
	private byte[] readFully(int len) {
		byte[] buf = new byte[len];
		for (int n = 0; n < len; ) {
			byte[] part = readBytes(len - n);
			if (part == null) {
				return null;
			}
			System.arraycopy(part, 0, buf, n, part.length);
			n += part.length;
		}
		return buf;
	}

	/**
	 * Clamps len to what follows off; returns false when nothing was written or writing failed,
	 * which also disconnects.
	 */
	private boolean writeBytes(byte[] bytes, int off, int len) {
		if (socket != null && bytes != null && off >= 0) {
			if (len < 0) { // 默认len=-1时，发送所有bytes
				len = bytes.length - off;
			} else if (len > bytes.length - off) {
				len = bytes.length - off;
			}
			if (len > 0) {
				host.addMessage("write " + len + " bytes");
				try {
					output.write(bytes, off, len);
					output.flush();
					return true;
				} catch (Exception e) {
					disconnect();
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public final void disconnect() {
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
			}
			output = null;
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
			input = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			socket = null;
			host.addMessage("socket connection closed");
		}
		address = null;
		connected = false;
		needsInit = true;
	}
}
