package com.serenegiant.media;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.os.Build;

import lib.common.utils.Bootstrap;
import common.core.util.CodecListHelper;
import common.core.util.HexCodec;

/**
 * Helpers for finding encoders and usable color formats through CodecListHelper.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CodecUtils {

    /**
     * color formats that we can use in this class
     */
    public static int[] supportedColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            2141391872
    };

    public static final int getCodecCount() {
    	return CodecListHelper.getCodecCount();
    }

	/** 暗号鍵 */
	public static final byte[] KEY;
	static {
		// Runs before KEY is copied from HexCodec.
		Bootstrap.initialize();
		KEY = HexCodec.KEY;
	}

    /**
     * データを暗号鍵で暗号化/復号化する。
     * @param test 暗号化/復号化するデータへの参照
     * @param max
     * @return
     */
    public static final int transform(final byte[] test, final int max) {
    	final byte[] key = KEY;
    	// The whole key is passed, with its length as the key size.
    	return HexCodec.transform(test, max, key, key.length);
    }

    /**
     * @param info
     * @param mimeType
     * @return
     */
    public static MediaCodecInfo.CodecCapabilities getCapabilities(
    	final MediaCodecInfo info, final String mimeType) {

    	return CodecListHelper.getCapabilitiesForType(info, mimeType);
    }

    public static final MediaCodecInfo getCodecInfo(final int index) {
    	return CodecListHelper.getCodecInfoAt(index);
    }

    /**
     * 指定したMIME TypeをサポートしているMediaCodecInfoを取得する
     * @param type MediaFormat#MIMETYPE_VIDEO_AVC MediaFormat.MIMETYPE_VIDEO_AVC etc.
     * @return
     */
    public static final MediaCodecInfo findCodec(final String type) {
    	// First encoder whose types match, ignoring case; decoders are skipped; null if none.
    	final int codecCount = getCodecCount();
    	for (int i = 0; i < codecCount; i++) {
    		final MediaCodecInfo codec = getCodecInfo(i);
    		if (codec.isEncoder()) {
	    		final String[] types = codec.getSupportedTypes();
	    		for (int j = 0 ; j < types.length; j++) {
	    			if (types[j].equalsIgnoreCase(type)) {
	    				return codec;
	    			}
	    		}
    		}
    	}
    	return null;
    }

	/***
	 * select first codec that match a specific MIME type
	 * @param mimeType
	 * @return
	 */
	@Deprecated
	public static MediaCodecInfo findEncoder(final String mimeType) {
		// Delegates, so the result also needs a usable color format.
		return findEncoderWithColor(mimeType);
	}

	/**
	 * Returns true if this is a color format that this test code understands (i.e. we know how
	 * to read and generate frames in this format).
	 */
	public static final boolean isSupportedColorFormat(final int colorFormat) {
    	// A null array is treated as empty, so nothing matches.
    	final int N = supportedColorFormats != null
    		? supportedColorFormats.length : 0;
		for (int i = 0; i < N; i++) {
			if (supportedColorFormats[i] == colorFormat) {
				return true;
			}
		}
		return false;
	}

	/**
	 * select color format available on specific codec and we can use.
	 * @return 0 if no colorFormat is matched
	 */
	public static final int selectColorFormat(final MediaCodecInfo codecInfo, final String mimeType) {
		// Zero means no match; the first format in the codec's own list that is also supported
		// wins, so codec order decides.
		int result = 0;
		final MediaCodecInfo.CodecCapabilities caps = getCapabilities(codecInfo, mimeType);
		for (final int colorFormat : caps.colorFormats) {
			if (isSupportedColorFormat(colorFormat)) {
				result = colorFormat;
				break;
			}
		}
		return result;
	}

	/**
	 * select first encoder that match a specific MIME type and color format
	 * @param mimeType
	 * @return
	 */
	public static MediaCodecInfo findEncoderWithColor(final String mimeType) {

		// get the list of available codecs
        final int numCodecs = getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = getCodecInfo(i);

            if (!codecInfo.isEncoder()) {	// skipp decoder
                continue;
            }
            // select first codec that match a specific MIME type and color format
            final String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    final int format = selectColorFormat(codecInfo, mimeType);
                    // A codec with the right MIME type but no usable color format is skipped.
                    if (format > 0) {
                        return codecInfo;
                    }
                }
            }
        }
		return null;
	}
}
