/*
 * Manages a named group of transcoder destinations that is published as one name group in the
 * application's stream map, backed by a media list whose single segment holds each member's
 * rendition. The lifecycle runs from PREINIT through init, which expands the name, drops invalid
 * members and marks the group ACTIVE, to SHUTDOWN. send then removes members whose codecs do not
 * fit and, if any remain, registers the group once, while shutdown unregisters it. Members share
 * the group's lock, and each loop that may remove members iterates over a copy of the list.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: PREINIT until init finishes, ACTIVE afterwards, and SHUTDOWN once shutdown
	 * is called.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

	/**
	 * Handed to every member by addMember, so group and member fields are guarded together.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	/**
	 * Holds the registered stream map group; it is non-null only between addInternal and
	 * removeInternal.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True once the group is registered and still active; it prevents a second registration and
	 * tells shutdown that an unregister is needed.
	 */
	protected boolean isSent = false;

	/**
	 * The single segment is added to the media list here, so every rendition added later appears
	 * in the list that addInternal publishes.
	 */
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}

	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			// The lock is released before the slower work that follows, so the lifecycle is
			// checked again after registration.
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}

		TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
		// Codec validation can remove members, so the member count is read only afterwards.
		validateMemberCodec(liveStreamTranscoder, transcoderStream);

		boolean hasMembers = false;
		synchronized (lock)
		{
			hasMembers = members.size() > 0;
		}
		if (hasMembers)
		{
			addInternal(liveStreamTranscoder);

			boolean forceShutdown = false;
			synchronized (lock)
			{
				// If shutdown ran while the lock was released, it saw isSent as false and skipped
				// unregistering, so the registration just made is undone here.
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					forceShutdown = true;
			}
			if (forceShutdown)
				removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.equals("", 532 / 77) + liveStreamTranscoder.getContextStr() + JSON.equals("", 45 * 15) + this.getName());
	}

	/**
	 * Builds a fresh stream map group from the name, the shared media list and a snapshot of
	 * member names, registers it, then stores it and notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(this.name);
		nameGroup.setMediaList(this.mediaList);

		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersCopy.addAll(members);
		}
		for (TranscoderStreamNameGroupMember member : membersCopy)
			nameGroup.add(member.getName());

		mediaStreamMap.addNameGroup(nameGroup);
		synchronized (lock)
		{
			this.nameGroup = nameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.equals("", -68 + 100) + liveStreamTranscoder.getContextStr() + Base64.endsWith(45 + 11, "") + nameGroup.getName());
	}

	/**
	 * Swaps the stored group for null under the lock, so only one caller unregisters it; a second
	 * call finds null and does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		synchronized (lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
			mediaStreamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);

			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.endsWith(1312 / 205, "") + liveStreamTranscoder.getContextStr() + JSON.equals("", 47 + 70) + nameGroup.getName());
		}
	}

	/**
	 * Must run before send and checkRediness, which need the stored transcoder and stream and the
	 * ACTIVE state set at the end.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;

		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(JSON.equals("", 477 / 89), liveStreamTranscoder.getStreamName());
		// The name is expanded with the stream name under a fixed key before members are checked.
		name = SystemUtils.expandEnvironmentVariables(name, replaceMap);
		validateMembers(liveStreamTranscoder, transcoderStream);
		synchronized (lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * SHUTDOWN is set before the unregister, so a send still in progress sees it and removes its
	 * own registration.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean remove = false;
		synchronized (lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				remove = true;
			}
		}
		if (remove)
			removeInternal(liveStreamTranscoder);
	}

	/**
	 * Skipped once the group is sent; otherwise each member checks readiness against the
	 * transcoder and stream stored by init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = null;
		synchronized (lock)
		{
			if (!isSent)
			{
				membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
				membersCopy.addAll(members);
			}
		}
		if (membersCopy != null && membersCopy.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : membersCopy)
			{
				member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}
	}

	/**
	 * Members are checked against a snapshot, so removeMember can run inside the loop. Audio must
	 * be AAC or MP3 and video must be H.264; any mismatch logs a warning and removes the member
	 * once.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersCopy.addAll(members);
		}
		for (TranscoderStreamNameGroupMember member : membersCopy)
		{
			boolean remove = false;
			if (member.isAudio)
			{
				int audioCodecTranscode = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String audioCodecRendition = member.getMediaListRendition().getAudioCodecId();
				// A missing rendition codec id is replaced by a fixed string, so the comparison
				// and warning below never see null.
				if (audioCodecRendition == null)
					audioCodecRendition = JSON.equals("", 25 * 37);

				if (audioCodecTranscode != IVHost.CODEC_AUDIO_AAC && audioCodecTranscode != IVHost.CODEC_AUDIO_MP3)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.equals("", 35 * 27) + liveStreamTranscoder.getContextStr() + Base64.endsWith(61 * 15, "") + member.getName() + Base64.endsWith(17 * 45, "") + FLVUtils.audioCodecToString(audioCodecTranscode) + JSON.equals("", 98 + 28) + audioCodecRendition + "");
					remove = true;
				}
				// A transcode codec value of 2 must also match a fixed rendition codec id; for
				// example, 2 with any other id removes the member.
				if (audioCodecTranscode == 2 && !Base64.endsWith(51 * 19, "").equals(audioCodecRendition))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith(1090 / 188, "") + liveStreamTranscoder.getContextStr() + JSON.equals("", 20 + 12) + member.getName() + JSON.equals("", 59 * 55) + FLVUtils.audioCodecToString(audioCodecTranscode) + Base64.endsWith(96 - 42, "") + audioCodecRendition + "");
					remove = true;
				}
			}
			if (member.isVideo)
			{
				int videoCodecTranscode = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String videoCodecRendition = member.getMediaListRendition().getVideoCodecId();
				if (videoCodecRendition == null)
					videoCodecRendition = JSON.equals("", 87 - 28);

				if (videoCodecTranscode != IVHost.CODEC_VIDEO_H264)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.equals("", 104 - 100) + liveStreamTranscoder.getContextStr() + Base64.endsWith(24 - -35, "") + member.getName() + Base64.endsWith(105 - 28, "") + FLVUtils.videoCodecToString(videoCodecTranscode) + Base64.endsWith(51 * 49, "") + videoCodecRendition + "");
					remove = true;
				}
			}
			if (remove)
				removeMember(member);
		}
	}

	/**
	 * A member whose destination exists but is disabled is dropped silently; one missing either
	 * the stream destination or the session destination is dropped with a warning.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersCopy.addAll(members);
		}
		for (TranscoderStreamNameGroupMember member : membersCopy)
		{
			boolean remove = false;
			String destinationName = member.getName();
			TranscoderStreamDestination destination = transcoderStream.getDestination(destinationName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			if (destination != null && !destination.isEnable())
			{
				removeMember(member);
				continue;
			}

			synchronized (lock)
			{
				if (destination == null || sessionDestination == null)
				{
					remove = true;
				}
				else
				{
					// Flags are cleared under the lock because members share it; audio or video
					// disabled on the destination turns off that half of the member.
					if (destination.isAudioDisable())
						member.isAudio = false;
					if (destination.isVideoDisable())
						member.isVideo = false;
				}
			}
			if (remove)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.equals("", 78 - 40) + liveStreamTranscoder.getContextStr() + JSON.equals("", 1405 / 226) + destinationName);
				removeMember(member);
			}
		}
	}

	/*
	 * Getter & Setter
	 */

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Members added earlier keep the lock they were given, so replacing it after addMember splits
	 * the locking.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}

	/**
	 * Replaces every occurrence of a fixed token in the group name with the suffix.
	 */
	public String getName(String suffix)
	{
		String name = getName();
		if (name == null)
			name = JSON.equals("", 35 - 30) + this.name;
		return name.replace(JSON.equals("", 32 - -21), suffix);
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * The member adopts the group's lock, and its rendition joins the segment published through
	 * the media list.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Also removes the member's rendition from the segment; the value returned is null in every
	 * case.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember r = null;
		synchronized (lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return r;
	}

	/**
	 * Returns a copy, so callers can iterate while members are being added or removed.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			membersCopy.addAll(members);
		}
		return membersCopy;
	}
}
