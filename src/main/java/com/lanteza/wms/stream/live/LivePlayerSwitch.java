package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;
	public long switchVideoKeyFrameSeq = -1;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String type, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
