/*
 * Moves each decoded video frame from a decoder buffer slot into a free encoder buffer slot, then
 * hands it to the encoder workers. On the way it applies source and destination overlays,
 * destination rectangles, padding and pending frame grabs. Producers call addDecodedFrame and
 * markEncoderFrameDone under the session video lock, and both call runIfNeeded. run handles a
 * frame only when a next encoder frame number is non-negative and a decoded frame is available.
 * Native calls happen outside the lock, while counter updates and encoder handoff happen inside
 * it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo transcoderStreamSourceVideo)
	{
		super.init(liveStreamTranscoder);

		this.sessionVideo = this.transcodingSession.getSessionVideo();
		// The session video lock is shared with the other video workers of the session that use
		// it. It guards the frame queues and counters inside the session video.
		this.lock = this.sessionVideo.getLock();
		
		this.sourceVideo = transcoderStreamSourceVideo;

		this.videoDecoderWorker = this.transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame transcoderDecodedFrame)
	{
		synchronized(this.lock)
		{
			this.sessionVideo.addScalerDecodedFrame(transcoderDecodedFrame);
			runIfNeeded();
		}
	}

	/**
	 * Releasing an encoder slot can unblock a run that stopped on a negative encoder frame number,
	 * so runIfNeeded is called here.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		synchronized(this.lock)
		{
			this.sessionVideo.markEncoderFrameDone(frameNumber);
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!this.active)
				return false;
			
			if (this.sessionVideo.isScalerWorkWaiting())
				return true;
		}
		
		return false;
	}
	
	public void run()
	{
		int count = 0;

		while (true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderNextFrame = -1;

				synchronized(this.lock)
				{
					// Same per-run cap as the other workers. More than maxCycleCount frames ends
					// the run and hands rescheduling to runIfNeeded.
					if (!this.active || count > this.maxCycleCount)
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
					
					// A negative value ends the run before any decoded frame is popped, so waiting
					// frames stay queued.
					encoderNextFrame = this.sessionVideo.getEncoderNextFrame();
					if (encoderNextFrame < 0)
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}

					decodedFrame = this.sessionVideo.popScalerDecodedFrame();
					if (decodedFrame == null)
					{
						this.isRunning = false;
						runIfNeeded();
						return;
					}
					else
						count++;
				}

				// The before and after notifications bracket the whole scale step with the same
				// frameCount, which is only incremented afterwards.
				this.sessionVideo.notifyOnBeforeScaleFrame(this.sourceVideo, this.frameCount);
				
				// set overlays
				if (this.sourceVideo.isOverlayAvailable())
				{
					// For each pending overlay index, a null entry clears that slot by passing
					// null. A disabled entry is skipped and leaves the slot as it was. An enabled
					// entry loads its image and sets it, or passes null if it is transparent. An
					// image without data changes nothing.
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = this.sourceVideo.getAndClearPendingOverlays();
					for(int overlayIndex : pendingOverlays.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(overlayIndex);
						if (overlayFrame == null)
							this.nativeSession.videoDecoderBufferSetOverlayVideoFrame(this.nativeObj, overlayIndex, null);
						else if (overlayFrame.isEnabled() == false)
							continue;
						else
						{
							overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							if (videoFrame.hasData())
							{
								boolean transparent = overlayFrame.isTransparent(); 
								this.nativeSession.videoDecoderBufferSetOverlayVideoFrame(this.nativeObj, overlayIndex, (transparent ? null : videoFrame));
							}
						}
					}
				}

				List<TranscoderStreamDestination> streamDestinations = this.liveStreamTranscoder.getTranscodingStream().getDestinations();
				for(TranscoderStreamDestination streamDestination : streamDestinations)
				{
					TranscoderStreamDestinationVideo destinationVideo = streamDestination.getVideo();
					// Destinations without video, or with a negative frame size index, get no
					// rectangle, padding or overlay updates.
					long frameSizeIndex = (destinationVideo == null ? -1 : destinationVideo.getFrameSizeIndex());
					if (frameSizeIndex < 0)
						continue;
					
					// Only a changed rectangle is pushed. Its first four ints are widened to
					// longs, and a null rectangle is sent as null.
					if (destinationVideo.checkAndClearDidDstRectChange())
					{
						int dstRect[] = destinationVideo.getDstRect();
						long lDstRect[] = null;
						if (dstRect != null)
						{
							lDstRect = new long[4];
							for(int i=0;i<4;i++)
								lDstRect[i] = dstRect[i];
						}
						this.nativeSession.videoEncoderBufferSetDestinationRect(this.nativeObj, frameSizeIndex, lDstRect);
					}
					
					if (destinationVideo.checkAndClearDidPaddingChange())
					{
						int padding[] = destinationVideo.getPadding();
						long lPadding[] = null;
						if (padding != null)
						{
							lPadding = new long[4];
							for(int i=0;i<4;i++)
								lPadding[i] = padding[i];
						}
						this.nativeSession.videoEncoderBufferSetPadding(this.nativeObj, frameSizeIndex, lPadding);
					}
					
					// Destination overlays follow the same null, disabled and transparent rules as
					// source overlays, but per frame size index.
					if (destinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> pendingEncoderOverlays = destinationVideo.getAndClearPendingOverlays();
						for(int overlayIndex : pendingEncoderOverlays.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = pendingEncoderOverlays.get(overlayIndex);
							if (overlayFrame == null)
								this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, frameSizeIndex, overlayIndex, null);
							else if (overlayFrame.isEnabled() == false)
								continue;
							else
							{
								overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
								TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
								if (videoFrame.hasData())
								{
									boolean transparent = overlayFrame.isTransparent(); 
									this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, frameSizeIndex, overlayIndex, (transparent ? null : videoFrame));
								}
							}
						}
					}

				}
				
				try
				{
					long decoderBufferSize = this.sessionVideo.getDecoderTotalFrames();
					
					// Frame numbers grow without bound and are wrapped into buffer slots. Decoder
					// frame 13 in an 8-frame buffer maps to slot 5, and encoder frame 10 in a
					// 4-frame buffer maps to slot 2.
					this.nativeSession.videoDecoderTransferFrame(this.nativeObj, (decodedFrame.decoderNextFrame % decoderBufferSize), (encoderNextFrame % this.sessionVideo.getEncoderTotalFrames()));
					
					doNativeLogging();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.equals("", 17*45) + ex.toString());
				}

				
				if (this.sourceVideo.isFrameGrabAvailable())
				{
					// Grabs read the decoder slot just transferred, at the requested width and
					// height. Each grab with filled bytes runs on the vhost handler thread pool,
					// off this worker.
					for(TranscoderFrameGrabHolder frameGrab : this.sourceVideo.getAndClearPendingFrameGrabs())
					{
						TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
						nativeVideoFrame.setWidth(frameGrab.width);
						nativeVideoFrame.setHeight(frameGrab.height);
						this.nativeSession.videoDecoderBufferGetVideoFrame(this.nativeObj, (decodedFrame.decoderNextFrame % this.sessionVideo.getDecoderTotalFrames()), nativeVideoFrame);
						// execute the thread for this frame grab
						if (nativeVideoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, nativeVideoFrame);
							this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}

					}
				}

				
				this.sessionVideo.notifyOnAfterScaleFrame(this.sourceVideo, this.frameCount);
				
				this.frameCount++;
				
				// Counter updates and the encoder handoff happen under the lock, so encoders see
				// the frame together with its slot bookkeeping.
				synchronized(this.lock)
				{
					// after scaling and overlay we're done with this decoded frame
					this.videoDecoderWorker.incDecoderCurrentFrame();
					this.sessionVideo.incEncoderSentFrames();

					int encoderCount = 0;
					for(TranscoderWorkerVideoEncoder encoderWorker : this.videoEncoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							continue;
						encoderCount++;
						// Every encoder receives the same decodedFrame instance, with
						// encoderNextFrame set to the slot just filled.
						decodedFrame.encoderNextFrame = encoderNextFrame;
						encoderWorker.addEncoderFrame(decodedFrame);
					}
					// Records how many encoders must finish this slot, leaving out pass-through
					// encoders. With three encoders of which one is pass-through, the count is 2.
					// If every encoder is pass-through, no counter is added.
					if (encoderCount > 0)
						this.sessionVideo.addEncoderFrameCounter(encoderNextFrame,encoderCount);
				}


			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(41*41, "") + ex.toString());
				ex.printStackTrace();
			}
		}
	}
}
