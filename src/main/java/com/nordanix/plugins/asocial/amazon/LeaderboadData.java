/*
 * Mutable record of one leaderboard entry, holding the score, rank, player alias and player id
 * copied from a GameCircle score.
 */
package com.nordanix.plugins.asocial.amazon;

public class LeaderboadData
{
	//  state..
	public long mScore;
    public int mRank;
	public String mPlayerName;
    public String mPlayerId;
    
    public LeaderboadData( long score, int rank, String playerName, String playerId )
    {
    	mScore = score;
    	mRank = rank;
    	mPlayerName = playerName;
    	mPlayerId = playerId;
    }
}
