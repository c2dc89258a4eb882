/*
 * Builds query strings from request pieces and fetches the list over HTTP. A successful body is
 * saved through TitleCanvas.saveData, and errors are reported to host and give false. initData is
 * a shared static buffer that SocketClient sends, and parseInt gives the lenient number parsing
 * TitleItem uses.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.TitleCanvas;

public final class HttpLoader {

	// Sent by SocketClient.sendFrame once on each new connection.
	public static byte[] initData = new byte[0];

	private MFI host;

	public HttpLoader(MFI host){
		this.host = host;
	}

	// The non-empty arguments joined with "&", for after the "?"; null when there are none.
	public final String request(String p0, String p1, String p2, String p3, String p4, String p5, String p6){
		// null and empty pieces are dropped, so (null, "a=1", "", null, "b=2", null, "") gives
		// "a=1&b=2".
		String[] ps = {p0, p1, p2, p3, p4, p5, p6};
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < ps.length; i++){
			if(ps[i] != null && ps[i].length() > 0){
				if(sb.length() > 0)
					sb.append("&");
				sb.append(ps[i]);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	// Downloads url and, on an HTTP 200 with a body, stores the body as the list record.
	public final boolean fetch(String url, String unused, SocketClient client){
		HttpConnection conn = null;
		InputStream in = null;
		try{
			conn = (HttpConnection)Connector.open(url);
			// Any status but 200 returns before anything is read or saved, so the stored list is
			// kept.
			if(conn.getResponseCode() != HttpConnection.HTTP_OK)
				return false;
			in = conn.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// read blocks until at least one byte arrives and returns -1 only at end of stream, so
			// this loop reads the whole body.
			while((n = in.read(buf)) > 0){
				out.write(buf, 0, n);
			}
			byte[] data = out.toByteArray();
			// The body is saved whatever its length. Only a non-empty one counts as success.
			TitleCanvas.saveData(data);
			return data.length > 0;
		}
		catch(Exception e){
			// host is used only on this error path, which is why request works on a loader built
			// with a null host.
			host.addMessage("fetch " + url + " error:" + e.getMessage());
			return false;
		}
		finally{
			try{
				if(in != null)
					in.close();
				if(conn != null)
					conn.close();
			}
			catch(Exception e){ }
		}
	}

	// The number in s, or 0 when s is null or not a number.
	public static int parseInt(String s){
		try{
			// trim accepts surrounding spaces, so " 12 " gives 12. A null s throws inside the try
			// and gives 0.
			return Integer.parseInt(s.trim());
		}
		catch(Exception e){
			return 0;
		}
	}
}
