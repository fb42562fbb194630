// Stand-in for the game-community server's client: it runs in process with no network, keeps its
// state in static fields, saved in a record store of its own ("unity") so that the logged-in
// nickname and the players' scores outlast a restart as a server's would, and computes every
// answer from what it was sent.
package unity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class CommunityApi
{
	static String language;
	static String nickname;
	/** nickname -> {best, sum, plays, notCompleted (score <= 0), last play millis, best rank} */
	static final Hashtable players = new Hashtable();

	private CommunityApi() {}

	/** Reads the nickname and scores saved by an earlier run (none on a phone that never ran it). */
	public static synchronized void open(MIDlet midlet, String lang)
	{
		language = lang;
		nickname = null;
		players.clear();
		try
		{
			RecordStore store = RecordStore.openRecordStore("unity", true);
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				String nick = in.readUTF();
				nickname = nick.length() == 0 ? null : nick;
				for (int n = in.readInt(); n > 0; n--)
				{
					String name = in.readUTF();
					long[] p = new long[6];
					for (int i = 0; i < 6; i++)
						p[i] = in.readLong();
					players.put(name, p);
				}
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Writes the nickname and scores as record 1 of the store. */
	private static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(nickname == null ? "" : nickname);
			out.writeInt(players.size());
			for (Enumeration e = players.keys(); e.hasMoreElements();)
			{
				String name = (String) e.nextElement();
				out.writeUTF(name);
				long[] p = (long[]) players.get(name);
				for (int i = 0; i < 6; i++)
					out.writeLong(p[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("unity", true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Guests pass a null password; any nickname that is not empty logs in. */
	public static synchronized int login(String nick, String password, StringBuffer message)
	{
		if (nick == null || nick.length() == 0)
		{
			message.append("A nickname is needed to log in");
			return -1;
		}
		nickname = nick;
		save();
		message.append("Welcome ").append(nick);
		return 1;
	}

	/** Returns the player's rank after the score is recorded, or -1 when nobody is logged in. */
	public static synchronized int postScore(long score, Object unused1, Object unused2, StringBuffer out)
	{
		if (nickname == null)
		{
			out.append("Not logged in");
			return -1;
		}
		int rank = record(score);
		out.append("Score ").append(score).append(" posted, your rank is ").append(rank);
		return rank;
	}

	/** Returns the value recorded, or -1 when nobody is logged in. */
	public static synchronized int submitScore(long score, Object unused)
	{
		if (nickname == null)
			return -1;
		record(score);
		return (int) score;
	}

	/** Layout: int count, int total (the logged-in player's rank, 0 if none), count x (int rank, long score, UTF name). */
	public static synchronized DataInputStream fetchLeaderboard(int offset, int count, Object unused) throws IOException
	{
		Vector names = new Vector();
		for (Enumeration e = players.keys(); e.hasMoreElements();)
		{
			String name = (String) e.nextElement();
			int i = 0;
			while (i < names.size() && best((String) names.elementAt(i)) >= best(name))
				i++;
			names.insertElementAt(name, i);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int n = Math.max(0, Math.min(count, names.size() - offset));
		out.writeInt(n);
		out.writeInt(nickname != null && players.get(nickname) != null ? rankOf(best(nickname)) : 0);
		for (int i = offset; i < offset + n; i++)
		{
			String name = (String) names.elementAt(i);
			out.writeInt(rankOf(best(name)));
			out.writeLong(best(name));
			out.writeUTF(name);
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	public static synchronized int getUserData(String key, StringBuffer out)
	{
		if (!key.equals("nickname"))
			return -1;
		if (nickname == null)
			return -40;
		out.append(nickname);
		return 1;
	}

	public static HttpConnection openConnection()
	{
		return new LocalConnection();
	}

	/** The game always passes kind 1; the request is buffered until openResponse. */
	public static DataOutputStream openRequest(HttpConnection conn, int kind) throws IOException
	{
		return conn.openDataOutputStream();
	}

	/**
	 * Answers the buffered request (UTF command, then its arguments) with int size (bytes that
	 * follow), then for "M7RecommendGame" int n, n x UTF game name from catalogue.txt, and for
	 * "M7GetUserStats" (UTF nickname, "" for the logged-in player) int n, n x (UTF key, UTF value).
	 */
	public static synchronized DataInputStream openResponse(HttpConnection conn) throws IOException
	{
		LocalConnection c = (LocalConnection) conn;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.request.toByteArray()));
		String command = in.readUTF();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		if (command.equals("M7RecommendGame"))
		{
			Vector games = catalogue();
			out.writeInt(games.size());
			for (int i = 0; i < games.size(); i++)
				out.writeUTF((String) games.elementAt(i));
		}
		else if (command.equals("M7GetUserStats"))
		{
			String who = in.readUTF();
			if (who.length() == 0)
				who = nickname;
			if (who == null)
				throw new IOException("Not logged in");
			long[] p = (long[]) players.get(who);
			if (p == null)
				p = new long[6];
			Calendar day = Calendar.getInstance();
			day.setTime(new Date(p[4]));
			out.writeInt(6);
			out.writeUTF("avgScore");
			out.writeUTF(String.valueOf(p[2] == 0 ? 0 : p[1] / p[2]));
			out.writeUTF("bestRank");
			out.writeUTF(String.valueOf(p[5]));
			out.writeUTF("gamesPlayed");
			out.writeUTF(String.valueOf(p[2]));
			out.writeUTF("notCompleted");
			out.writeUTF(String.valueOf(p[3]));
			out.writeUTF("lastPlay");
			out.writeUTF(p[2] == 0 ? "-" : day.get(Calendar.DAY_OF_MONTH) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.YEAR));
			out.writeUTF("highScore");
			out.writeUTF(String.valueOf(p[0]));
		}
		else
			throw new IOException("Unknown command " + command);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		DataOutputStream w = new DataOutputStream(whole);
		w.writeInt(body.size());
		w.write(body.toByteArray());
		c.response = whole.toByteArray();
		return c.openDataInputStream();
	}

	/** Records a score for the logged-in player and returns the player's rank. */
	private static int record(long score)
	{
		long[] p = (long[]) players.get(nickname);
		if (p == null)
		{
			p = new long[] { score, 0, 0, 0, 0, Long.MAX_VALUE };
			players.put(nickname, p);
		}
		if (score > p[0])
			p[0] = score;
		p[1] += score;
		p[2]++;
		if (score <= 0)
			p[3]++;
		p[4] = System.currentTimeMillis();
		int rank = rankOf(p[0]);
		if (rank < p[5])
			p[5] = rank;
		save();
		return rank;
	}

	private static long best(String name)
	{
		return ((long[]) players.get(name))[0];
	}

	/** 1 + the number of players with a better best score, so equal scores share a rank. */
	private static int rankOf(long score)
	{
		int rank = 1;
		for (Enumeration e = players.elements(); e.hasMoreElements();)
			if (((long[]) e.nextElement())[0] > score)
				rank++;
		return rank;
	}

	private static Vector catalogue() throws IOException
	{
		InputStream in = CommunityApi.class.getResourceAsStream("/unity/catalogue.txt");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			bytes.write(b);
		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8") + "\n";
		Vector names = new Vector();
		for (int start = 0, end; (end = text.indexOf('\n', start)) != -1; start = end + 1)
		{
			String name = text.substring(start, end).trim();
			if (name.length() > 0)
				names.addElement(name);
		}
		return names;
	}
}
