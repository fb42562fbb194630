/*
 * Builds the game canvas, reads deployment and community settings from the application properties,
 * and performs community network requests in its run method. The engine stores a request code in
 * pendingRequest: 0 logs in, 1 and 2 send a score, 3 loads the leaderboard, 4 fetches recommended
 * games, 5 fetches user stats and 6 loads the nickname. Each outcome is reported back through an
 * engine callback. Before handling any code, run first retries posting a cached high score. The
 * lifecycle methods forward to the engine.
 */
package com.ixtatec.fugitive;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class FF43D extends MIDlet implements Runnable
{

	private GameCanvas engine;
	/**
	 * Set on the first cacheNickname call, before the fetch, so the nickname is requested at most
	 * once per MIDlet instance even when that fetch fails.
	 */
	boolean nicknameLoaded = false;
	
	
	/** Instantiate the MIDlet class and the game engine. */
	public FF43D() {
		engine = new GameCanvas(this);		
	}

	public final void setLanguage(String locale)
	{
		unity.CommunityApi.open(this, locale);
	}

	/**
	 * The operator community is applied first, then the deployment flags. With no operator
	 * community and no usable flags, applyDefaultDeployment runs twice.
	 */
	public final void readAppProperties() {

		String deploymentFlags = getAppProperty("UNITYDEPLOYED");
		
		
		boolean demomode = false;
		// The null check stops equals from throwing when the property is absent. Only the exact
		// value "Y" turns demo mode on.
		if ( getAppProperty("UNITYDEMOMODE") != null)
		if ( getAppProperty("UNITYDEMOMODE").equals("Y") )
			demomode = true;
		
		if (getAppProperty("OPERATORCOMMUNITY")!=null) {
			GameCanvas.setOperatorCommunity(getAppProperty("OPERATORCOMMUNITY"));
			// Login, guest and account operators open the community in English. Any other operator
			// gets the default community, with community features turned off.
			if (GameCanvas.isLoginOperator() || GameCanvas.isGuestOperator() || GameCanvas.isAccountOperator() )
			{
				engine.communityEnabled = true;
				unity.CommunityApi.open(this, "en");
			} else {
				engine.applyDefaultCommunity();
				engine.communityEnabled = false;
			}
		} else {
			engine.applyDefaultDeployment();			
		}

		if((deploymentFlags != null) && !demomode)
		{
			try
			{
				// The deployment flags are a bitmask
				int deployedFlags = Integer.parseInt(deploymentFlags);
				engine.deployedOnGamePortal = false;
				engine.deployedOnArcade = false;
				if ((deployedFlags & 1) > 0)
					engine.deployedOnGamePortal = true;
				if ((deployedFlags & 2) > 0)
					engine.deployedOnArcade = true;
			}
			catch(NumberFormatException e)
			{
				// parseInt throws before either flag is reset, so a non-numeric value leaves both
				// deployment flags unchanged and only disables community.
				engine.communityEnabled = false;
			}
		} else {
			engine.applyDefaultDeployment();
			}
	}

	public final void run()
	{
		try
		{
			// Runs before every request, so a high score that failed to post earlier is retried on
			// each network call.
			checkCachedHighscore();
			
			switch ( engine.pendingRequest )
			{
				case 0:
					{
						String nickname = engine.nickname;
						String password = engine.password;

						StringBuffer errorMsg = new StringBuffer();

						// The trimmed nickname is used for login and is stored back only when the
						// login succeeds.
						nickname = nickname.trim();

						// Guest operators send a null password. Only account and login operators
						// send one.
						if ( !GameCanvas.isAccountOperator() && !GameCanvas.isLoginOperator() )
							password = null;

						int status = unity.CommunityApi.login( nickname, password, errorMsg );
						// A positive status means success. In both cases the API's message text
						// goes to onLoginResult, with true marking an error.
						if ( status > 0 )
						{
							engine.onLoginResult( errorMsg.toString(), false );
							engine.nickname = nickname;
							engine.loggedIn = true;
						}
						else
						{
							engine.onLoginResult( errorMsg.toString(), true );
						}
					}
					break;

				case 1:
					{
						StringBuffer base64 = new StringBuffer();
						
						// The API writes a string into base64, which is passed to onScorePosted
						// together with the result.
						int result = unity.CommunityApi.postScore( engine.scoreToSubmit, null, null, base64 );
						engine.onScorePosted( result, base64.toString() );
					}
					break;

				case 2:
					{
						int result = unity.CommunityApi.submitScore( engine.scoreToSubmit, null );
						engine.onScoreSubmitted( result );
					}
					break;

				case 3:
					//Cache the nickname
					cacheNickname();
					
					engine.dataReady = false;
					
					//Get the leaderboard
					DataInputStream leaderboard = unity.CommunityApi.fetchLeaderboard(0, engine.leaderboardSize, null);
					boolean failed = false;
					
					//If the leaderboard is successfully downloaded
					if ( leaderboard != null )
					{
						//Fill a struct
						unity.LeaderboardData incomingLeaderboard = new unity.LeaderboardData();
						// Stays 0 when the read fails, so the loop below clears every slot.
						int numEntries = 0;
						
						//If read is success
						if ( incomingLeaderboard.read( leaderboard ) > -1 )
						{
							numEntries = incomingLeaderboard.count;
							// Keeps the copy inside the engine arrays. For example, a count of 25
							// with a leaderboardSize of 10 copies 10 entries.
							if ( numEntries > engine.leaderboardSize ) 
								numEntries = engine.leaderboardSize;
						}
						else
							failed = true;
						
						//Assign result to local array
						engine.leaderboardCount = numEntries;
						// The total is copied even when the read failed.
						engine.leaderboardTotal = incomingLeaderboard.total;
						// Every slot up to leaderboardSize is written, so no stale entries from an
						// earlier load survive.
						for ( int i = 0; i < engine.leaderboardSize; i++ )
							if ( i < numEntries )
							{
								engine.leaderboardRanks[i] = incomingLeaderboard.ranks[i];
								engine.leaderboardScores[i] = incomingLeaderboard.scores[i];
								if ( incomingLeaderboard.names[i] != null )
									engine.leaderboardNames[i] = incomingLeaderboard.names[i];
								else
									engine.leaderboardNames[i] = null;
							}
							else
							{
								//Clears the extra entries
								engine.leaderboardNames[i] = null;
								engine.leaderboardScores[i] = 0L;
								// An empty slot keeps a placeholder rank of i + 1 with no name
								// and a score of 0.
								engine.leaderboardRanks[i] = i + 1;
							}
					
					}
					else
					{
						failed = true;
					}

					if ( !failed )
						engine.onLeaderboardLoaded( true );
					else
						engine.onLeaderboardLoaded( false );
					break;		
				case 4:
					HttpConnection connGames = null;
					DataInputStream inputGames = null;
					DataOutputStream outputGames = null;

					try {
						connGames = unity.CommunityApi.openConnection();
						outputGames = unity.CommunityApi.openRequest(connGames, 1);
						
						// The request name is followed by nothing. The reply is a size int, then a
						// game count, then that many UTF strings.
						outputGames.writeUTF("M7RecommendGame");
						
						inputGames = unity.CommunityApi.openResponse(connGames);
						int responseSize = inputGames.readInt();
						// A response size of 0 or less is an empty list, shown as no games.
						if (responseSize > 0 )
						{
							int recommendedGameNumber = inputGames.readInt();
							String gameList = new String();
							
							for (int i = 0; i < recommendedGameNumber; i++)
							{
								// Names are joined with commas and no trailing comma, so "a" and
								// "b" become "a,b".
								gameList += inputGames.readUTF();
								
								if (i + 1 < recommendedGameNumber)
								{
									gameList += ",";
								}
							}
							
							// No games recommended leaves the list empty, and the page shows that.
							engine.onRecommendedGames( false, gameList);
						}
						else
							engine.onRecommendedGames( false, "" );
					} catch (Exception e) {
						//error occored.
						engine.onRecommendedGames( true, null );
					}
					finally
					{
						// The streams and connection are closed in finally, so a read failure
						// still releases them.
						FF43D.closeAll( connGames, outputGames, inputGames );
					}
					break;
				case 5:
					//Get the my stats
					HttpConnection connStats = null;
					DataInputStream inputStats = null;
					DataOutputStream outputStats = null;
					Hashtable stats = null;
					
					try {
						connStats = unity.CommunityApi.openConnection();
						
						outputStats = unity.CommunityApi.openRequest(connStats, 1);
						
						outputStats.writeUTF("M7GetUserStats");
						// The empty string is sent as the second request argument after the method
						// name.
						outputStats.writeUTF("");
						
						inputStats = unity.CommunityApi.openResponse(connStats);
						int responseSize = inputStats.readInt();
						if (responseSize > 0 )
						{
							int numEntries = inputStats.readInt();
							// Entries are read as key/value UTF pairs. Only the four known keys
							// below are copied to the engine.
							stats = new Hashtable( numEntries );
							
							for (int i = 0; i < numEntries; i++)
							{
								String key = inputStats.readUTF();
								String value = inputStats.readUTF();
								stats.put(key, value);
							}
							
							// An empty stats table is reported as no stats; only a filled one
							// shows them.
							if (stats.size() == 0 )
							{
								engine.onUserStats( false, false );
							}
							else
							{
								if (stats.get("avgScore") != null)
									engine.averageScore = (String) stats.get("avgScore"); 
								if (stats.get("bestRank") != null)	
									engine.bestRank = (String) stats.get("bestRank");
								if (stats.get("lastPlay") != null)
									engine.lastPlay = (String) stats.get("lastPlay");
								if (stats.get("highScore") != null)
									engine.highScore = String.valueOf(stats.get("highScore")); 
								engine.onUserStats( true, false );
							}
						}
						else
							engine.onUserStats( false, false );
					} catch (Exception e) {
						// The second argument true marks a network or read error, as opposed to an
						// empty or missing stats table.
						engine.onUserStats( false, true );
					}
					finally
					{
						FF43D.closeAll( connStats, outputStats, inputStats );
					}
					break;
				case 6:
					{
						// dataReady is false only while the nickname fetch is running.
						engine.dataReady = false;
						StringBuffer nickname = new StringBuffer();
						int result = unity.CommunityApi.getUserData( "nickname", nickname );
						String name = null;
						engine.dataReady = true;
						// A non-positive result passes null to onNicknameLoaded.
						if ( result > 0 )
							name = nickname.toString();
						engine.onNicknameLoaded( name );
						break;
					}
				default:
					break;
			}
			// Reset only after a case finishes normally; an exception skips it and leaves
			// pendingRequest set, and marks the request failed for the page that waits on it.
			engine.pendingRequest = -1;
		} catch ( Exception exception ) {
			engine.failed = true;
		}
	}
	
	final void cacheNickname()
	{
		if ( nicknameLoaded )
			return;
		
		nicknameLoaded = true;
		
		StringBuffer nickname = new StringBuffer();

		int status = unity.CommunityApi.getUserData( "nickname", nickname );
		// Only a successful fetch replaces the engine nickname, which is then run through
		// transformText before it is stored in the profile.
		if ( ( status > 0 ) && ( engine.nickname != nickname.toString() ) )
		{
			engine.nickname = nickname.toString();

			engine.nickname = engine.transformText( engine.nickname );
			
			// Copy the nickname into the profile's character buffer
			for ( int i = 0; i < 15; i++ )
				engine.activeUnit.nameChars[i] = '\0';
			
			for ( int i = 0; i < engine.nickname.length(); i++ )
			{
				engine.activeUnit.nameChars[i] = engine.nickname.charAt( i );
				engine.activeUnit.save();
			}
		}
	}

	final void checkCachedHighscore()
	{
		System.out.println( "checkCachedHighscore()" );

		System.out.println( "theGame.game_profile.m_iCachedHighscoreToPost = " + engine.activeUnit.cachedHighscoreToPost );
		// A value of 1 marks a pending score. It is cleared only after a positive post result, so
		// a failed post stays pending.
		if ( engine.activeUnit.cachedHighscoreToPost == 1 )
		{
			StringBuffer base64 = new StringBuffer();

			int result = unity.CommunityApi.postScore( engine.activeUnit.cachedHighscore, null, null, base64 );

			if ( result > 0 )
				engine.activeUnit.cachedHighscoreToPost = 0;
		}
	}

	/**
	 * A successful fetch returns the transformed name and sets hasNickname. A result of -40
	 * returns "" and clears hasNickname. Any other failure, or an exception, returns null.
	 */
	final String getNickname()
	{
		try
		{
			StringBuffer nickname = new StringBuffer();
			int result = unity.CommunityApi.getUserData( "nickname", nickname );
			String name = null;
			if ( result > 0 )
			{
				name = nickname.toString();
				engine.hasNickname = true;
				return engine.transformText( name );
			}
			else if ( result != -40 )
			{
				return null;
			}
			else
			{
				name = "";
				engine.hasNickname = false;
				return name;
			}
		}
		catch ( Exception exception )
		{}
		
		return null;
	}

	/**
	 * static For Close the connection and input/output stream.
	 */
	static void closeAll(HttpConnection connection,
			DataOutputStream output, DataInputStream input) {
		
		// Output, input and connection are closed in that order, each in its own try. A failing
		// close does not skip the rest, and null arguments are skipped.
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				// ignore
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				// Ignore.
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/** Called when the MIDlet is dropped by the system or quit by the user. */
	protected final void destroyApp(boolean unconditional) {

		engine.shutdown();

	}

	/** Called when the MIDlet is temporarily suspended by the platform. */
	protected final void pauseApp() {
		
		engine.hideNotify();
	}

	/** Called when the MIDlet is resumed. */
	protected final void startApp() {
		try
		{
			// Any Error or Exception from starting the game is printed and ends the MIDlet.
			engine.startGame();
		}
		catch (Error e)
		{
			System.out.println(e);
			notifyDestroyed();
		}
		catch (Exception e)
		{
			System.out.println(e);
			notifyDestroyed();
		}
	}

}
