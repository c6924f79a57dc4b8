/*
 * Holds reflected Type tokens for Gson, so Size, List<Size>, FuncInfo and RecordingInfo keep their
 * full generic type despite erasure during (de)serialization.
 */
package com.zaldedor.pupilmobile;

import com.google.gson.reflect.TypeToken;
import com.zaldedor.sensor.FuncInfo;
import com.zaldedor.sensor.RecordingInfo;
import com.serenegiant.camera.Size;

import java.lang.reflect.Type;
import java.util.List;

public class GsonConst {

	public static final Type TYPE_OF_SIZE = new TypeToken<Size>(){}.getType();
	public static final Type TYPE_OF_SIZE_LIST = new TypeToken<List<Size>>(){}.getType();
	public static final Type TYPE_OF_FUNCINFO = new TypeToken<FuncInfo>(){}.getType();
	public static final Type TYPE_OF_RECORDING_INFO = new TypeToken<RecordingInfo>(){}.getType();

}
