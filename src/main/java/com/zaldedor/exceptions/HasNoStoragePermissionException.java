package com.zaldedor.exceptions;

/**
 * ストレージへの書き込み権限がない場合の例外
 *
 */
public class HasNoStoragePermissionException extends HasNoRecordingPermissionException {

}
