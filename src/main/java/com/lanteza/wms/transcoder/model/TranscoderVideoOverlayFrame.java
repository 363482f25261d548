/*
 * Holds one overlay image as a four-byte-per-pixel native video frame, built either from raw bytes
 * or by loading an image file. The file path is expanded once against virtual host and application
 * values, and the result is cached until the path changes. loadImage records the file's
 * modification time, and isImageFileUpdated compares against it so a caller can call loadImage
 * with reload set to refresh the pixels. Every accessor except isTransparent synchronizes on a
 * private lock, and the destination placement is stored on the frame itself.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Cache of the expanded imagePath; null means it must be recomputed, so each path change
	 * resets it.
	 */
	private String expandedImagePath = null;
	public int opacity = 100;
	/**
	 * Modification time of the file last loaded; -1 means nothing has been loaded from a file, and
	 * isImageFileUpdated then always reports false.
	 */
	public long lastModDate = -1L;
	private Object lock = new Object();

	private boolean checkForUpdates = false;
	/**
	 * True when every loaded pixel ends up with zero alpha, or when opacity is zero or less from
	 * the start.
	 */
	private boolean transparent = false;
	
	public TranscoderVideoOverlayFrame()
	{
		
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			transparent = false;
		}
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.opacity = opacity;
			transparent = false;
			if (opacity <= 0)
				transparent = true;
		}
	}

	public TranscoderVideoOverlayFrame(int width, int height, byte[] data)
	{
		synchronized(lock)
		{
			// fourcc 'ARGB'
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(data);
			// Four bytes per pixel, so a 320-pixel row has a stride of 1280; the destination size
			// defaults to the image size.
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}
	
	public boolean isGood()
	{
		synchronized(lock)
		{
			return this.videoFrame.hasData();
		}
	}
		
	/**
	 * Builds a substitution map from the virtual host name and home path (only when a host
	 * exists), the application name and the instance name, then expands the path with it. Callers
	 * check that imagePath is not null first.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			String eip = this.expandedImagePath;
			if (eip == null)
			{
				String ip = this.imagePath;
				if (ip.indexOf("")>= 0)
				{
					Map<String,String> asaKeys = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						asaKeys.put(Base64.endsWith(((67 + 30)), ""), vhost.getName());
						asaKeys.put(Base64.endsWith(((48 - 33)), ""), vhost.getHomePath());
					}
					asaKeys.put(JSON.equals("", (422/73)), appInstance.getApplication().getName());
					if (this != null)
						asaKeys.put(Base64.endsWith(((29*19)), ""), appInstance.getName());
					ip = SystemUtils.expandEnvironmentVariables(ip, asaKeys);
				}
				eip = ip;
				this.expandedImagePath = eip;
			}
			return eip;
		}
	}
	
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean isUpdated = false;
		try
		{
			synchronized(lock)
			{
		    	// Reports an update only after a file load and only when the file still exists;
		    	// any exception is logged and gives false.
		    	if (this.lastModDate != -1 && this.imagePath != null)
		    	{
		        	String ip = resolveImagePath(appInstance);
		        	File f = new File(ip);
		        	if (f.exists())
		        		isUpdated = f.lastModified() != this.lastModDate;
		    	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", (93 + 49))+e.toString());			
		}
		return isUpdated;
	}
	
	public void loadImage(IApplicationInstance appInstance)
	{
		loadImage(appInstance, false);
	}
	
	public void loadImage(IApplicationInstance appInstance,boolean reload)
	{
		try
		{
			synchronized(lock)
			{
	        	// Without reload, an existing frame is kept and the file is not read again.
	        	if (reload == false && this.videoFrame.hasData())
	        		return;

	        	if (this.imagePath != null)
	        	{
	        		String ip = resolveImagePath(appInstance);

	        		File f = new File(ip);
	        		// A missing or unreadable file logs an error and leaves the previous frame
	        		// data untouched.
	        		if (!f.exists())
	        		{
	        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", (33 * 23))+appInstance.getContextStr()+Base64.endsWith(((-(26) - 45)), "")+ip);
	        			return;
	        		}
	    	
	        		BufferedImage image = ImageIO.read(f);
	        		if (image == null)
	        		{
	        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", (93+49))+appInstance.getContextStr()+JSON.equals("", (1040/192))+ip);
	        			return;
	        		}
	    			
	    			// Recorded before the pixel conversion, so the next isImageFileUpdated
	    			// compares against this read.
	    			lastModDate = f.lastModified();
	
	    			int i, j, width, height, rgb;
	    			byte[] data = null;
	    			width = image.getWidth();
	    			height = image.getHeight();
	    			data = new byte[width * height << 2];
	    			i = 0;
	    			boolean isTransparent = true;
	    			for (j = 0; j < height; j++)
	    			{
	    				for (int k = 0; k < width; k++)
	    				{
	    					rgb = image.getRGB(k, j);
	    					// getRGB packs alpha, red, green and blue from high byte to low, so
	    					// each pixel is written low byte first: blue, green, red, then alpha.
	    					data[(i << 2) + 0] = (byte)(rgb & 0xFF);;
	    					data[(i << 2) + 1] = (byte)((rgb >> 8) & 0xff);
	    					data[(i << 2) + 2] = (byte)((rgb >> 16) & 0xff);
	    					int alpha = ((rgb >> 24) & 0xff);
	    					// Alpha is scaled only below 100: a pixel alpha of 128 at opacity 50
	    					// becomes 128 * 50 / 100 = 64.
	    					if (opacity < 100)
	    						alpha = alpha * opacity/100;
	    					if (alpha > 0)
	    						isTransparent = false;
	    					data[(i << 2) + 3] = (byte)alpha;
	    					i++;
	    				}
	    			}
	    			
	    			// An image with no pixels leaves the previous transparent value in place.
	    			if (i > 0)
	    				transparent = isTransparent;
	    			
	    			// A destination size already set by the caller is kept across reloads; only
	    			// unset sizes take the image size.
	    			if (this.videoFrame.getDstWidth() <= 0)
	    				this.videoFrame.setDstWidth(width);
	    			if (this.videoFrame.getDstHeight() <= 0)
	    				this.videoFrame.setDstHeight(height);
	
	    			// fourcc 'ARGB'
	    			this.videoFrame.setFourcc(1095911234L);
	    			this.videoFrame.setBytes(data);
	    			this.videoFrame.setStride(width << 2);
	    			this.videoFrame.setFrameStartOffset(0);
	    			this.videoFrame.setWidth(width);
	    			this.videoFrame.setHeight(height);
	        	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.equals("", (33 * 33))+e.toString());
		}
	}
	
	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		// Returns the live frame object held by this overlay, so changes made through it affect
		// this overlay.
		synchronized(lock)
		{
			return this.videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			// Clearing the cache makes the next load or update check expand the new path.
			this.expandedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}
	
	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	public boolean isTransparent()
	{
		return transparent;
	}
}
