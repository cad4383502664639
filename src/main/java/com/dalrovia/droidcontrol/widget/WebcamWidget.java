/*
 * Shows a stream of still frames on a transparent SurfaceView, drawing them on a background
 * RenderThread. The surface callbacks own the thread: each surface creation starts a new
 * RenderThread, size changes are forwarded to it, and destruction clears its running flag and
 * drops the reference. The thread first draws the startup indicator, then makes up to maxRetries
 * connection attempts through WebcamReader. Each attempt reads frames into a shared byte buffer,
 * decodes them to a Bitmap (reusing the previous one through inBitmap when the platform has that
 * field) and draws each one scaled into the padded area. Indicator drawables come from style
 * attributes or setters and are loaded lazily. All drawing, the size and the running flag are
 * guarded by the SurfaceHolder's monitor.
 */
package com.dalrovia.droidcontrol.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.i.WebcamReader;

import java.lang.reflect.Field;

import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebcamWidget extends SurfaceView {
	
	private static final Logger LOG = LoggerFactory.getLogger("WebcamWidget");

	// Looked up by reflection, since the field only exists on newer platform versions
	private static final Field inBitmapField;
    
    static {
    	// Stays null when the field is absent, and decodeFrame then always takes the fresh-decode
    	// path.
    	inBitmapField = findField(BitmapFactory.Options.class, "inBitmap");
	}
    
    /**
     * Any exception, such as NoSuchFieldException, yields null instead of failing class
     * initialisation.
     */
    private static Field findField(Class<?> c, String name) {
    	try {
    		return c.getField(name);
    	} catch (Exception e) {
    		return null;
    	}
    }
    
	/**
	 * Read by the render thread on each connection attempt and passed to WebcamReader.open
	 * together with refreshInterval.
	 */
	private String url;
	private int refreshInterval;
	/**
	 * Number of connection attempts in RenderThread.run; setMaxRetries keeps it at least 1.
	 */
	private int maxRetries = 3;
	
	/**
	 * Zero means no resource; loadDrawable then returns null, and drawDrawable draws nothing for
	 * null.
	 */
	private int startupIndicatorId = 0;
	private int errorConnectingIndicatorId = 0;
	private int errorReadingFrameIndicatorId = 0;
	private int invalidFrameIndicatorId = 0;
	
	/**
	 * Cached after the first getter call; a drawable given to a setter takes precedence, and once
	 * one is cached a later resource id is not read.
	 */
	private Drawable startupIndicator = null;
	private Drawable errorConnectingIndicator = null;
	private Drawable errorReadingFrameIndicator = null;
	private Drawable invalidFrameIndicator = null;
	
	/**
	 * Replaced on every surfaceCreated and set to null on surfaceDestroyed.
	 */
	private RenderThread renderThread;
	
	private final class RenderThread extends Thread {

		private final SurfaceHolder surfaceHolder;
		/**
		 * Reused for every frame, starting with 10000 bytes of capacity; decoding reads bytes 0 to
		 * length() of its backing array.
		 */
		private final ByteArrayBuffer frameBuffer = new ByteArrayBuffer(10000);
		
		private final RectF viewRect = new RectF();
		/**
		 * Area frames and indicators are drawn into, the view size minus padding; written by
		 * setSize under the holder lock.
		 */
		private final RectF paddingRect = new RectF();
		
		private final Paint bitmapPaint = new Paint();
		private final Paint clearPaint = new Paint();
		
		/**
		 * Volatile so the loops see a change from the UI thread; setRunning also takes the holder
		 * lock, so once it returns no draw is in progress and later draws return early.
		 */
		private volatile boolean running = true;
		
		public RenderThread(SurfaceHolder holder) {
			this.surfaceHolder = holder;
			
			bitmapPaint.setFilterBitmap(true);
			
			// CLEAR sets every pixel to transparent, blanking the transparent surface before each
			// draw.
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		
		public void setSize(int width, int height) {
			synchronized (surfaceHolder) {
				viewRect.set(0, 0, width, height);
				
				int left = getPaddingLeft();
				int top = getPaddingTop();
				int right = getPaddingRight();
				int bottom = getPaddingBottom();
				
				// Example: a 640x480 surface with 10 px padding on every side gives a paddingRect
				// of (10, 10, 630, 470).
				paddingRect.set(left, top, width - right, height - bottom);
			}
		}
		
		public void setRunning(boolean b) {
			synchronized (surfaceHolder) {
				this.running = b;
			}
		}
		
		@Override
		public void run() {
			drawIndicator(getStartupIndicator());
			
			// Each attempt ends on a connect failure, a read failure or a stop; with three retries
			// and an unreachable URL the error-connecting indicator is drawn three times with no
			// pause between attempts, then the thread exits.
			for (int i = 0; running && i < maxRetries; i++) {
				connectAndStream();
			}
		}

		private void connectAndStream() {
			WebcamReader reader;
			
			try {
				reader = WebcamReader.open(url, surfaceHolder, refreshInterval);
			} catch (Exception e) {
				LOG.warn(e.getMessage());
				
				drawIndicator(getErrorConnectingIndicator());
				
				return;
			}
			
			try {
				readFrames(reader);
			} catch (Exception e) {
				LOG.warn("I/O error: {}", e.getMessage());
				
				drawIndicator(getErrorReadingFrameIndicator());
				
				return;
			} finally {
				// Runs on both the normal and the error path; when open fails, the method returns
				// before a reader exists to close.
				reader.close();
			}
		}
		
		private void readFrames(WebcamReader reader) {
			Bitmap bitmap = null;

			// Ends only when running turns false; an exception from readFrame reaches
			// connectAndStream.
			while (running) {
				reader.readFrame(frameBuffer);
				
				// The previous bitmap is offered for reuse; a null result is neither drawn nor
				// kept, so the last drawn bitmap stays current.
				Bitmap result = decodeFrame(bitmap);
				
				if (result != null) {
					drawFrame(result);
					
					bitmap = result;
				}
			}
			
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		private Bitmap decodeFrame(Bitmap bitmap) {
			Bitmap result;
			
			if (bitmap != null && inBitmapField != null) {
				BitmapFactory.Options options;
				
				try {
					options = new BitmapFactory.Options();
					// On older platforms inBitmap reuse only works when the sample size is 1.
					options.inSampleSize = 1;
					
					inBitmapField.set(options, bitmap);
				} catch (Exception e) {
					return decodeNewFrame(bitmap);
				}
				
				try {
					result = BitmapFactory.decodeByteArray(frameBuffer.buffer(), 0, frameBuffer.length(), options);
				} catch (IllegalArgumentException e) {
					// BitmapFactory throws IllegalArgumentException when the offered bitmap cannot
					// be reused, for example after a frame size change; decodeNewFrame recycles it
					// and allocates a new one.
					result = decodeNewFrame(bitmap);
				} catch (OutOfMemoryError e) {
					LOG.error("Ran out of memory while decoding frame!");
					
					System.gc();
					
					// A null result means this frame is skipped and the previous bitmap is left in
					// place.
					result = null;
				}
			} else {
				result = decodeNewFrame(bitmap);
			}
			
			return result;
		}
		
		private Bitmap decodeNewFrame(Bitmap bitmap) {
			// Recycling first frees the old pixels before the new allocation.
			if (bitmap != null) {
				bitmap.recycle();
			}
			
			Bitmap result = null;
			
			try {
				// Returns null for bytes that cannot be decoded as an image.
				result = BitmapFactory.decodeByteArray(frameBuffer.buffer(), 0, frameBuffer.length());
			} catch (OutOfMemoryError e) {
				LOG.error("Ran out of memory while decoding frame!");
				
				System.gc();
			}
			
			return result;
		}
		
		private void drawIndicator(Drawable indicator) {
			synchronized (surfaceHolder) {
				// Checked under the lock, so nothing is drawn once setRunning(false) has returned.
				if (!running) {
					return;
				}
				
				Canvas canvas = null;
				
				try {
					// lockCanvas can return null when the surface is unavailable; nothing is drawn
					// then, and unlock is skipped.
					canvas = surfaceHolder.lockCanvas();
					
					if (canvas != null) {
						clearCanvas(canvas);
						drawDrawable(canvas, indicator, paddingRect);
					}
				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
		
		private void drawFrame(Bitmap bitmap) {
			synchronized (surfaceHolder) {
				if (!running) {
					return;
				}

				Canvas canvas = null;
				
				try {
					canvas = surfaceHolder.lockCanvas();
					
					if (canvas != null) {
						clearCanvas(canvas);
						
						if (bitmap == null) {
							Drawable indicator = getInvalidFrameIndicator();
							
							drawDrawable(canvas, indicator, paddingRect);
						} else {
							drawBitmap(canvas, bitmap, paddingRect);
						}
					}
				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
		
		private void drawDrawable(Canvas canvas, Drawable drawable, RectF rect) {
			int width = (int)rect.width();
			int height = (int)rect.height();
			
			// The area is empty before setSize runs, or when padding exceeds the size: a width of
			// 100 with 60 px padding on each side gives -20, and nothing is drawn.
			if (width <= 0 || height <= 0) {
				return;
			}
			
			if (drawable == null) {
				return;
			}
			
			drawable.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
			drawable.draw(canvas);
		}
		
		private void drawBitmap(Canvas canvas, Bitmap bitmap, RectF rect) {
			int width = (int)rect.width();
			int height = (int)rect.height();
			
			if (width <= 0 || height <= 0) {
				return;
			}
			
			if (bitmap == null) {
				return;
			}
			
			RectF r1 = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());

			Matrix matrix = new Matrix();
			// CENTER keeps the aspect ratio and centres the bitmap: a 320x240 frame in a 600x300
			// area scales by min(1.875, 1.25) = 1.25 to 400x300, offset 100 px right of rect.left.
			matrix.setRectToRect(r1, rect, ScaleToFit.CENTER);
			
			canvas.drawBitmap(bitmap, matrix, bitmapPaint);
		}
		
		private void clearCanvas(Canvas canvas) {
			canvas.drawPaint(clearPaint);
		}
		
	}
	
	public WebcamWidget(Context context) {
		this(context, null);
	}
	
	public WebcamWidget(Context context, AttributeSet attrs) {
    	this(context, attrs, R.attr.styleWidgetWebcam);
    }
	
	public WebcamWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes that are missing leave their id at 0, meaning no indicator.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Webcam, defStyle, 0);
		
		startupIndicatorId = a.getResourceId(R.styleable.Webcam_webcamStartupIndicator, 0);
		errorConnectingIndicatorId = a.getResourceId(R.styleable.Webcam_webcamErrorConnectingIndicator, 0);
		errorReadingFrameIndicatorId = a.getResourceId(R.styleable.Webcam_webcamErrorReadingFrameIndicator, 0);
		invalidFrameIndicatorId = a.getResourceId(R.styleable.Webcam_webcamInvalidFrameIndicator, 0);
		
		a.recycle();
		
		SurfaceHolder holder = getHolder();

		holder.addCallback(new SurfaceHolder.Callback() {
			
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// Called after surfaceCreated, so renderThread holds the thread started for this
				// surface.
				renderThread.setSize(width, height);
			}

			public void surfaceCreated(SurfaceHolder holder) {
				// A Java Thread can be started only once, so each new surface gets a new
				// RenderThread.
				renderThread = new RenderThread(holder);
				renderThread.start();
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				// The thread is not joined; it exits on its own once its current read or draw sees
				// the cleared flag.
				renderThread.setRunning(false);
				renderThread = null;
			}
			
		});
		
		// The transparent format matches clearCanvas, so cleared areas show what lies beneath the
		// surface.
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setRefreshInterval(int i) {
		this.refreshInterval = i;
	}
	
	public void setMaxRetries(int n) {
		// Values below 1 are rejected so that run always makes at least one connection attempt.
		if (n < 1) {
			throw new IllegalArgumentException();
		}
		
		this.maxRetries = n;
	}
	
	public void setStartupIndicator(int resId) {
		this.startupIndicatorId = resId;
	}
	
	public void setStartupIndicator(Drawable drawable) {
		this.startupIndicator = drawable;
	}
	
	/**
	 * Package-private and called from the render thread; the first call loads the drawable from
	 * startupIndicatorId.
	 */
	Drawable getStartupIndicator() {
		if (startupIndicator == null) {
			startupIndicator = loadDrawable(startupIndicatorId);
		}
		
		return startupIndicator;
	}
	
	public void setErrorConnectingIndicator(int resId) {
		this.errorConnectingIndicatorId = resId;
	}
	
	public void setErrorConnectingIndicator(Drawable drawable) {
		this.errorConnectingIndicator = drawable;
	}
	
	Drawable getErrorConnectingIndicator() {
		if (errorConnectingIndicator == null) {
			errorConnectingIndicator = loadDrawable(errorConnectingIndicatorId);
		}
		
		return errorConnectingIndicator;
	}
	
	public void setErrorReadingFrameIndicator(int resId) {
		this.errorReadingFrameIndicatorId = resId;
	}
	
	public void setErrorReadingFrameIndicator(Drawable drawable) {
		this.errorReadingFrameIndicator = drawable;
	}
	
	Drawable getErrorReadingFrameIndicator() {
		if (errorReadingFrameIndicator == null) {
			errorReadingFrameIndicator = loadDrawable(errorReadingFrameIndicatorId);
		}
		
		return errorReadingFrameIndicator;
	}
	
	public void setInvalidFrameIndicator(int resId) {
		this.invalidFrameIndicatorId = resId;
	}
	
	public void setInvalidFrameIndicator(Drawable drawable) {
		this.invalidFrameIndicator = drawable;
	}
	
	Drawable getInvalidFrameIndicator() {
		if (invalidFrameIndicator == null) {
			invalidFrameIndicator = loadDrawable(invalidFrameIndicatorId);
		}
		
		return invalidFrameIndicator;
	}
	
	private Drawable loadDrawable(int resId) {
		if (resId == 0) {
			return null;
		}
		
		// Loads through the view's Resources; callers receive null only for a zero id.
		return getResources().getDrawable(resId);
	}
	
}
