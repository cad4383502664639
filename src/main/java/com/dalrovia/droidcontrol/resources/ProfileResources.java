package com.dalrovia.droidcontrol.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.support.v4.util.LruCache;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.Density;
import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.util.JsDecrypter;
import com.dalrovia.droidcontrol.config.util.JsSignatureVerifier;
import com.dalrovia.droidcontrol.config.qualifier.DensityQualifier;
import com.dalrovia.droidcontrol.config.qualifier.QualifierType;
import com.dalrovia.droidcontrol.config.qualifier.ResourceIndex;
import com.dalrovia.droidcontrol.config.qualifier.ResourceKey;
import com.dalrovia.droidcontrol.config.qualifier.ResourceLoader;
import com.dalrovia.droidcontrol.config.qualifier.ResourceName;
import com.dalrovia.io.FileUtils;
import com.dalrovia.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileResources {

	private static final Logger log = LoggerFactory.getLogger("ProfileResources");

	private final ProfileUri profile;
	private final ResourceIndex resourceIndex;
	private final LruCache<CacheKey, CachedBitmap> bitmapCache;
	private ResourceKey displayInfo;

	/**
	 * Creates a new profile resources.
	 *
	 * @param profile A profile
	 */
	public ProfileResources(ProfileUri profile) {
		this.profile = profile;
		resourceIndex = loadIndex();

		// Cache budget is half the maximum heap, in kilobytes to match sizeOf; e.g. a 64 MB heap
		// gives 32768 KB.
		int maxSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024) / 2;
		bitmapCache = new LruCache<CacheKey, CachedBitmap>(maxSizeKb) {
			@Override protected int sizeOf(CacheKey key, CachedBitmap item) {
				return sizeOfBitmap(key, item);
			}

			protected int sizeOfBitmap(CacheKey key, CachedBitmap item) {
				if (item == null || item.drawable == null) {
					return 0;
				} else {
					Bitmap bitmap = item.drawable.getBitmap();
					// Size in KB, rounded down; e.g. a 512x512 ARGB_8888 bitmap has 2048 row
					// bytes, so 2048 * 512 / 1024 = 1024. Bitmaps under 1 KB count as 0.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			}
		};
	}

	/**
	 * Sets the display information. Resources will be loaded based on the current display.
	 *
	 * @param info Current display information
	 */
	public void setDisplayInfo(ResourceKey info) {
		this.displayInfo = info;

	}

	/**
	 * Loads (and returns) the resource index for the provided profile.
	 *
	 * @return A resource index
	 */
	private ResourceIndex loadIndex() {
		// Any IOException while reading the listing leaves an empty index, so construction never
		// fails on I/O; lookups then find nothing.
		try {
			ResourceLoader builder = readIndex();
			ResourceIndex index = builder.buildIndex();
			log.trace("Resources: {}", index);
			return index;
		} catch (IOException e) {
			log.error("Error scanning resources", e);
			return new ResourceIndex();
		}
	}

	/**
	 * Reads the resource list from the INDEX file (if present).
	 *
	 * @return A resource listing
	 * @throws java.io.IOException
	 */
	private ResourceLoader readIndex() throws IOException {
		// A prebuilt res/INDEX is preferred; only a missing file falls back to scanning the
		// directories, and other read errors propagate.
		try {
			InputStream res = profile.openEntry("res/INDEX");
			log.trace("Loading resource listing...");
			return ResourceLoader.read(res);
		} catch (FileNotFoundException e) {
			log.debug("Building resource listing...");
			return scanIndex();
		}
	}

	/**
	 * Scans the resource list from the raw profile data.
	 *
	 * @return A resource listing
	 */
	private ResourceLoader scanIndex() {
		ResourceLoader loader = new ResourceLoader();
		for (String name : profile.listEntries("res")) {
			log.trace("Scanning {}", name);
			for (String entry : profile.listEntries("res/" + name)) {
				log.trace("  Adding {}", entry);
				loader.addEntry(name, entry);
			}
		}
		return loader;
	}

	/**
	 * Get the tiles background.
	 *
	 * @return The tiles background
	 */
	public Drawable getTilesBackground() {
		return loadBitmap("profile", "tiles_background");
	}

	/**
	 * Get the tiles logo.
	 *
	 * @return The tiles logo
	 */
	public Drawable getTilesLogo() {
		return loadBitmap("profile", "tiles_logo");
	}

	/**
	 * Loads a room tile.
	 *
	 * @param room The room
	 * @return The tile
	 */
	public Drawable getRoomTile(Room room) {
		return getRoomTileSized(room, -1, -1);
	}

	/**
	 * Loads a room tile.
	 *
	 * @param room   The room
	 * @param width  Width
	 * @param height Height
	 * @return The tile
	 */
	public Drawable getRoomTileSized(Room room, int width, int height) {
		// Only a positive width and height select sized decoding; otherwise the bitmap is
		// density-scaled.
		Drawable d = (width > 0 && height > 0)
				? loadBitmapSized("room", "tile", room.getName(), width, height)
				: loadBitmapFor("room", "tile", room.getName());
		if (d == null) {
			return null;
		}

		BitmapDrawable bd = (BitmapDrawable)d;
		Bitmap bitmap = bd.getBitmap();
		// displayInfo is dereferenced directly, so setDisplayInfo must have been called before any
		// bitmap is loaded.
		int dpi = displayInfo.density.getDpi();
		ColorFilter filter = createTintFilter();
		return new TintedBitmapDrawable(bitmap, dpi, filter);
	}

	private ColorFilter createTintFilter() {
		final float color = 1.4f;
		final float inc = 0.6f;
		// f = 255 * (1 - 1.4) * 0.6 = -61.2, so each colour channel maps to 1.4c - 61.2: 100
		// becomes 78.8, 200 becomes 218.8, 153 stays fixed, and alpha is unchanged. Results
		// outside 0..255 are clamped.
		final float f = (255 * (1 - color)) * inc;
		final float[] mat = new float[] {
				color, 0, 0, 0, f,
				0, color, 0, 0, f,
				0, 0, color, 0, f,
				0, 0, 0, 1, 0
		};
		return new ColorMatrixColorFilter(mat);
	}

	/**
	 * Loads a page background.
	 *
	 * @param page The page component
	 * @return The background image
	 */
	public Drawable getPageBackground(PageComponent page) {
		return loadBitmapFor("page", "background", page.getName());
	}

	/**
	 * Loads an icon for the provided control.
	 *
	 * @param control The control
	 * @param width   Bitmap width
	 * @param height  Bitmap height
	 * @return An icon
	 */
	public Drawable getControlIcon(ControlConfig control, int width, int height) {
		return loadBitmapSized("control", "icon", control.getId(), width, height);
	}

	private Drawable loadBitmap(String type, String id) {
		return loadBitmapFor(type, id, null);
	}

	private Drawable loadBitmapFor(String type, String id, String name) {
		return loadBitmapSized(type, id, name, 0, 0);
	}

	private Drawable loadBitmapSized(String type, String id, String name, int width, int height) {
		// PNG is tried before JPG for the same id.
		ResourceEntry entry = findResource(type, id + ".png", name);
		if (entry == null) {
			entry = findResource(type, id + ".jpg", name);
			if (entry == null) {
				log.trace("Bitmap not found: ({}, {}, {})", type, id, name);
				return null;
			}
		}

		log.trace("Found bitmap: {} for ({}, {}, {})", entry, type, id, name);
		CacheKey cacheKey = new CacheKey(type, id + "@" + width + "x" + height, name);
		CachedBitmap cached = bitmapCache.get(cacheKey);
		if (cached != null) {
			// The cache key ignores the display, so a different resolved entry means the display
			// configuration changed; the old bitmap is recycled and evicted before the new one is
			// loaded.
			if (cached.source.equals(entry)) {
				log.trace("Returning cached bitmap");
				return cached.drawable;
			} else {
				// Recycle drawable, to leave room for new resource
				log.trace("Cached bitmap is not compatible with current device configuration");
				BitmapDrawable drawable = cached.drawable;
				if (drawable != null) {
					Bitmap bitmap = drawable.getBitmap();
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
				bitmapCache.remove(cacheKey);
			}
		}

		log.trace("Loading bitmap from profile bundle...");
		BitmapDrawable drawable = decodeDrawable(entry, width, height);
		if (drawable == null) {
			return null;
		}

		// The allocation size is only logged; the cache uses its own sizeOf.
		int numBytes = (Build.VERSION.SDK_INT >= 19)
				? drawable.getBitmap().getAllocationByteCount()
				: drawable.getBitmap().getByteCount();
		log.debug("Successfully allocated {}kB for bitmap.", numBytes / 1024L);
		CachedBitmap wrapped = new CachedBitmap(entry, drawable);
		bitmapCache.put(cacheKey, wrapped);
		return drawable;
	}

	private BitmapDrawable decodeDrawable(ResourceEntry entry, int width, int height) {
		// Get dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into outWidth/outHeight without allocating
		// pixels; the second pass uses fresh options built from them.
		options.inJustDecodeBounds = true;
		decodeBitmap(entry, options);

		// Decode bitmap
		options = computeDecodeOptions(entry.getDensity(), options.outWidth, options.outHeight, width, height);
		Bitmap bitmap = decodeBitmap(entry, options);

		// Wrap in drawable
		if (bitmap == null) {
			log.warn("Could not decode {}", entry);
			return null;
		} else {
			BitmapDrawable drawable = new BitmapDrawable(bitmap);
			drawable.setTargetDensity(displayInfo.density.getDpi());
			return drawable;
		}
	}

	/**
	 * Calculates bitmap bitmapOptions for use with BitmapFactory
	 *
	 * @param density      Density of source bitmap
	 * @param bitmapWidth  Width of source bitmap
	 * @param bitmapHeight Height of source bitmap
	 * @param requiredWidth   Required width of scaled bitmap
	 * @param requiredHeight  Required height of scaled bitmap
	 * @return The BitmapFactory.Options object
	 */
	private BitmapFactory.Options computeDecodeOptions(Density density, int bitmapWidth,
	                                                   int bitmapHeight,
	                                                   int requiredWidth, int requiredHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Sized requests use only inSampleSize and skip density scaling; otherwise BitmapFactory
		// scales from the source density to the display density, e.g. an MDPI source on a display
		// of twice that dpi decodes at double size.
		if (requiredWidth != 0 && requiredHeight != 0) {
			computeSampleSize(options, bitmapWidth, bitmapHeight, requiredWidth, requiredHeight);
		} else {
			options.inDensity = density.getDpi();
			options.inTargetDensity = displayInfo.density.getDpi();
			if (options.inDensity != options.inTargetDensity) {
				log.trace("Scaling bitmap from {} to {} DPI...",
						options.inDensity, options.inTargetDensity);
			}
		}
		return options;
	}

	private void computeSampleSize(BitmapFactory.Options options, int bitmapWidth, int bitmapHeight,
	                               int requiredWidth, int requiredHeight) {
		int sampleSize = 1;

		// Scale the required size from mdpi to the display density
		double multiple = (double) displayInfo.density.getDpi() / (double) Density.MDPI.getDpi();
		int reqWidth = (int) (requiredWidth * multiple);
		int reqHeight = (int) (requiredHeight * multiple);

		// A source already within the target keeps sampleSize 1; there is no upscaling here.
		if ((bitmapHeight > reqHeight) || (bitmapWidth > reqWidth)) {
			final int halfHeight = bitmapHeight / 2;
			final int halfWidth = bitmapWidth / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / sampleSize) > reqHeight
					&& (halfWidth / sampleSize) > reqWidth) {
				sampleSize *= 2;
			}
		}

		log.trace("Bitmap dimensions: {}x{}", bitmapWidth, bitmapHeight);
		log.trace("Target dimensions: {}x{}", reqWidth, reqHeight);
		log.debug("Opening bitmap with inSampleSize={}", sampleSize);
		options.inSampleSize = sampleSize;
	}

	private Bitmap decodeBitmap(ResourceEntry entry, BitmapFactory.Options options) {
		InputStream in = null;
		try {
			in = profile.openEntry(entry.getPath());
			return BitmapFactory.decodeStream(in, null, options);
		} catch (FileNotFoundException e) {
			log.warn("Error opening {}", entry, e);
			return null;
		} catch (OutOfMemoryError e) {
			log.error("Out of memory!");
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
					// Never mind
				}
			}
		}
	}

	/**
	 * Returns the first file matching the specified type, name and qualifier (if any).
	 *
	 * @param type      The resource type
	 * @param id        The resource file name
	 * @param qualifier The resource qualifier. May be null.
	 * @return A resource entry, or null
	 */
	private ResourceEntry findResource(String type, String id, String qualifier) {
		ResourceName resourceName = resourceIndex.lookup(type, id, qualifier, displayInfo);
		if (resourceName == null) {
			return null;
		}

		String path = "res/" + resourceName.getFullName() + "/" + id;
		// Resource entry
		return new ResourceEntry(resourceName, path);
	}

	// Connection Javascript

	public String getConnectionCode(String connId) {
		String path = null;

		// Plain code.js wins over code.enc; null is returned when neither exists in the profile.
		ResourceEntry scriptRes = findResource("connection", "code.js", connId);
		if (resourceExists(scriptRes)) {
			path = scriptRes != null ? scriptRes.getPath() : null;
		} else {
			ResourceEntry encryptedRes = findResource("connection", "code.enc", connId);
			if (resourceExists(encryptedRes)) {
				path = encryptedRes != null ? encryptedRes.getPath() : null;
			}
		}

		return path;
	}

	private boolean resourceExists(ResourceEntry res) {
		if (profile == null || res == null) {
			return false;
		}

		InputStream in = null;
		try {
			in = profile.openEntry(res.getPath());
			return true;
		} catch (FileNotFoundException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * The parameter shadows the profile field; counts JavascriptDriver connections whose code
	 * fails verification, including ones with no code at all.
	 */
	public int countMissingCode(Profile profile) {
		int count = 0;
		for (Connection connection : profile.getConnections()) {
			if (connection instanceof JavascriptDriver) {
				if (!verifySignature((JavascriptDriver) connection)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Verifies whether the digital signature for the connection code is OK.
	 * If the code does not exist,
	 * or if either the signature or the code cannot be read,
	 * the output is {@code false}.
	 *
	 * @param connection The connection
	 * @return {@code true} if the code has a valid signature, {@code false} otherwise
	 */
	private boolean verifySignature(JavascriptDriver connection) {
		String connectionId = connection.getId();

		// Either script form counts, but a code.sign entry is also required; any read failure
		// counts as unverified.
		ResourceEntry script = findResource("connection", "code.js", connectionId);
		if (script == null) {
			script = findResource("connection", "code.enc", connectionId);
		}
		ResourceEntry signature = findResource("connection", "code.sign", connectionId);
		if (script == null || signature == null) {
			return false;
		} else {
			try {
				String jsCode = readCode(connectionId);
				// Encrypted code is decrypted before verification, so the signature covers the
				// decrypted text.
				if (JsDecrypter.isEncryptedCode(jsCode)) {
					byte[] rawCode = readCodeBytes(connectionId);
					jsCode = JsDecrypter.decrypt(rawCode);
				}

				byte[] code = jsCode.getBytes();
				byte[] signBytes = FileUtils.readBytes(profile.openEntry(signature.getPath()));

				return JsSignatureVerifier.verifySignature(code, signBytes);
			} catch (IOException e) {
				log.error("Could not verify Javascript code signature", e);
				return false;
			}
		}
	}

	/**
	 * Returns the Javascript source code with the specified resource name.
	 * If the script is encrypted, its raw bytes are returned Base64-encoded.
	 *
	 * @param connectionId The connection id
	 * @return The script text
	 * @throws IOException If anything goes wrong when reading the file
	 */
	public String readCode(String connectionId) throws IOException {
		String path = getConnectionCode(connectionId);
		String raw = com.dalrovia.droidcontrol.util.FileUtils.readText(profile.openEntry(path));
		// Encrypted content is re-read as raw bytes and returned Base64-encoded, so the result is
		// text in both cases.
		if (JsDecrypter.isEncryptedCode(raw)) {
			return readRawCode(connectionId);
		}
		return raw;
	}

	private String readRawCode(String connectionId) throws IOException {
		byte[] raw = readCodeBytes(connectionId);
		return Base64.encodeToString(raw, Base64.DEFAULT);
	}

	/**
	 * Returns the Javascript source code with the specified resource name, as a byte array.
	 *
	 * @param connectionId The connection id
	 * @return The script content
	 * @throws IOException If anything goes wrong when reading the file
	 */
	public byte[] readCodeBytes(String connectionId) throws IOException {
		InputStream in2 = null;
		ByteArrayOutputStream tmp = null;
		try {
			String path = getConnectionCode(connectionId);
			in2 = profile.openEntry(path);
			tmp = new ByteArrayOutputStream();
			StreamUtils.copy(in2, tmp, true, false);
			return tmp.toByteArray();
		} finally {
			if (tmp != null) {
				tmp.close();
			}
		}
	}

	private static final class CacheKey {
		private final String category;
		private final String name;
		private final String variant;
		private transient int cachedHash = 0;

		public CacheKey(String category, String name, String variant) {
			this.category = category;
			this.name = name;
			this.variant = variant;
		}

		@Override public int hashCode() {
			// The hash is computed lazily; a key whose hash works out to 0 recomputes it on each
			// call. category and name must be non-null; variant may be null.
			if (cachedHash == 0) {
				cachedHash = 168317;
				cachedHash += category.hashCode();
				cachedHash *= 9901;
				cachedHash += name.hashCode();
				cachedHash *= 9901;
				cachedHash += variant == null ? 0 : variant.hashCode();
			}
			return cachedHash;
		}

		@Override public boolean equals(Object obj) {
			if (obj instanceof CacheKey) {
				CacheKey other = (CacheKey)obj;
				return category.equals(other.category)
						&& name.equals(other.name)
						&& (variant == null ? other.variant == null : variant.equals(other.variant));
			} else {
				return false;
			}
		}
	}


	private static final class CachedBitmap {

		public final ResourceEntry source;
		public final BitmapDrawable drawable;

		public CachedBitmap(ResourceEntry source, BitmapDrawable drawable) {
			this.source = source;
			this.drawable = drawable;
		}

	}

	private static final class ResourceEntry {
		private final String path;
		private final ResourceName entry;

		ResourceEntry(ResourceName resourceName, String path) {
			this.path = path;
			this.entry = resourceName;
		}

		public String getPath() {
			return path;
		}

		public Density getDensity() {
			// Entries without a density qualifier are treated as MDPI.
			DensityQualifier dens = (DensityQualifier)entry.getQualifier(QualifierType.DISPLAY_DENSITY);
			return dens == null ? Density.MDPI : dens.getValue();
		}

		@Override
		public int hashCode() {
			return entry.hashCode() * 9901 + path.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ResourceEntry) {
				ResourceEntry other = (ResourceEntry)obj;
				// Comparing both the resolved name and the path lets the cache detect when a
				// lookup resolves to a different qualified directory.
				return entry.equals(other.entry)
						&& path.equals(other.path);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return getDensity() + ":" + path;
		}
	}

	private static final class TintedBitmapDrawable extends BitmapDrawable {

		private final ColorFilter filter;
		private boolean pressed = false;

		public TintedBitmapDrawable(Bitmap bitmap, int dpi, ColorFilter filter) {
			super(bitmap);
			setTargetDensity(dpi);
			this.filter = filter;
		}

		/**
		 * Must report stateful, or the framework never calls onStateChange and the tint never
		 * appears.
		 */
		@Override public boolean isStateful() {
			return true;
		}

		@Override protected boolean onStateChange(int[] stateSet) {
			boolean isPressed = hasPressedState(stateSet);
			return applyPressed(isPressed);
		}

		private boolean hasPressedState(int[] stateSet) {
			boolean pressed = false;
			for (int state : stateSet) {
				if (state == android.R.attr.state_pressed) {
					pressed = true;
					break;
				}
			}
			return pressed;
		}

		/**
		 * The filter is applied only while pressed; returning true only on an actual change limits
		 * redraws to real transitions.
		 */
		private boolean applyPressed(boolean isPressed) {
			if (pressed != isPressed) {
				if (isPressed) {
					setColorFilter(filter);
				} else {
					setColorFilter(null);
				}
				pressed = isPressed;
				return true;
			} else {
				return false;
			}
		}

	}

}
