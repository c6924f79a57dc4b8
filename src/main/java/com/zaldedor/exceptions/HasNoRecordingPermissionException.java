package com.zaldedor.exceptions;

/**
 * 録音権限がない場合に送出する例外
 *
 */
public class HasNoRecordingPermissionException extends RecordingException {

}
