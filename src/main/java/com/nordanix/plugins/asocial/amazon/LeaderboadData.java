package com.nordanix.plugins.asocial.amazon;

public class LeaderboadData
{
	//  state..
	public long mScore;
    public int mRank;
	public String mPlayerName;
    public String mPlayerId;
    
    /**
     * Arguments are stored as given, in score, rank, name, id order.
     */
    public LeaderboadData( long sc, int rk, String pName, String pId )
    {
    	mScore = sc;
    	mRank = rk;
    	mPlayerName = pName;
    	mPlayerId = pId;
    }
}
