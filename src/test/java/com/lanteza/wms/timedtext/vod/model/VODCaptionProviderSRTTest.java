package com.lanteza.wms.timedtext.vod.model;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.model.ITimedTextReader;

import org.junit.Test;

public class VODCaptionProviderSRTTest
{
	@Test
	public void emptyCaptionFileIndexesNothing()
	{
		VODCaptionProviderSRT provider = new VODCaptionProviderSRT();
		provider.mediaReader = new MediaReaderH264();
		provider.converterAmf = answer(ITimedTextAMFConverter.class);
		provider.determinedCaptionFile = true;
		// an SRT file without any caption gives no timed text
		provider.captionFile = answer(ITimedTextReader.class, "isOpen", true);

		provider.indexTimedText();

		assertEquals(null, provider.getLanguageRenditionAMF("eng"));
	}
}
