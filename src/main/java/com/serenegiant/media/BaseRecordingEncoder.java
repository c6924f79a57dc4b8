/*
 * Base for recording encoders that passes four nulls to the BaseEncoder constructor and keeps an
 * output file and path in protected fields that subclasses fill and the getters return. isFinished
 * throws here, so a subclass must override it.
 */
package com.serenegiant.media;

import android.annotation.SuppressLint;

/**
 * MediaCodecを使って画面とマイクからのエンコードを行うためのクラスのベースクラス
 */
@SuppressLint("NewApi")
public class BaseRecordingEncoder extends BaseEncoder {
//--------------------------------------------------------------------------------
    protected BaseRecordingEncoder() {
    	super(null, null, null, null);
	}

	protected androidx.documentfile.provider.DocumentFile outputFile;
	protected String outputPath;

    @Override
    public androidx.documentfile.provider.DocumentFile getOutputFile() {
    	return outputFile;
    }

    @Override
    public String getOutputPath() {
    	return outputPath;
    }

    protected boolean isFinished() {
    	throw new AbstractMethodError();
	}
}
