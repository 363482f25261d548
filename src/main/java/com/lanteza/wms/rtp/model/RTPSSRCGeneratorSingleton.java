package com.lanteza.wms.rtp.model;

import java.util.Random;

// Hands out random, non-zero 32 bit RTP synchronization sources
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		while(ssrc == 0)
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		return ssrc;
	}
}
