package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class TranscoderStreamNameGroupsTest
{
	static TranscoderStreamNameGroupMember member(String name)
	{
		TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
		member.setName(name);
		return member;
	}

	@Test
	public void aNameGroupIsReadyOnceAllItsMembersAreAndMayGoWithOnlyItsBitratesKnownAfterTheTimeout()
	{
		// as TranscoderStreamUtils.loadTemplateStreamNameGroup builds it from a template
		TranscoderStream transcoderStream = new TranscoderStream();
		TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
		nameGroup.setName("all");
		TranscoderStreamNameGroupMember member360 = member("360p");
		TranscoderStreamNameGroupMember member160 = member("160p");
		TranscoderStreamNameGroupMember member720 = member("720p");
		nameGroup.addMember(member360);
		nameGroup.addMember(member160);
		nameGroup.addMember(member720);
		transcoderStream.getNameGroups().addNameGroup(nameGroup);
		assertSame(nameGroup, transcoderStream.getNameGroups().getNameGroup("all"));

		// a member that does not validate leaves the group and the media list the group registers
		nameGroup.removeMember(member720);
		assertEquals(List.of(member360.getMediaListRendition(), member160.getMediaListRendition()), nameGroup.mediaList.getFirstSegment().getRenditions());

		// members found ready are not asked again: the group is ready
		member360.isAllReady = true;
		member160.isAllReady = true;
		TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
		nameGroup.checkRediness(rediness);
		assertTrue(rediness.isReady());

		// a member without its codec or size keeps the group back, but after the timeout its bitrate is enough
		rediness.videoCodecIdMissing = true;
		rediness.sizeMissing = true;
		assertFalse(rediness.isReady());
		assertTrue(rediness.isBitrateOk());
		rediness.bitrateMissing = true;
		assertFalse(rediness.isBitrateOk());
	}

	@Test
	public void aNameGroupIsRegisteredNeitherBeforeInitNorAfterShutdown()
	{
		TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
		TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
		nameGroup.setName("all");
		nameGroup.addMember(member("360p"));
		nameGroups.addNameGroup(nameGroup);

		// no transcoder is asked for its application's streams
		nameGroup.send(null);
		nameGroups.shutdown(null);
		nameGroup.send(null);
		assertEquals(TranscoderStreamNameGroup.STATE_SHUTDOWN, nameGroup.lifecycle);
		assertFalse(nameGroup.isSent);
	}
}
