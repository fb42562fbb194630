// Stand-in for the game-community server's client: it runs in process with no network. This class
// parses the leaderboard stream that CommunityApi.fetchLeaderboard writes: int count, int total,
// then count x (int rank, long score, UTF name).
package unity;

import java.io.DataInputStream;
import java.io.IOException;

public class LeaderboardData
{
	public int count;
	/** The logged-in player's rank on the whole board, 0 when unranked (the game shows it as its own rank). */
	public int total;
	public int[] ranks;
	public long[] scores;
	public String[] names;

	public int read(DataInputStream in) throws IOException
	{
		count = in.readInt();
		total = in.readInt();
		ranks = new int[count];
		scores = new long[count];
		names = new String[count];
		for (int i = 0; i < count; i++)
		{
			ranks[i] = in.readInt();
			scores[i] = in.readLong();
			names[i] = in.readUTF();
		}
		return count;
	}
}
