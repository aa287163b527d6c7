/*
 * Makes one named asset fail to open with FileNotFoundException, while every other name goes to
 * the normal shadow. A test opts in with @Config(shadows = ...) and sets missing before the
 * activity reads assets. Both stream opens and file-descriptor opens are covered, so reading a
 * text asset and opening an mp3 descriptor fail the same way.
 */
package zenrero.ferarobo02_trial;

import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** Test shadow: the asset named in {@link #missing} is absent, as on a device whose package lacks it. */
@Implements(AssetManager.class)
public class MissingAssetShadow extends ShadowArscAssetManager14 {

	/**
	 * Null means nothing is missing, since fileName.equals(null) is false. It is static and
	 * shared, so tests reset it after each run.
	 */
	static String missing;

	@Implementation
	protected static long nativeOpenAsset(long ptr, String fileName, int accessMode) throws FileNotFoundException {
		if (fileName.equals(missing)) throw new FileNotFoundException(fileName);
		return ShadowArscAssetManager14.nativeOpenAsset(ptr, fileName, accessMode);
	}

	@Implementation
	protected static ParcelFileDescriptor nativeOpenAssetFd(long ptr, String fileName, long[] outOffsets) throws IOException {
		if (fileName.equals(missing)) throw new FileNotFoundException(fileName);
		return ShadowArscAssetManager14.nativeOpenAssetFd(ptr, fileName, outOffsets);
	}
}
