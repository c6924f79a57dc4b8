/*
 * Stand-in for the maker's codec list helper (common.core.util.CodecListHelper): the codecs of
 * MediaCodecList and their capabilities.
 */
package common.core.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public final class CodecListHelper {
	private CodecListHelper() {
	}

	public static int getCodecCount() {
		return MediaCodecList.getCodecCount();
	}

	public static MediaCodecInfo getCodecInfoAt(final int index) {
		return MediaCodecList.getCodecInfoAt(index);
	}

	public static MediaCodecInfo.CodecCapabilities getCapabilitiesForType(final MediaCodecInfo info, final String mimeType) {
		return info.getCapabilitiesForType(mimeType);
	}
}
