/*
 * Turns a throwable into a message string. The listed exception types map to string resources from
 * the common module; other throwables give their own getMessage, which may be null, and a null
 * throwable gives null. The instanceof checks run in a fixed order and the first match wins.
 */
package com.zaldedor.pupilmobile;

import android.content.Context;

import com.zaldedor.exceptions.ExceedMaxFileSizeException;
import com.zaldedor.exceptions.HasNoAudioPermissionException;
import com.zaldedor.exceptions.HasNoFreespaceException;
import com.zaldedor.exceptions.HasNoRecordingPermissionException;
import com.zaldedor.exceptions.HasNoSensorPermissionException;
import com.zaldedor.exceptions.HasNoStoragePermissionException;
import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.exceptions.StorageFullException;
import com.zaldedor.exceptions.UVCInternalSystemException;

public class ErrorConst   {
	/**
	 * The context is used only to read string resources. It is not touched for an unlisted
	 * throwable or for null.
	 */
	public static String getErrorMessage(Context context, Throwable e) {
		final String message;
		// Order matters here: a type that extends another listed type must be tested before that
		// type, or it gets the supertype's message.
		if(e instanceof HasNoStoragePermissionException){
			message = context.getString(com.zaldedor.common.R.string.message_error_start_recording_no_permission_storage);
		}else if(e instanceof HasNoAudioPermissionException){
			message = context.getString(com.zaldedor.common.R.string.message_error_start_recording_no_permission_audio);
		}else if(e instanceof HasNoRecordingPermissionException){
			message = context.getString(com.zaldedor.common.R.string.message_error_start_recording_no_permission);
		}else if(e instanceof HasNoFreespaceException){
			message = context.getString(com.zaldedor.common.R.string.message_error_start_recording_no_free_space);
		}else if(e instanceof ExceedMaxFileSizeException){
			message = context.getString(com.zaldedor.common.R.string.message_error_recording_max_file_size);
		}else if(e instanceof StorageFullException){
			message = context.getString(com.zaldedor.common.R.string.message_error_recording_storage_full);
		}else if(e instanceof RecordingException){
			message = context.getString(com.zaldedor.common.R.string.message_error_start_recording);
		}else if(e instanceof HasNoSensorPermissionException){
			message = context.getString(com.zaldedor.common.R.string.message_error_start_sensor_no_permission);
		}else if(e instanceof UVCInternalSystemException){
			message = context.getString(com.zaldedor.common.R.string.message_error_uvc_internal_system_error);
		}else if(e != null){
			// A throwable that matches none of the listed types passes its own message through
			// unchanged.
			message = e.getMessage();
		}else{
			message = null;
		}
		return message;
	}
}
