package com.lanteza.wms.mediareader.h264.atom;

public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	public int startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public boolean doFileoffset = false;
}
