// Stand-in for the game-community server's client: it runs in process with no network. This
// connection only buffers the request written to it and hands back the response CommunityApi
// computed; the other HttpConnection members answer trivially.
package unity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class LocalConnection implements HttpConnection
{
	final ByteArrayOutputStream request = new ByteArrayOutputStream();
	byte[] response = new byte[0];

	public InputStream openInputStream() { return new ByteArrayInputStream(response); }
	public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }
	public OutputStream openOutputStream() { return request; }
	public DataOutputStream openDataOutputStream() { return new DataOutputStream(request); }
	public void close() {}
	public String getType() { return null; }
	public String getEncoding() { return null; }
	public long getLength() { return response.length; }
	public String getURL() { return null; }
	public String getProtocol() { return null; }
	public String getHost() { return null; }
	public String getFile() { return null; }
	public String getRef() { return null; }
	public String getQuery() { return null; }
	public int getPort() { return 0; }
	/**
	 * Always POST, and setRequestMethod ignores its argument, whereas a real HttpConnection starts
	 * as GET and keeps the method it is given.
	 */
	public String getRequestMethod() { return POST; }
	public void setRequestMethod(String method) {}
	public String getRequestProperty(String key) { return null; }
	public void setRequestProperty(String key, String value) {}
	/**
	 * Always 200 with nothing sent, whereas a real connection sends the request first and reports
	 * the server's code.
	 */
	public int getResponseCode() { return HTTP_OK; }
	public String getResponseMessage() { return null; }
	public long getExpiration() { return 0; }
	public long getDate() { return 0; }
	public long getLastModified() { return 0; }
	public String getHeaderField(String name) { return null; }
	public int getHeaderFieldInt(String name, int def) { return def; }
	public long getHeaderFieldDate(String name, long def) { return def; }
	public String getHeaderField(int n) { return null; }
	public String getHeaderFieldKey(int n) { return null; }
}
