package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

public class SmoothStreamingRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
