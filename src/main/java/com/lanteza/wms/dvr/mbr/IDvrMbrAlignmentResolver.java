package com.lanteza.wms.dvr.mbr;

/**
 * Works out the alignment of the playlists of an IDvrMbrPlaylistAlignment.
 */
public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();

	public void updateAlignment();
}
