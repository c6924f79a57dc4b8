package com.zaldedor.exceptions;

/**
 * 音声入力の許可が無い場合に送出する例外
 *
 */
public class HasNoAudioPermissionException extends HasNoRecordingPermissionException {

}
