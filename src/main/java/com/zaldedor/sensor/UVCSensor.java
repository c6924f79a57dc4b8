/*
 * Wraps one USB video-class camera as a sensor. openDevice finds the USB device through the helper
 * held in cameraRef, openCamera and openPipeline build a UVCPipelineEx and set its size, frame
 * rate and saved controls, and initDevice starts it. Frames flow from that pipeline into
 * ptsPipeline and on to distributePipeline, which feeds the preview renderer, the frame-split
 * saver, the raw publisher or recordDistributor. recordDistributor carries H.264 data, either the
 * camera's own stream or the output of the transcode encoder, to the pipelined recorder and the
 * transcode publisher. Control values, size and extended frame rate live in SharedPreferences and
 * are announced to the controller as JSON notify messages.
 */
package com.zaldedor.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Surface;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.zaldedor.common.R;
import com.zaldedor.exceptions.ExceedMaxFileSizeException;
import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.exceptions.StorageFullException;
import com.zaldedor.exceptions.UVCInternalSystemException;
import com.zaldedor.publishing.IFramePublisher;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.GsonConst;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.settings.DeviceSettingBoolean;
import com.zaldedor.settings.DeviceSettingInt;
import com.zaldedor.settings.DeviceSettingIntSelector;
import com.zaldedor.settings.DeviceSettingResolution;
import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.camera.Size;
import com.serenegiant.camera.ICameraControl;
import com.serenegiant.glutils.a_2;
import com.serenegiant.glutils.l;
import com.serenegiant.media.Encoder;
import com.serenegiant.media.VideoConfig;
import com.serenegiant.media.VideoMuxer;
import com.serenegiant.media.BaseEncoder;
import com.serenegiant.media.h0;
import com.serenegiant.media.EncoderListener;
import com.serenegiant.media.PipelinedVideoEncoder;
import com.serenegiant.media.VideoEncoder;
import com.serenegiant.media.FileRecorder;
import com.serenegiant.media.MediaSaver;
import com.serenegiant.usb.c_2;
import com.serenegiant.usb.uvc.DistributePipeline;
import com.serenegiant.usb.uvc.FrameSplitSavePipeline;
import com.serenegiant.usb.uvc.IPipeline;
import com.serenegiant.usb.uvc.PreviewPipeline;
import com.serenegiant.usb.uvc.PtsCalcPipeline;
import com.serenegiant.usb.uvc.UVCPipeline;
import com.serenegiant.usb.uvc.UVCPipelineEx;
import com.serenegiant.usb.uvc.H264PipelineEncoder;
import com.serenegiant.usb.uvc.IUVCCamera;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ICameraControl by forwarding the camera control getters, setters and resets to
 * mControl, and layers the sensor lifecycle (init, recording, publishing, calibration, release) on
 * top of the inherited base class, whose lock guards the camera control.
 */
public final class UVCSensor extends AbstractSensor implements ICameraControl, IUVCSensor {
	private static final String TAG = UVCSensor.class.getSimpleName();

	/**
	 * Handed to the UVCPipelineEx constructor in openPipeline as the set of preview modes the
	 * camera pipeline is built with.
	 */
	private static final com.serenegiant.usb.uvc.PreviewMode[] PREVIEW_FORMATS = {
		com.serenegiant.usb.uvc.PreviewMode.PREVIEW_H264_MEDIACODEC,
		com.serenegiant.usb.uvc.PreviewMode.PREVIEW_MJPEG_GPU,
		com.serenegiant.usb.uvc.PreviewMode.PREVIEW_YUYV_GPU_RGBA,
	};
	/**
	 * UVCカメラのコールバックインターフェース
	 */
	public interface UVCCallback extends ISensorCallback {
	}

	/**
	 * Empty adapter: callers can extend the simple sensor callback and still pass the result
	 * wherever a UVCCallback is required.
	 */
	public static class SimpleUVCCallback extends ISensorCallback.SimpleSensorCallback implements UVCCallback {
	}

	/** カメラデバイスをオープンするためのUSBモニターの参照 */
	private final WeakReference<c_2> cameraRef;
	/** プレビュー映像Surfaceを保持するためのRendererインスタンスの参照 */
	private l renderer = null;
	/** プレビュー用のUvcPipeline */
	private PreviewPipeline previewPipeline;
	/** フレーム情報のptsを計算するPipeline */
	private final PtsCalcPipeline ptsPipeline;
	/** PtsCalcPipelineに繋がるPipeline, プレビュー/録画/配信用Pipelineの親Pipelineとなる */
	private final DistributePipeline distributePipeline;
	/** エンコード済み映像を配信/録画へ分配するPipeline */
	private final DistributePipeline recordDistributor;
	/** オープン中のカメラ */
	private c_2.i cameraInfo;
	/** 配信用のH.264トランスコードエンコーダー */
	private H264PipelineEncoder videoEncoder;
	/** トランスコードエンコーダーの入力Surface */
	private Surface encoderSurface;
	/** 分割保存用Pipeline */
	private IPipeline recordingPipeline;
	/** トランスコード録画用のレコーダー */
	private com.serenegiant.media.RecordingEncoder2 recordingSession;
	/** 録画用映像エンコーダー */
	private volatile VideoEncoder mediaEncoder;
	/** 録画用Surface */
	private Surface recordingSurface;
	/**
	 * The opened camera pipeline. It is null until openCamera succeeds, and it is cleared again by
	 * releaseDevice and by the failure paths in startPreviewRenderer, openCamera and initDevice.
	 * checkCameraReady requires it together with cameraInfo.
	 */
	private UVCPipelineEx mControl;

	/**
	 * Listener for the recorder's video encoder. Only onError acts: it reports a
	 * RecordingException and tears recording down through finishRecordingDevice.
	 */
	private final EncoderListener videoListener;

	/**
	 * Posted by frameCallback whenever a recording or transcode encoder exists. It tells the
	 * recording encoder a frame is coming and wakes the transcode encoder. While recording uses a
	 * PipelinedVideoEncoder and the session has not started yet, it also keeps asking the
	 * transcode encoder for codec config.
	 */
	private final Runnable frameAvailableRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (mediaEncoder != null) {
					mediaEncoder.frameAvailableSoon();
				}
				if (videoEncoder != null) {
					videoEncoder.wakeEncoder();
				}
				if (mediaEncoder instanceof PipelinedVideoEncoder) {
					if ((videoEncoder != null) && (recordingSession != null) && !recordingSession.isStarted()) {
						videoEncoder.requestCodecConfig();
					}
				}
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	};
	/** 保存済みのコントロール設定を再通知するRunnable */
	private final Runnable applyControlsRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				final SharedPreferences prefs = getPreferences();
				startSensorSafely();
				try {
					updateCameraParams();
					// A missing saved mask reads as 0 here, which suppresses every announcement.
					// applyControls instead defaults to -1, which keeps all camera bits.
					final long supportedCtrl = getSupportedCtrl() & prefs.getLong(KEY_SUPPORTED_CTRL, 0);
					final long supportedProc = getSupportedProc() & prefs.getLong(KEY_SUPPORTED_PROC, 0);
					if (supportedCtrl != 0) {
						for (final int flag : UVCConst.ctControlCodes) {
							// A code passes only when the supported mask holds all of its bits
							// inside 0x3ffffff and none of its bits outside that mask. The
							// processing-unit loop below makes the same test with 0x7fffffff.
							if ((flag & supportedCtrl) == (0x3ffffff & flag)) {
								try {
									// Only code 2 can be announced read-only, and only when
									// supportsFrameRateControl is true. Every other code is
									// announced writable.
									setOption(flag, (flag == 2) && supportsFrameRateControl());
								} catch (final Exception e) {
									Log.w(TAG, e);
								}
							}
						}
					}
					if (supportedProc != 0) {
						for (final int flag : UVCConst.puControlCodes) {
							if ((flag & supportedProc) == (0x7fffffff & flag)) {
								try {
									setOption(flag, false);
								} catch (final Exception e) {
									Log.w(TAG, e);
								}
							}
						}
					}
				} finally {
					stopRecordingSafely();
				}
			} catch (final Exception e) {
				// Any failure, including getPreferences or startSensorSafely throwing, is reported
				// with control id 0 and code -9999 instead of reaching the task runner.
				reportError(0, -9999, e);
			}
		}
	};

	/**
	 * Returns the bandwidth fraction that setVideoSize receives. Preferences store it as an
	 * integer percentage, so a default of 0.75 is stored as (int)(0.75 * 100) = 75 and read back
	 * as 75 / 100f = 0.75. A missing key falls back to the camera type's default.
	 */
	private float getBandwidthFactor(SharedPreferences prefs) {
		if (prefs == null) {
			prefs = getPreferences();
		}
		final CameraSettings defSetting = getDefaultCameraSettings();
		// While default settings are in force on a device where hasFlagQuirk is true, the type
		// default overwrites any stored percentage before it is read.
		if (defaultSettings && hasFlagQuirk()) {
			prefs.edit().putInt(KEY_BANDWIDTH_FACTOR, (int)(defSetting.bandwidthFactor * 100)).apply();
		}
		return prefs.getInt(KEY_BANDWIDTH_FACTOR, (int)(defSetting.bandwidthFactor * 100)) / 100f;
	}

	/**
	 * Adjusts camera-terminal values in applyControls. This applies only while defaultSettings is
	 * true and the camera type is one of the four eye types. Flag bits are tested in order: 0x2
	 * forces 1, otherwise 0x4 forces 0, otherwise 0x8 uses minExposure if that default is
	 * non-negative. Any other case returns the value unchanged.
	 */
	private int resolveControlValue(long flag, int value) {
		if (defaultSettings) {
			final CameraSettings defSetting = getDefaultCameraSettings();
			switch (getCameraType()) {
			case CAM1_EYE0:
			case CAM1_EYE1:
			case CAM2_EYE0:
			case CAM2_EYE1:
				if ((flag & 2L) == 2L) {
					value = 1;	// true
				} else if ((flag & 4L) == 4L) {
					value = 0;	// false
				} else if ((flag & 8L) == 8L) {
					if (defSetting.minExposure >= 0) {
						value = defSetting.minExposure;
					}
				}
				break;
			default:
				break;
			}
		}
		return value;
	}

	/**
	 * Counterpart for processing-unit values, with the same defaultSettings and eye-type guard.
	 * Each test keeps the flag bits outside its mask and needs an exact match with the constant,
	 * so the sign-extended high bits of the int code take part. The first test that matches and
	 * has a non-negative default returns that default; a negative default falls through to the
	 * next test.
	 */
	private int resolveControlDefault(long flag, int value) {
		if (defaultSettings) {
			final CameraSettings defSetting = getDefaultCameraSettings();
			switch (getCameraType()) {
			case CAM1_EYE0:
			case CAM1_EYE1:
			case CAM2_EYE0:
			case CAM2_EYE1:
				if ((flag & ~0x7ffffff7L) == -2147483640L) {
					if (defSetting.exposureOffset >= 0) {
						return defSetting.exposureOffset;
					}
				}
				if ((flag & ~0x7fffffdfL) == -2147483616L) {
					if (defSetting.maxExposure >= 0) {
						return defSetting.maxExposure;
					}
				}
				if ((flag & ~0x7ffffeffL) == -2147483392L) {
					if (defSetting.pupilLevel >= 0) {
						return defSetting.pupilLevel;
					}
				}
				break;
			default:
				break;
			}
		}
		return value;
	}

	/**
	 * 対応するカメラコントロールのフラグを取得
	 */
	private long getSupportedControls(final UVCPipelineEx control) {
		// Returns 0 when there is no control. With hasFlagQuirk the bits in 0x3001800 are cleared,
		// so those controls are neither applied nor announced; checkSupportFlag clears the same
		// bits.
		final long supports = control != null ? control.getControlSupports() : 0;
		return hasFlagQuirk() ? supports & ~0x3001800L : supports;
	}

	/**
	 * 対応するプロセッシングユニットのフラグを取得
	 */
	private long getSupportedProcs(final UVCPipelineEx control) {
		// Returns the camera's processing-unit mask with no bits removed, or 0 when there is no
		// control.
		final long proc = control != null ? control.getProcSupports() : 0;
		hasFlagQuirk();
		return proc;
	}

	/**
	 * Called when setPreviewSize fails. It removes the stored size, bandwidth, resolution and
	 * extended frame rate and resets frameRateIndex. If a camera is open, it then stores the size
	 * the camera actually reports, so the next setPreviewSize starts from that. apply sits in
	 * finally, so the removals are written in every case.
	 */
	private void clearCameraPrefs(final SharedPreferences prefs) {
		frameRateIndex = -1;
		final SharedPreferences.Editor editor = prefs.edit();
		try {
			editor.remove(KEY_SETTINGS_RESOLUTION)
				.remove(KEY_BANDWIDTH_FACTOR)
				.remove(KEY_UVC_RESOLUTION)
				.remove(KEY_UVC_EXTRA_FRAME_RATE);
			if (mControl != null) {
				try {
					final Size current = getCurrentVideoSize();
					editor.putString(KEY_SETTINGS_RESOLUTION, new Gson().toJson(current));
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		} finally {
			editor.apply();
		}
	}

	/** 拡張フレームレートのインデックス(負ならカメラのフレームレートを使う) */
	private int frameRateIndex = -1;
	/**
	 * Called from the constructor when supportsFrameRateControl is true. For every camera-terminal
	 * and processing-unit code it removes the saved value, whose key is the base plus the code in
	 * eight hex digits, so code 0x20 uses "app_key_uvc_setting-00000020". It writes back the
	 * FuncInfo default saved for that code when that JSON parses. Then it forgets the supported
	 * masks, size, bandwidth and frame-rate keys.
	 */
	private void clearUvcSettings() {
		final Gson gson = new Gson();
		final SharedPreferences prefs;
		final SharedPreferences.Editor editor;
		try {
			prefs = getPreferences();		// if in action mode, IllegalStateException will be thrown
			editor = prefs.edit();
			try {
				for (final int key : UVCConst.ctControlCodes) {
					final String KEY_SETTING
						= String.format(Locale.US, "%s-%08x", KEY_SETTING_BASE, key);
					editor.remove(KEY_SETTING);
					try {
						// Malformed FuncInfo JSON is only logged at verbose level, which leaves
						// the per-control key removed.
						final FuncInfo info = (FuncInfo)gson.fromJson(prefs.getString(KEY_CTRL_FUNCINFO + key, ""), GsonConst.TYPE_OF_FUNCINFO);
						if (info != null) {
							editor.putInt(KEY_SETTING, info.def);
						}
					} catch (final JsonSyntaxException e) {
						Log.v(TAG, "clearUVCSettings", e);
					}
				}
				for (final int key : UVCConst.puControlCodes) {
					final String KEY_SETTING
						= String.format(Locale.US, "%s-%08x", KEY_SETTING_BASE, key);
					editor.remove(KEY_SETTING);
					try {
						final FuncInfo info = (FuncInfo)gson.fromJson(prefs.getString(KEY_PROC_FUNCINFO + key, ""), GsonConst.TYPE_OF_FUNCINFO);
						if (info != null) {
							editor.putInt(KEY_SETTING, info.def);
						}
					} catch (final JsonSyntaxException e) {
						Log.v(TAG, "clearUVCSettings", e);
					}
				}
				editor.remove(KEY_SUPPORTED_CTRL)
					.remove(KEY_SUPPORTED_PROC)
					.remove(KEY_SETTINGS_RESOLUTION)
					.remove(KEY_BANDWIDTH_FACTOR)
					.remove(KEY_UVC_RESOLUTION)
					.remove(KEY_UVC_EXTRA_FRAME_RATE);
			} finally {
				editor.apply();
			}
		} catch (final IllegalStateException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * The helper is held weakly, so getCameraCallback can return null later; openDevice,
	 * findUsbDevice and pause all check for that. The pts and distribution pipelines are built and
	 * started here, before any camera exists, and ptsPipeline starts disabled. openPipeline later
	 * attaches the camera to it.
	 */
	UVCSensor(final Context context, final c_2 callback, final DeviceInfo deviceInfo) {
		super(context, deviceInfo);
		cameraRef = new WeakReference<c_2>(callback);
		final UsbDevice usbDevice = findUsbDevice(getPriority());
		final boolean permit = callback.b(usbDevice);
		// Stores 2 when the helper grants the device found for this priority, otherwise 0; pause
		// repeats this same check.
		setValueAndCheck(permit ? 2 : 0, -3);
		videoListener = new EncoderListener() {
			@Override
			public void onPrepared(final Encoder encoder) {
			}
			@Override
			public void onStarted(final Encoder encoder, final Surface surface, final int format, final boolean needs_audio_track) {
			}
			@Override
			public void onError(final Exception e) {
				reportError(0, -2000, new RecordingException(e));
				finishRecordingDevice();
			}
			@Override
			public void onStopped(final Encoder encoder) {
			}
		};
		ptsPipeline = new PtsCalcPipeline();
		ptsPipeline.setEnable(false);
		distributePipeline = new DistributePipeline(2, 1, 1024);
		ptsPipeline.setPipeline(distributePipeline);
		distributePipeline.start();
		// recordDistributor is not attached to distributePipeline here. startCalibrationDevice
		// attaches it directly for H.264 cameras; otherwise startVideoEncoder makes it the
		// transcode encoder's output.
		recordDistributor = new DistributePipeline(2, 1, 1024);
		recordDistributor.start();
		// Saved per-control values are reset to their stored defaults each time a sensor is
		// constructed with this capability.
		if (supportsFrameRateControl()) {
			clearUvcSettings();
		}
	}

	/**
	 * Always refuses control -16711676. It reports an UnsupportedOperationException carrying the
	 * request and returns false, so dispatchControl treats the request as unhandled.
	 */
	private boolean rejectControl(final JSONObject json) {
		reportError(-16711676, -1010, new UnsupportedOperationException(json.toString()));
		return false;
	}

	@Override
	public void startPublishing() {
		super.startPublishing();
		// Resolution and frame-rate controls are re-announced after publishing starts, so their
		// read-only flag reflects the new state.
		notifyControlsChanged();
	}

	public CameraSettings getDefaultCameraSettings() {
		return CameraSettings.getSettings(getCameraType());
	}

	public CameraType getCameraType() {
		return ((DeviceInfoUVC)getDeviceInfo()).getCameraType();
	}

	/**
	 * Lenient variant of getCurrentVideoSize: it skips the readiness check and returns null
	 * instead of throwing when no control exists, so callers must test for null.
	 */
	public Size findCurrentVideoSize() {
		synchronized (lock) {
			return mControl != null ? mControl.getCurrentVideoSize() : null;
		}
	}

	/**
	 * Returns the camera's JSON list of formats, sizes and frame rates, which findFormatJson
	 * parses. It throws IllegalStateException when the camera is not ready.
	 */
	public String getSupportedSizeString() {
		synchronized (lock) {
			checkCameraReady();
			return mControl != null ? mControl.getSupportedSizeString() : null;
		}
	}

	/**
	 * Library failures are rethrown as IllegalStateException carrying only the message, not the
	 * cause.
	 */
	public List<Size> getSupportedSizeList() {
		synchronized (lock) {
			checkCameraReady();
			try {
				return mControl != null ? mControl.getSupportedSizeList() : null;
			} catch (final Exception e) {
				throw new IllegalStateException(e.getMessage());
			}
		}
	}

	/**
	 * Rate used for preview capping and the recorder surface, derived from the current size via
	 * calcTargetFps.
	 */
	protected int getTargetFps() {
		return calcTargetFps(findCurrentVideoSize());
	}

	/**
	 * Called from release. It tears down preview first, then stops ptsPipeline, and clears
	 * cameraInfo so that checkCameraReady fails from then on. mControl is left for releaseDevice.
	 */
	protected void stopControl() {
		releasePreview();
		ptsPipeline.stop();
		final c_2.i info = cameraInfo;
		if (info != null) {
			info.a();
			cameraInfo = null;
		}
	}

	/**
	 * Returns false when the setting is absent or reading it throws, including a
	 * ClassCastException if a setting of another type is stored under this key.
	 */
	protected boolean isH264Transcode() {
		boolean result = false;
		try {
			final DeviceSettingBoolean setting
				= (DeviceSettingBoolean)getDeviceSetting(KEY_H264_TRANSCODE_ENABLE);
			if (setting != null) {
				result = setting.getValue();
			}
		} catch (final Exception e) {
			// ignore
		}
		return result;
	}

	/**
	 * True when transcoding is enabled or the camera already delivers H.264; startRecordingDevice
	 * uses it to choose between the recorder session and frame-split saving.
	 */
	protected boolean isTranscodeNeeded() {
		return isTranscodeRequired(findCurrentVideoSize());
	}

	/**
	 * openDevice returns early when this is true, so a connected camera is never opened twice.
	 */
	public boolean isControlConnected() {
		synchronized (lock) {
			return !isReleased() && (mControl != null) && mControl.isConnected();
		}
	}

	/**
	 * Returns the device info's isCtrlSupported. It gates the bit clearing in getSupportedControls
	 * and checkSupportFlag, and the overwriting of saved bandwidth and size while default settings
	 * apply.
	 */
	public boolean hasFlagQuirk() {
		return ((DeviceInfoUVC)getDeviceInfo()).isCtrlSupported();
	}

	/**
	 * Returns the device info's isProcSupported. It gates the settings reset in the constructor
	 * and makes control code 2 read-only when announced.
	 */
	public boolean supportsFrameRateControl() {
		return ((DeviceInfoUVC)getDeviceInfo()).isProcSupported();
	}

	/**
	 * Reports not ready while any pipeline is still attached to recordDistributor. An exception
	 * from getCounts is ignored and counts as ready.
	 */
	@Override
	protected boolean isDeviceReady() {
		boolean result = true;
		try {
			if (recordDistributor.getCounts() != 0) {
				result = false;
			}
		} catch (final Exception e) {
			// ignore
		}
		return result;
	}

	/**
	 * Strict variant: throws IllegalStateException both when the camera is not ready and when the
	 * pipeline reports no size. The lock is already released when the second exception is thrown.
	 */
	public Size getCurrentVideoSize() {
		Size result;
		synchronized (lock) {
			checkCameraReady();
			result = (mControl != null) ? mControl.getCurrentVideoSize() : null;
		}
		if (result == null) {
			throw new IllegalStateException("camera was not ready");
		}
		return result;
	}

	/**
	 * Takes the last exception stored by the frame-split saver and by the transcode session. Only
	 * RecordingExceptions are reported; any other kind is cleared by resetLastException and not
	 * reported.
	 */
	@Override
	protected void pollDevice() {
		try {
			if (recordingPipeline instanceof ISaver) {
				final Exception e = ((ISaver)recordingPipeline).resetLastException();
				if (e instanceof RecordingException) {
					reportError(0, -2000, e);
				}
			}
			if (recordingSession instanceof ISaver) {
				final Exception e = ((ISaver)recordingSession).resetLastException();
				if (e instanceof RecordingException) {
					reportError(0, -2000, e);
				}
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * カメラのUVCコントロールから現在値の再取得
	 */
	public void updateCameraParams() {
		// Refreshes the pipeline's cached control values; applyControlsRunnable calls this before
		// re-announcing controls.
		synchronized (lock) {
			checkCameraReady();
			if (mControl != null) {
				mControl.updateCameraParams();
				mControl.getDescriptor();
			}
		}
	}

	/**
	 * H264トランスコード時のBPP(bit-per-pixel)を計算
	 */
	protected float calcBitsPerPixel(final Size current) {
		// The rate comes from calcTargetFps, so an extended rate index or the transcode target FPS
		// changes the bits per pixel too.
		final int fps = calcTargetFps(current);
		// bpp starts from the library default. It is replaced by the stored percentage only while
		// transcoding is enabled, and becomes 0.15 when that setting is missing.
		float bpp = VideoConfig.n.e();
		float result = 0.15f;

		try {
			final DeviceSettingBoolean transcodeSetting
				= (DeviceSettingBoolean)getDeviceSetting(KEY_H264_TRANSCODE_ENABLE);
			if ((transcodeSetting != null) && transcodeSetting.getValue()) {
				final DeviceSettingInt bppSetting
					= (DeviceSettingInt)getDeviceSetting(KEY_H264_TRANSCODE_TARGET_BPP);
				bpp = bppSetting != null ? bppSetting.getValue() / 100f : 0.15f;
			}
			final int width, height;
			if (current != null) {
				width = current.width;
				height = current.height;
			} else {
				final CameraSettings defSetting = getDefaultCameraSettings();
				width = defSetting.width;
				height = defSetting.height;
			}
			// The VideoConfig.n.getBitrate result is divided by fps × width × height. For example, 1280×720
			// at 30 fps divides by 27,648,000. If any step throws, 0.15 is kept. The stored bpp
			// setting is a percent, so 15 becomes 0.15.
			result = (float)VideoConfig.n.getBitrate(width, height, fps, bpp) / (fps * width * height);
		} catch (final Exception e) {
			// ignore
		}
		// The result is clamped to [0.01, AppConst.videoRatio], the same range setTranscodeBpp
		// accepts and notifyTranscodeBpp announces. If the computation threw, the initial 0.15
		// goes through the same clamp.
		result = result < 0.01f ? 0.01f : (result > AppConst.videoRatio ? AppConst.videoRatio : result);
		return result;
	}

	/**
	 * Builds the MediaSaver that startEncoder keeps as recordingSession, with the sync offset and
	 * drift applied, and assigns mediaEncoder. With calibration enabled, a PipelinedVideoEncoder
	 * takes encoded data from recordDistributor. Otherwise an h0 encoder is used, and
	 * recorderCallback.onPrepared gives it a renderer surface.
	 */
	@SneakyThrows
	protected BaseEncoder createEncoder(final RecordingInfo info, final Size current, final int fps) {
		final String defDeviceName = String.format(Locale.US, "uvc_%08x", getPriority());
		getPreferences().getString(KEY_DEVICE_NAME, defDeviceName);
		final VideoConfig config = new VideoConfig();
		config.a(fps);
		final MediaSaver saver;
		try {
			saver = new MediaSaver(requireContext(),
				recorderCallback, config,
				new VideoMuxer.VideoMuxerFactory(),
				info, null, 52428800L, fps);
		} catch (final IOException e) {
			throw new RecordingException(e);
		}
		saver.setPtsOffset(syncOffset, syncDrift);
		if (isCalibrationEnabled()) {
			// When the transcode encoder exists, the fixed frame type 20 replaces the camera's own
			// type, because recordDistributor then carries the encoder's output rather than camera
			// frames.
			final int frameType = videoEncoder != null ? 20 : current.frameType;
			mediaEncoder = new PipelinedVideoEncoder(saver, videoListener, frameType);
			mediaEncoder.setVideoSize(current.width, current.height);
			// Attached here and detached again only in stopEncoders.
			recordDistributor.addPipeline(((PipelinedVideoEncoder)mediaEncoder).getPipeline());
		} else {
			// The h0 encoder is configured with the target rate and the keyframe interval from
			// computeFrameInterval; at 30 fps that is ceil(300 / 30) = 10.
			mediaEncoder = new h0(saver, videoListener);
			mediaEncoder.setVideoSize(current.width, current.height);
			((h0)mediaEncoder).setVideoConfig(-1, fps, computeFrameInterval(fps));
		}
		return saver;
	}

	/**
	 * キーフレーム間隔を計算(1〜30)
	 */
	private static int computeFrameInterval(final int targetFps) {
		// Worked values: 30 fps gives 10, 60 gives 5, 7 gives ceil(42.86) = 43, which the clamp
		// lowers to 30, and any rate below 2 gives 1.
		int result;
		try {
			result = targetFps >= 2 ? (int)Math.ceil(300.0f / targetFps) : 1;
		} catch (final Exception e) {
			result = 10;
		}
		result = (result < 1) ? 1 : (result > 30 ? 30 : result);
		return result;
	}

	/**
	 * Scans the formats array for the entry whose frame_type matches the current size. The
	 * candidate is reset to null after each miss, so a scan that finds nothing leaves null and
	 * raises IllegalArgumentException.
	 */
	private JSONObject findFormatJson(final Size current) throws JSONException {
		final String range = getSupportedSizeString();
		final JSONObject json = new JSONObject(range);
		final JSONArray formats = json.getJSONArray("formats");
		final int N = formats.length();
		JSONObject format = null;
		for (int i = 0; i < N; i++) {
			format = formats.getJSONObject(i);
			if (current.frameType == format.getInt("frame_type")) break;
			format = null;
		}
		if (format == null) {
			throw new IllegalArgumentException("unknown format index");
		}
		return format;
	}

	/**
	 * While isReady or isSupported is true, resolution and frame rate are announced read-only and
	 * dispatchControl refuses changes to them.
	 */
	private boolean isControlReadOnly() {
		return isReady() || isSupported();
	}

	/**
	 * Sends the resolution notification and then the frame-rate notification for the current
	 * format. It does nothing unless a control exists, the sensor is connected and the controller
	 * is ready, and any failure is only logged, so the lifecycle overrides can call it at any
	 * time.
	 */
	private void notifyControlsChanged() {
		if ((mControl != null) && isConnected()
			&& isControllerReady()) {
			try {
				final Size current = getCurrentVideoSize();
				final JSONObject format = findFormatJson(current);
				notifyResolutionControl(current, format);
				notifyFrameRateControl(current, format);
			} catch (final Exception e) {
				Log.w(TAG, "notifyCamCtrl", e);
			}
		}
	}

	/**
	 * frameRate holds one rate list per size, indexed by current.index. Camera rates get the
	 * values 0..N-1. Extended steps from UVCConst.exposureSteps get -(i + 1) and are appended from
	 * the last step to the first.
	 */
	private void notifyFrameRateControl(final Size current, final JSONObject format)
		throws JSONException {

		final JSONArray array_of_array_frame_rates = format.getJSONArray("frameRate");
		final JSONArray frame_rates = array_of_array_frame_rates.getJSONArray(current.index);
		final int N = frame_rates.length();
		String frameRateStr;
		JSONObject json;
		Float value;

		// ユーザー設定できるフレームレートリストを作成する
		final SparseBooleanArray available_fps = new SparseBooleanArray();
		final JSONArray map = new JSONArray();
		for (int i = 0; i < N; i++) {
			frameRateStr = frame_rates.getString(i);
			json = new JSONObject();
			json.put("value", i);
			json.put("caption", String.format(Locale.US, "%s Hz", frameRateStr));
			map.put(json);
			try {
				// A rate string that does not parse still appears in the map but is not recorded
				// as available, so it suppresses no extended step.
				available_fps.put(Math.round(Float.parseFloat(frameRateStr)), true);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
		// formatにない拡張フレームレートを負のインデックスで逆順に追加する
		for (int i = UVCConst.exposureSteps.length - 1; i >= 0; i--) {
			value = UVCConst.exposureSteps[i];
			// Example: with camera rates 30 and 60, a step of 30.0 is skipped. A step of 0.5 is
			// always listed, because the duplicate check applies only to steps of at least 1.
			if ((value >= 1f) && (available_fps.get(Math.round(value)))) {
				continue;	// 既に整数値を追加済みの時は追加しない
			}
			json = new JSONObject();
			json.put("value", -(i + 1));
			json.put("caption", String.format(Locale.US, "%3.1f Hz", value));
			map.put(json);
		}
		json = new JSONObject();
		// An active extended index k is shown as -(k + 1), so 2 becomes -3, which
		// setFrameRateControl maps back to 2. Otherwise the camera's frameIntervalIndex is shown.
		json.put("value",
			frameRateIndex >= 0 ? -(frameRateIndex + 1)
				: current.frameIntervalIndex);
		DataType.INT_MAP.addToJson(json);
		json.put("caption", requireContext().getString(R.string.CAM_FUNC_FRAME_RATE));
		json.put("def", 0);
		json.put("readonly", isControlReadOnly());
		json.put("map", map);
		final JSONObject message = newMessage(SubjectType.NOTIFY_UPDATE);
		// If adding fields or sending fails, decrementSent runs before the exception is rethrown;
		// notifyResolutionControl handles failure the same way.
		try {
			message.put("control_id", CameraConst.getControlName(-16711678));
			message.put("changes", json);
			sendNotify(message.toString());
		} catch (final Exception e) {
			decrementSent();
			throw e;
		}
	}

	/**
	 * Each size keeps its original array index as its value, so setResolutionControl can look the
	 * same entry up again. Entries that do not split into two parts, or that fail
	 * isSupportedResolution, are left out, so values can have gaps. Example: ["640x480",
	 * "1920x1080"] with only the first supported yields one entry with value 0.
	 */
	private void notifyResolutionControl(final Size current, final JSONObject format)
		throws JSONException {

		final JSONArray sizes = format.getJSONArray("size");
		final int N = sizes.length();
		String[] wh;
		int width, height;
		final JSONArray map = new JSONArray();
		JSONObject json;
		for (int i = 0; i < N; i++) {
			json = new JSONObject();
			wh = sizes.getString(i).split("x");
			// A part that is not a number throws NumberFormatException, which aborts the whole
			// notification; notifyControlsChanged logs it.
			if ((wh.length == 2)) {
				width = Integer.parseInt(wh[0]);
				height = Integer.parseInt(wh[1]);
				if (UVCConst.isSupportedResolution(width, height)) {
					json.put("value", i);
					json.put("caption", String.format(Locale.US, "%dx%d", width, height));
					map.put(json);
				}
			}
		}
		json = new JSONObject();
		json.put("value", current.index);
		DataType.INT_MAP.addToJson(json);
		json.put("caption", requireContext().getString(R.string.CAM_FUNC_RESOLUTION));
		json.put("def", format.optInt("default", 0));	// default resolutionのインデックス
		json.put("readonly", isControlReadOnly());
		json.put("map", map);
		final JSONObject message = newMessage(SubjectType.NOTIFY_UPDATE);
		try {
			message.put("control_id", CameraConst.getControlName(-16711679));
			message.put("changes", json);
			sendNotify(message.toString());
		} catch (final Exception e) {
			decrementSent();
			throw e;
		}
	}

	/**
	 * 録画/配信用のフレームレートを計算する
	 */
	protected int calcTargetFps(final Size current) {
		// A missing size counts as 30.0 Hz, and the camera rate is truncated, so 29.97 Hz becomes
		// 29.
		final float currentFrameRate = current != null ? current.getCurrentFrameRate() : 30.0f;
		final int currentFps = (int)currentFrameRate;
		int result = 30;
		try {
			final DeviceSettingBoolean setting
				= (DeviceSettingBoolean)getDeviceSetting(KEY_H264_TRANSCODE_ENABLE);
			// With transcoding enabled, the stored target FPS (or 30 if it is missing) replaces
			// the camera rate. A valid extended index overrides both with that step, truncated.
			int useFps = currentFps;
			if ((setting != null) && setting.getValue()) {
				final DeviceSettingInt fpsSetting
					= (DeviceSettingInt)getDeviceSetting(KEY_H264_TRANSCODE_TARGET_FPS);
				useFps = fpsSetting != null ? fpsSetting.getValue() : 30;
			}
			result = (frameRateIndex >= 0) && (frameRateIndex < UVCConst.exposureSteps.length)
				? (int)UVCConst.exposureSteps[frameRateIndex] : useFps;
			// Capped at the camera's own rate. Camera 30.0 with target 60 gives 30. Camera 29.97
			// with target 25 keeps 25, while target 30 exceeds 29.97 and drops to 29.
			if (result > currentFrameRate) {
				result = currentFps;
			}
		} catch (final Exception e) {
			// ignore
		}
		// The floor of 1 covers extended steps below 1 Hz, which truncate to 0.
		return result < 1 ? 1 : result;
	}

	/**
	 * 録画ファイルの情報を生成
	 */
	@Override
	protected RecordingInfo prepareRecording(
		final long startTimeMs, final long startTimeSyncedNs, final androidx.documentfile.provider.DocumentFile recording)
		throws IOException {

		// Recording needs an open camera and a known current size; either failure aborts before
		// any file is created.
		checkCameraReady();
		final Size current = findCurrentVideoSize();
		if (current == null) {
			throw new RecordingException("failed to get current preview size");
		}
		final String ext;
		// mp4 whenever transcoding applies (enabled, or a camera already sending H.264); otherwise
		// the extension follows the camera's frame format: mjpeg, vp8 or raw.
		final boolean is_transcode_required = isTranscodeRequired(current);
		final VideoFrameType frame_type = VideoFrameType.fromSize(current);
		if (is_transcode_required) {
			ext = "mp4";	// トランスコードする時は常にH.264
		} else {
			switch (frame_type) {
			case VIDEO_FRAME_FORMAT_MJPEG:
				ext = "mjpeg";
				break;
			case VIDEO_FRAME_FORMAT_VP8:
				ext = "vp8";
				break;
			default:
				ext = "raw";
				break;
			}
		}
		final RecordingInfo result
			= new RecordingInfo(requireContext(),
				startTimeMs, startTimeSyncedNs,	// timestamp/synced_timestamp
				recording, "video/*",
				getSensorName(),	// folder
				ext
			);
		return result;
	}

	/**
	 * addPreviewSurface and addRecordSurface both reset the preview pipeline's maximum rate.
	 * addSurface, the public variant, leaves the rate alone and can mark the surface as recording.
	 */
	protected void addPreviewSurface(final Surface surface, final int targetFps) {
		startPreviewRenderer(surface, false, targetFps, true);
	}

	public void addSurface(final Surface surface, final boolean is_recording, final int target_fps) {
		startPreviewRenderer(surface, is_recording, target_fps, false);
	}

	protected void addRecordSurface(final Surface surface, final int targetFps) {
		startPreviewRenderer(surface, false, targetFps, true);
	}

	/**
	 * プレビュー映像の出力用Surfaceを追加
	 */
	protected void startPreviewRenderer(final Surface surface, final boolean is_recording, final int target_fps, final boolean reset_fps) {
		// The renderer keys each surface by its hashCode, so removeSurface has to be given the
		// same Surface object to find its entry.
		final int id = surface.hashCode();
		// The work runs later as a posted task under lock, so this returns before the surface is
		// attached, and errors never reach the caller.
		postTask(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					try {
						checkNotReleased();
						if (mControl != null) {
							// The preferred size is only a fallback; a size reported by the camera
							// wins.
							final Size preferred = CameraSettings.getPreferredSize(requireContext(), (DeviceInfoUVC)getDeviceInfo());
							int width = preferred.width;
							int height = preferred.height;
							final Size current = findCurrentVideoSize();
							if (current != null) {
								width = current.width;
								height = current.height;
							}
							// Surfaces and preview get 1.25 times the target rate, truncated: 30
							// becomes (int)37.5 = 37.
							final int fps = (int)(target_fps * 1.25f);
							if (renderer == null) {
								renderer = new l(width, height, frameCallback);
							}
							// The preview pipeline is built once and attached to
							// distributePipeline. Later calls only add surfaces and, with
							// reset_fps, change its maximum rate.
							if (previewPipeline == null) {
								// プレビュー用の映像ソースを生成
								previewPipeline = new PreviewPipeline(requireContext());
								previewPipeline.start();
								previewPipeline.setVideoSize(UVCConst.toPreviewMode(current), width, height);
								final Surface s = renderer.d();
								previewPipeline.setPreviewSurface(s);
								// プレビュー映像パイプラインをつなげる
								distributePipeline.addPipeline(previewPipeline);
							}
							if (reset_fps) {
								previewPipeline.setMaxFps(fps);
							}
							renderer.a(width, height);
							renderer.a(id, surface, is_recording, fps);
						} else {
							Log.w(TAG, "mControl is null");
						}
					} catch (final Exception e) {
						// Any failure tears down the preview and also releases and drops the
						// camera control, so the camera has to be opened again afterwards.
						releasePreview();
						if (mControl != null) {
							mControl.release();
							mControl = null;
						}
						Log.w(TAG, e);
					}
				}
			}
		});
	}

	/**
	 * プレビュー映像出力用Surfaceを削除
	 * @param surface
	 */
	public void removeSurface(final Surface surface) {
		// Unlike startPreviewRenderer, this runs on the caller's thread, so a remove issued right
		// after an add can run before the add's posted task.
		final int id = surface.hashCode();
		synchronized (lock) {
			if (isReleased()) {
				return;
			}
			if (renderer != null) {
				renderer.a(id);
				// When renderer.c() reports 0, the preview pipeline and renderer are released
				// together, and the next startPreviewRenderer rebuilds both.
				if (renderer.c() == 0){
					releasePreview();
				}
			}
		}
	}

	/**
	 * 録画開始
	 */
	@Override
	protected void startRecordingDevice(final RecordingInfo info) throws RecordingException {
		checkCameraReady();
		final Size current = findCurrentVideoSize();
		if (current == null) {
			throw new RecordingException("failed to get current preview size");
		}
		final int targetFps = calcTargetFps(current);
		// The transcode path starts calibration, which attaches recordDistributor or the transcode
		// encoder, and then the recorder session. A session still null afterwards counts as
		// failure, and calibration is stopped again. Otherwise a frame-split saver records camera
		// frames directly.
		if (isTranscodeNeeded()) {
			try {
				startCalibration();
				startEncoder(info, current, targetFps);
				if (recordingSession == null) {
					throw new IllegalStateException("failed to start recording");
				}
			} catch (final Exception e) {
				stopCalibrationSafely();
				throw new RecordingException(e);
			}
		} else {
			startFrameSplitRecording(info, targetFps);
		}
	}

	@SneakyThrows
	private void startEncoder(final RecordingInfo info, final Size current, final int fps) {
		// An existing session is reused. On failure the encoders are stopped, the session gets
		// stop(), and the field is cleared before rethrowing.
		com.serenegiant.media.RecordingEncoder2 session = recordingSession;
		if (session == null) {
			try {
				// createEncoder also assigns mediaEncoder and, for pipelined recording, attaches
				// it to recordDistributor; the stopEncoders call in the catch undoes both.
				session = createEncoder(info, current, fps);
				session.prepare();
				session.start();
				recordingSession = session;
			} catch (final Exception e) {
				Log.w(TAG, "startEncoder:", e);
				stopEncoders();
				if (session != null) {
					try {
						session.stop();
					} catch (final Exception e2) {
						Log.w(TAG, e2);
					}
				}
				recordingSession = null;
				throw e instanceof RecordingException ? (RecordingException)e : new RecordingException(e);
			}
		}
	}

	/**
	 * The split saver hangs directly off distributePipeline and receives frames in the camera's
	 * own format. recordingPipeline is assigned before start, so the catch can stop and release a
	 * half-started saver.
	 */
	private void startFrameSplitRecording(final RecordingInfo info, final int target_fps) throws RecordingException {
		checkCameraReady();
		try {
			final Size current = findCurrentVideoSize();
			if (current == null) {
				throw new RecordingException("failed to get current preview size");
			}
			final Context context = requireContext();
			final FrameSplitSavePipeline splitSaver = new FrameSplitSavePipeline(context, null,
				info, current.frameType,
				52428800L,
				2);
			recordingPipeline = splitSaver;
			splitSaver.setPtsOffset(syncOffset, syncDrift);
			splitSaver.start();
			distributePipeline.addPipeline(splitSaver);
		} catch (final Exception e) {
			if (recordingPipeline != null) {
				final IPipeline splitsaver = recordingPipeline;
				recordingPipeline = null;
				try {
					splitsaver.stop();
					splitsaver.release();
				} catch (final Exception e2) {
					Log.w(TAG, e2);
				}
			}
			throw new RecordingException(e);
		}
	}

	/**
	 * A change to the extended frame rate only re-announces resolution and frame rate. The three
	 * transcode settings re-send the transcode controls, read-only while the sensor is active or
	 * ready.
	 */
	@Override
	protected void onSettingChanged(final DeviceSetting<?> setting) {
		super.onSettingChanged(setting);
		final String key = setting.getKey();
		if (!TextUtils.isEmpty(key)) {
			try {
				switch (key) {
				case KEY_UVC_EXTRA_FRAME_RATE:
					notifyControlsChanged();
					break;
				case KEY_H264_TRANSCODE_ENABLE:
				case KEY_H264_TRANSCODE_TARGET_FPS:
				case KEY_H264_TRANSCODE_TARGET_BPP:
					onPublishingChanged(isActive() || isReady());
					break;
				default:
					break;
				}
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	@Override
	protected void startStreamingDevice() {
	}

	@Override
	protected void stopStreamingDevice() {
	}

	/**
	 * 配信用のH.264トランスコードエンコーダーを開始する
	 * @throws IOException
	 */
	private void startVideoEncoder() throws IOException {
		// Builds the transcode encoder only once. Its configuration takes the target rate and bits
		// per pixel, its input surface is added to the renderer through addRecordSurface so camera
		// frames are drawn into it, and encoding starts before the output is connected.
		// startCalibrationDevice calls this for cameras that do not send H.264.
		checkCameraReady();
		if (videoEncoder == null) {
			Size current;
			try {
				current = getCurrentVideoSize();
			} catch (final Exception e) {
				throw new IOException("failed to get current preview size");
			}
			final VideoConfig config = new VideoConfig();
			final int fps = calcTargetFps(current);
			config.a(fps);
			try {
				// A bits-per-pixel failure only logs; the encoder is still built with the config's
				// existing value.
				config.a(calcBitsPerPixel(current));
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			videoEncoder = new H264PipelineEncoder(0, encoderCallback, config);
			videoEncoder.prepare(current.width, current.height, config.g(), config.e(), 2);
			encoderSurface = videoEncoder.getInputSurface();
			addRecordSurface(encoderSurface, config.g());
			videoEncoder.beginEncoding();
			// エンコーダーの出力をrecordDistributorに接続する
			distributePipeline.removePipeline(recordDistributor);
			// The distributor was detached from the camera stream just before this, so it carries
			// only this encoder's output.
			videoEncoder.setPipeline(recordDistributor);
		}
	}

	/**
	 * Called from configureVideoSize while the camera opens. Each supported code gets its saved
	 * value, or the camera's current value when nothing is saved, after resolveControlValue or
	 * resolveControlDefault. The value the camera accepts is saved back. The saved masks default
	 * to -1, so on first run every camera bit passes; afterwards they are replaced by the masks
	 * actually used.
	 */
	protected void applyControls(final UVCPipelineEx control) {
		control.updateCameraParams();
		final SharedPreferences prefs;
		try {
			prefs = this.getPreferences();
		} catch (final IllegalStateException e) {
			Log.w(TAG, e);
			return;
		}
		// 対応フラグが取得できるまで最大8回待つ
		for (int i = 0; i < 8; i++) {
			if ((control.getControlSupports() != 0)
				|| (control.getProcSupports() != 0)) break;
			// wait needs the control's monitor, hence the synchronized block. Up to 8 waits of 100
			// ms each, and an interrupt ends waiting early and uses whatever flags are present.
			synchronized (control) {
				try {
					control.wait(100);
				} catch (final InterruptedException e) {
					break;
				}
			}
			control.updateCameraParams();
		}
		// UVCCameraに設定する
		long supportedCtrl = getSupportedControls(control) & prefs.getLong(KEY_SUPPORTED_CTRL, -1);
		int value;
		// getSupportedControls has already removed the quirk bits, and ANDing with the saved mask
		// also drops codes excluded on an earlier open.
		if (supportedCtrl != 0) {
			for (final int key: UVCConst.ctControlCodes) {
				if ((key & supportedCtrl) == (0x3ffffff & key)) {
					try {
						final ICameraCtrlFunc func = UVCConst.getCtrlFunc(key);
						if (func != null) {
							final String KEY_SETTING = String.format(Locale.US, "%s-%08x", KEY_SETTING_BASE, key);
							value = resolveControlValue(key, prefs.contains(KEY_SETTING)
								? prefs.getInt(KEY_SETTING, 0) : func.getControlValue(control));
							// What gets saved is the value setControlValue returns, so a camera
							// that adjusts a request has its adjusted value stored.
							value = func.setControlValue(control, value);
							prefs.edit().putInt(KEY_SETTING, value).apply();
						}
					} catch (final Exception e) {
						// A failing code is logged and skipped, and the loop moves on to the next
						// code.
						Log.w(TAG, String.format(Locale.US, "failed to set control, flag=%08x", key), e);
					}
				}
			}
			prefs.edit().putLong(KEY_SUPPORTED_CTRL, supportedCtrl).apply();
		}
		// The mask variable is reused for processing-unit codes, with the same saved-mask
		// narrowing.
		supportedCtrl = getSupportedProcs(control) & prefs.getLong(KEY_SUPPORTED_PROC, -1);
		if (supportedCtrl != 0) {
			for (final int key: UVCConst.puControlCodes) {
				if ((key & supportedCtrl) == (0x7fffffff & key)) {
					try {
						final ICameraCtrlFunc func = UVCConst.getCtrlFunc(key);
						if (func != null) {
							final String KEY_SETTING = String.format(Locale.US, "%s-%08x", KEY_SETTING_BASE, key);
							value = resolveControlDefault(key, prefs.contains(KEY_SETTING)
								? prefs.getInt(KEY_SETTING, 0) : func.getControlValue(control));
							value = func.setControlValue(control, value);
							prefs.edit().putInt(KEY_SETTING, value).apply();
						}
					} catch (final Exception e) {
						Log.w(TAG, String.format(Locale.US, "failed to set control, flag=%08x", key), e);
					}
				}
			}
			prefs.edit().putLong(KEY_SUPPORTED_PROC, supportedCtrl).apply();
		}
	}

	@Override
	protected void startDevice() {
	}

	/**
	 * Reconfigures the camera size under lock. The requested rate is not simply fps. A size saved
	 * in preferences replaces it with that size's rate + 0.5, and the result is raised to at least
	 * the found size's lowest supported rate + 0.5. Example: a saved 30 Hz gives 30.5. With no
	 * saved size, fps 10 and rates {15, 30}, min_fps becomes 15.5 and is used.
	 */
	public void setPreviewSize(final com.serenegiant.usb.uvc.PreviewMode previewMode, final int width, final int height, float fps) {
		synchronized (lock) {
			checkCameraReady();
			final SharedPreferences prefs = getPreferences();
			try {
				frameRateIndex = prefs.getInt(KEY_UVC_EXTRA_FRAME_RATE, -1);
				final float absBandwidth = getBandwidthFactor(prefs);
				final Gson gson = new Gson();
				Size current;
				try {
					final String defCurrent = prefs.getString(KEY_SETTINGS_RESOLUTION, "");
					current = (Size)gson.fromJson(defCurrent, GsonConst.TYPE_OF_SIZE);
				} catch (final Exception e) {
					Log.w(TAG, e);
					current = null;
				}

				// findVideoSize on the requested mode and size only supplies the supported rates
				// and the size handed to updatePreviewSize; setVideoSize below is what changes the
				// camera.
				final Size found = requireControl().findVideoSize(previewMode, width, height);
				if (current != null) {
					fps = current.getCurrentFrameRate() + 0.5f;
				}
				if (found != null) {
					// 対応する最小フレームレート未満にはしない
					float min_fps = 130f;
					final float[] rates = found.getSupportedFrameRate();
					final int r = rates != null ? rates.length : 0;
					for (int i = 0; i < r; i++) {
						if (min_fps > rates[i]) {
							min_fps = rates[i];
						}
					}
					min_fps += 0.5f;
					if (fps < min_fps) {
						fps = min_fps;
					}
				}

				if (mControl != null) {
					mControl.setVideoSize(previewMode, width, height,
						0.01f, fps, absBandwidth);
				}
				// The returned size is discarded. The call throws when the camera no longer
				// reports a size, which sends control to the catch.
				getCurrentVideoSize();
				if (found != null) {
					updatePreviewSize(found);
				}
				notifyControlsChanged();
			} catch (final Exception e) {
				// Any failure wipes the stored camera preferences before rethrowing, so a bad
				// saved size is not reused.
				clearCameraPrefs(prefs);
				throw e;
			}
		}
	}

	/**
	 * Passes the new size to the renderer and the preview pipeline, caps the preview rate to
	 * getTargetFps while calibration is on, and stores the size as JSON under
	 * KEY_SETTINGS_RESOLUTION for setPreviewSize to read back. Without an open control, only the
	 * renderer is updated.
	 */
	protected void updatePreviewSize(final Size current) {
		final a_2 holder = renderer;
		if (holder != null) {
			holder.a(current.width, current.height);
		}
		final com.serenegiant.usb.uvc.PreviewMode mode = UVCConst.toPreviewMode(current);
		if (mControl != null) {
			final PreviewPipeline pipeline = previewPipeline;
			if (pipeline != null) {
				pipeline.setVideoSize(mode, current.width, current.height);
				if (isCalibrationEnabled()) {
					previewPipeline.setMaxFps(getTargetFps());
				}
			}
			final Gson gson = new Gson();
			getPreferences().edit().putString(KEY_SETTINGS_RESOLUTION, gson.toJson(current)).apply();
		}
	}

	/**
	 * Publishing開始・終了時のコールバック
	 * @param is_publishing
	 * @throws JSONException
	 */
	@Override
	protected void onPublishingChanged(final boolean is_publishing) throws JSONException {
		// The transcode FPS and BPP controls are re-sent, read-only while publishing. Both
		// notifications call notifyTranscodeEnable, so the enable control is sent twice.
		super.onPublishingChanged(is_publishing);
		if (isControllerReady()) {
			notifyTranscodeFps(is_publishing);
			notifyTranscodeBpp(is_publishing);
		}
	}

	@Override
	protected RecordingInfo createRecordingInfo() {
		// The frame-split saver takes precedence over the transcode session; with neither present
		// there is no info.
		synchronized (lock) {
			final ISaver saver;
			if (recordingPipeline instanceof ISaver) {
				saver = (ISaver)recordingPipeline;
				return saver.getInfo();
			} else if (recordingSession instanceof ISaver) {
				saver = (ISaver)recordingSession;
				return saver.getInfo();
			} else {
				return null;
			}
		}
	}

	@Override
	protected void stopDevice() {
	}

	/**
	 * Accepts a float bits-per-pixel in [0.01, videoRatio], and only while connected, idle and in
	 * transcoding mode. It is stored as a truncated percentage, so 0.157 becomes (int)15.7 = 15
	 * and reads back as 0.15. Errors are reported under the id notifyTranscodeBpp uses, and false
	 * is returned.
	 */
	protected boolean setTranscodeBpp(final JSONObject json) {
		boolean result = true;
		try {
			if (!isConnected() || isActive() || isReady()) {
				throw new IllegalStateException("readonly control");
			}
			if (!isH264Transcode()) {
				throw new IllegalStateException("not a h.264 transcoding mode");
			}
			final float newValue = (float) json.getDouble("value");
			if ((newValue < 0.01f) || (newValue > AppConst.videoRatio)) {
				throw new IllegalArgumentException("out of range:" + json);
			}
			final DeviceSettingInt setting
				= (DeviceSettingInt) getDeviceSetting(KEY_H264_TRANSCODE_TARGET_BPP);
			if (setting == null) {
				throw new IllegalArgumentException("target bpp setting for h.264 publishing is only available on UVC");
			}
			// 設定値は百分率の整数値で保持する
			setting.saveValue(requireContext(), (int)(newValue * 100), true);
		} catch (final Exception e) {
			reportError(-16777088, -9999, e);
			result = false;
		}
		return result;
	}

	/**
	 * Accepts a whole number from 1 to 60, matching the min and max notifyTranscodeFps announces,
	 * under the same state and mode checks as the BPP setter.
	 */
	protected boolean setTranscodeFps(final JSONObject json) {
		boolean result = true;
		try {
			if (!isConnected() || isActive() || isReady()) {
				throw new IllegalStateException("readonly control");
			}
			if (!isH264Transcode()) {
				throw new IllegalStateException("not a h.264 transcoding mode");
			}
			final int newValue = json.getInt("value");
			if ((newValue < 1) || (newValue > 60)) {
				throw new IllegalArgumentException("out of range:" + json);
			}
			final DeviceSettingInt setting
				= (DeviceSettingInt) getDeviceSetting(KEY_H264_TRANSCODE_TARGET_FPS);
			if (setting == null) {
				throw new IllegalArgumentException("target fps setting for h.264 publishing is only available on UVC");
			}
			setting.saveValue(requireContext(), newValue, true);
		} catch (final Exception e) {
			reportError(-16777152, -9999, e);
			result = false;
		}
		return result;
	}

	/**
	 * Tries in order: the base class, the three transcode controls, any UVC control known to
	 * UVCConst, and finally resolution, frame rate and -16711676. That last group is refused while
	 * isControlReadOnly is true.
	 */
	@Override
	protected boolean dispatchControl(final int ctrlId, final JSONObject json) {
		boolean handled = super.dispatchControl(ctrlId, json);
		if (!handled) {
			switch (ctrlId) {
			case -16777184: {
				handled = setTranscodeEnable(json);
				break;
			}
			case -16777152: {
				handled = setTranscodeFps(json);
				break;
			}
			case -16777088: {
				handled = setTranscodeBpp(json);
				break;
			}
			}
		}
		if (!handled) {
			final ICameraCtrlFunc func = UVCConst.getCtrlFunc(ctrlId);
			if (func != null) {
				// The sensor is started around the write, and stopRecordingSafely runs in finally.
				// The accepted value is saved through the matching DeviceSetting type, or raw
				// preferences, under the same key applyControls reads, so it is reapplied on the
				// next open.
				startSensorSafely();
				try {
					final int requested = json.optInt("value", 0);
					final int value = func.setControlValue(this, requested);
					final String KEY_SETTING = String.format(Locale.US, "%s-%08x", KEY_SETTING_BASE, ctrlId);
					final DeviceSetting setting = getDeviceSetting(KEY_SETTING);
					if (setting instanceof DeviceSettingInt) {
						setting.saveValue(requireContext(), value, true);
					} else if (setting instanceof DeviceSettingIntSelector) {
						setting.saveValue(requireContext(), value, true);
					} else {
						final SharedPreferences prefs = getPreferences();
						prefs.edit().putInt(KEY_SETTING, value).apply();
					}
					// A value that differs from the request is still saved but reported with code
					// -9999, and reportError's result becomes the return value.
					if (value != requested) {
						return reportError(ctrlId, -9999, new IllegalArgumentException("failed to set value," + json));
					}
					// Uses the same read-only rule as applyControlsRunnable: only code 2, and only
					// with supportsFrameRateControl.
					setOption(ctrlId, (ctrlId == 2)
						&& supportsFrameRateControl());
				} catch (final Exception e) {
					Log.w(TAG, e);
					return false;
				} finally {
					stopRecordingSafely();
				}
				return true;
			}
		}
		if (!handled) {
			// Any control id that reaches this point gets the error while read-only, including ids
			// that none of the cases below would handle.
			if (isControlReadOnly()) {
				reportError(
					ctrlId, -1060,
					new IllegalStateException(
						"can not change frame rate/size/format while recording/previewing"));
			} else {
				switch (ctrlId) {
				case -16711679: {
					handled = setResolutionControl(json);
					break;
				}
				case -16711678: {
					handled = setFrameRateControl(json);
					break;
				}
				case -16711676:
					handled = rejectControl(json);
					break;
				}
			}
		}
		return handled;
	}

	/**
	 * Announces the target FPS as an integer from 1 to 60, step 1, default 30. It is read-only
	 * while publishing or while transcoding is off; the enable state comes from
	 * notifyTranscodeEnable, which also sends the enable control.
	 */
	protected void notifyTranscodeFps(final boolean readonly /* isPublishing */)
		throws JSONException {
		final boolean enable = notifyTranscodeEnable(readonly);
		int value;
		try {
			final DeviceSettingInt setting
				= (DeviceSettingInt) getDeviceSetting(KEY_H264_TRANSCODE_TARGET_FPS);
			value = setting != null ? setting.getValue() : 30;
		} catch (final Exception e) {
			// ignore
			value = 30;
		}
		final JSONObject json = new JSONObject();
		json.put("value", value);
		DataType.INT.addToJson(json);
		json.put("min", 1);
		json.put("max", 60);
		json.put("res", 1);
		json.put("def", 30);
		json.put("caption", requireContext().getString(R.string.CAM_FUNC_TRANSCODE_H264_TARGET_FPS));
		json.put("readonly", readonly || !enable);
		sendUpdate(-16777152, json);
	}

	/**
	 * Same pattern for bits per pixel: a float in [0.01, videoRatio], step 0.01, default 0.15,
	 * stored as a percentage and divided by 100 for display.
	 */
	protected void notifyTranscodeBpp(final boolean readonly /* isPublishing */)
		throws JSONException {

		final boolean enable = notifyTranscodeEnable(readonly);
		float value;
		try {
			final DeviceSettingInt setting
				= (DeviceSettingInt) getDeviceSetting(KEY_H264_TRANSCODE_TARGET_BPP);
			value = setting != null ? setting.getValue() / 100f : 0.15f;
		} catch (final Exception e) {
			// ignore
			value = 0.15f;
		}
		final JSONObject json = new JSONObject();
		json.put("value", value);
		DataType.FLOAT.addToJson(json);
		json.put("min", 0.01f);
		json.put("max", AppConst.videoRatio);
		json.put("res", 0.01f);
		json.put("def", 0.15f);
		json.put("caption", requireContext().getString(R.string.CAM_FUNC_TRANSCODE_H264_TARGET_BPP));
		json.put("readonly", readonly || !enable);
		sendUpdate(-16777088, json);
	}

	/**
	 * Uses the same connected-and-idle guard as the FPS and BPP setters, but does not check the
	 * current mode, because this control is what switches it. A missing setting is reported as an
	 * error.
	 */
	protected boolean setTranscodeEnable(final JSONObject json) {
		boolean result = false;
		try {
			final boolean readonly = !isConnected() || isActive() || isReady();
			if (readonly) {
				throw new IllegalStateException("readonly control");
			}
			final boolean enable = json.getBoolean("value");
			final DeviceSettingBoolean setting
				= (DeviceSettingBoolean) getDeviceSetting(KEY_H264_TRANSCODE_ENABLE);
			if (setting != null) {
				setting.saveValue(requireContext(), enable, true);
			} else {
				throw new IllegalArgumentException("h.264 transcoding is only available on UVC");
			}
			result = true;
		} catch (final Exception e) {
			reportError(-16777184, -9999, e);
		}
		return result;
	}

	/**
	 * Sends the current enable state and returns it, so the FPS and BPP notifications can mark
	 * themselves read-only when transcoding is off.
	 */
	protected boolean notifyTranscodeEnable(final boolean readonly /* isPublishing */)
		throws JSONException {

		final boolean enable = isH264Transcode();
		final JSONObject json = new JSONObject();
		json.put("value", enable);
		DataType.BOOL.addToJson(json);
		json.put("def", false);
		json.put("caption", requireContext().getString(R.string.CAM_FUNC_TRANSCODE_H264));
		json.put("readonly", readonly);
		sendUpdate(-16777184, json);
		return enable;
	}

	/**
	 * A camera that already sends H.264 counts as needing the transcode path even with transcoding
	 * off, so its recordings go through the recorder session and get an mp4 extension.
	 */
	protected boolean isTranscodeRequired(final Size current) {
		final VideoFrameType frame_type = VideoFrameType.fromSize(current);
		return isH264Transcode()
			|| (frame_type == VideoFrameType.VIDEO_FRAME_FORMAT_H264);
	}

	/**
	 * Clears the same quirk bits as getSupportedControls before asking the pipeline, so those
	 * controls read as unsupported.
	 */
	@Override
	public boolean checkSupportFlag(final long flag) {
		synchronized (lock) {
			checkCameraReady();
			final long supported = hasFlagQuirk() ? flag & ~0x3001800L : flag;
			return (mControl != null) && mControl.checkSupportFlag(supported);
		}
	}

	/**
	 * The request's value is an index into the current format's size array, the same index
	 * notifyResolutionControl sends. A valid supported size is applied at the current frame rate
	 * and the resolution setting is reloaded. An out-of-range index or unsupported size is
	 * reported with -1030, and other failures with 0. stopRecordingSafely runs in finally, even
	 * after the early return.
	 */
	private boolean setResolutionControl(final JSONObject json) {
		boolean result = false;
		try {
			startSensorSafely();
			final Size cloned_size = new Size(getCurrentVideoSize());
			final JSONArray sizes = findFormatJson(cloned_size).getJSONArray("size");
			final int N = sizes.length();
			final int index = json.optInt("value", -1);
			final IllegalArgumentException error;
			if ((index >= 0) && (index < N)) {
				// Lowercasing first lets "640X480" split as well as "640x480".
				final String[] wh = sizes.getString(index).toLowerCase().split("x");
				final int width = Integer.parseInt(wh[0]);
				final int height = Integer.parseInt(wh[1]);
				if (UVCConst.isSupportedResolution(width, height)) {
					setPreviewSize(mControl.getCurrentPreviewMode(), width, height, cloned_size.getCurrentFrameRate());
					final DeviceSettingResolution setting
						= (DeviceSettingResolution) getDeviceSetting(KEY_UVC_RESOLUTION);
					if (setting != null) {
						setting.reload(requireContext());
					}
					return true;
				}
				error = new IllegalArgumentException(json.toString());
			} else {
				error = new IllegalArgumentException(json.toString());
			}
			reportError(-16711679, -1030, error);
		} catch (final Exception e) {
			reportError(-16711679, 0, e);
		} finally {
			stopRecordingSafely();
		}
		return result;
	}

	/**
	 * Values 0..N-1 pick one of the camera's rates for the current size. Values -1 down to
	 * -exposureSteps.length pick extended step -value - 1 without touching the camera. Anything
	 * else, including the Integer.MAX_VALUE default for a missing value, is rejected with -1030.
	 */
	private boolean setFrameRateControl(final JSONObject json) {
		boolean result = false;
		try {
			startSensorSafely();
			final Size cloned_size = new Size(getCurrentVideoSize());
			// The result is not used. The call makes an unknown current format throw before
			// anything changes.
			findFormatJson(cloned_size);
			int index = json.optInt("value", Integer.MAX_VALUE);
			final float[] fps = cloned_size.fps;
			final int N = fps != null ? fps.length : 0;
			if ((index >= 0) && (index < N)) {
				final int old_fps_index = setExtraFrameRate(-1, false);	// 一旦拡張フレームレートをクリア
				Size current = null;
				final Gson gson = new Gson();
				final SharedPreferences prefs = getPreferences();
				try {
					final String defCurrent = prefs.getString(KEY_SETTINGS_RESOLUTION, "");
					current = (Size) gson.fromJson(defCurrent, GsonConst.TYPE_OF_SIZE);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				try {
					cloned_size.setCurrentFrameRate(fps[index]);
					// The saved size has to carry the new rate before setPreviewSize runs, because
					// setPreviewSize takes its rate from the saved size instead of its fps
					// argument whenever one is stored.
					prefs.edit().putString(KEY_SETTINGS_RESOLUTION, gson.toJson(cloned_size)).apply();

					setPreviewSize(requireControl().getCurrentPreviewMode(), cloned_size.width, cloned_size.height, fps[index]);
					final DeviceSettingResolution setting
						= (DeviceSettingResolution) getDeviceSetting(KEY_UVC_RESOLUTION);
					if (setting != null) {
						setting.reload(requireContext());
					}
				} catch (final Exception e) {
					// On failure, both the previous extended index and the previous saved size are
					// restored before rethrowing.
					setExtraFrameRate(old_fps_index, false);	// 拡張フレームレートを戻す
					if (current != null) {
						prefs.edit().putString(KEY_SETTINGS_RESOLUTION, gson.toJson(current)).apply();
					}
					throw e;
				}
			} else if ((index < 0) && (index >= -UVCConst.exposureSteps.length)) {
				index = -index;
				setExtraFrameRate(index - 1, false);
				notifyControlsChanged();
			} else {
				reportError(-16711678, -1030,
					new IllegalArgumentException(json.toString()));
				return result;
			}
			result = true;
		} catch (final Exception e) {
			reportError(-16711678, 0, e);
		} finally {
			stopRecordingSafely();
		}
		return result;
	}

	/**
	 * 拡張フレームレートのインデックスを変更して配信側の最大フレームレートに反映する
	 * @return 変更前のインデックス
	 */
	private int setExtraFrameRate(final int value, final boolean force) {
		// Stores the index. When a publisher exists, it sets the publisher's maximum rate to that
		// step, or 0.0 for -1 or an out-of-range index. force reapplies an unchanged index, as
		// startPublishingDevice does for a new publisher. It returns the previous index so
		// setFrameRateControl can restore it.
		final int old = frameRateIndex;
		if ((value != old) || force) {
			frameRateIndex = value;
			final IFramePublisher publisher = framePublisher;
			if (publisher != null) {
				try {
					((UVCPublisher)publisher).setMaxFrameRate(
						(value >= 0) && (value < UVCConst.exposureSteps.length) ? UVCConst.exposureSteps[value] : 0.0f);
				} catch (final Exception e) {
					reportError(-16711678, 0, e);
				}
			}
			try {
				getPreferences()
					.edit()
					.putInt(KEY_UVC_EXTRA_FRAME_RATE, value)
					.apply();
			} catch (final IllegalStateException e) {
				Log.w(TAG, e);
			}
		}
		return old;
	}

	/**
	 * UVC/カメラデバイスをオープン
	 * @throws IOException
	 */
	private void openDevice() throws IOException {
		// Returns at once when a connected control exists. Otherwise it throws IOException when
		// the helper is gone or does not accept this sensor's device.
		if (isControlConnected()) {
			return;
		}
		final c_2 callback = getCameraCallback();
		final UsbDevice device = findUsbDevice(getPriority());
		if ((callback != null) && callback.b(device)) {
			openCamera(callback.c(device));
		} else {
			throw new IOException("could not open camera, has no permission?");
		}
	}

	/**
	 * deviceId 0 matches the first listed device. Any other id is compared with
	 * com.serenegiant.usb.e.a for each device. Returns null when nothing matches or the helper is
	 * gone.
	 */
	private UsbDevice findUsbDevice(final int deviceId) {
		final c_2 callback = getCameraCallback();
		if (callback != null) {
			for (final UsbDevice _device : callback.c()) {
				if ((deviceId == 0) || (com.serenegiant.usb.e.a(_device, true) == deviceId)) {
					return _device;
				}
			}
		}
		return null;
	}

	/**
	 * カメラを開いて映像サイズとコントロールを設定する
	 */
	private void openCamera(final c_2.i camera) throws IOException {
		// Returns at once if a control exists. Otherwise it opens and configures the pipeline,
		// records the camera, pushes the size to preview and pushes saved controls, then clears
		// defaultSettings. The default-only overrides in resolveControlValue,
		// resolveControlDefault, getBandwidthFactor and configureVideoSize therefore apply only to
		// the first open after construction or after pause loses permission.
		checkNotReleased();
		synchronized (lock) {
			if (mControl != null) {
				return;
			}
			try {
				mControl = openPipeline(camera);
				cameraInfo = camera;
				final Size current = getCurrentVideoSize();
				updatePreviewSize(current);
				setValueAndCheck(1, -2);
				// 保存しておいた設定を反映する
				pushControls();
				defaultSettings = false;
				final DeviceInfo deviceInfo = getDeviceInfo();
				if (deviceInfo instanceof DeviceInfoUVC) {
					try {
						((DeviceInfoUVC)deviceInfo).parseDescriptor(requireControl().getDescriptor());	// update video descriptor
					} catch (final Exception e) {
						Log.w(TAG, e);
					}
				}
			} catch (final IOException e) {
				// Both catch branches release the control, clear cameraInfo and set status 0; only
				// the wrapping of the exception differs.
				if (mControl != null) {
					mControl.release();
				}
				mControl = null;
				camera.a();
				cameraInfo = null;
				setStatus(0);
				throw e;
			} catch (final Exception e) {
				if (mControl != null) {
					mControl.release();
				}
				mControl = null;
				camera.a();
				cameraInfo = null;
				setStatus(0);
				throw new IOException(e);
			}
		}
	}

	/**
	 * On any failure, the preferences returned by getPreferences are cleared entirely before the
	 * IOException, so the next attempt starts without saved size, bandwidth or control values.
	 */
	private UVCPipelineEx openPipeline(final c_2.i camera)
		throws IOException {

		UVCPipelineEx result = null;
		try {
			result = new UVCPipelineEx(requireContext(), PREVIEW_FORMATS);
			result.open(camera, 2, 1, 1024, 0, 10);
			configureVideoSize(result);
			// UVCPipelineからptsPipelineに繋げる
			result.setPipeline(ptsPipeline);
			// Attaching the camera to ptsPipeline connects it to the distribution chain the
			// constructor built; frames then reach preview, savers and publishers.
			ptsPipeline.start();
		} catch (final Exception e) {
			getPreferences().edit().clear().apply();
			if (result != null) {
				result.release();
			}
			throw new IOException(e);
		}
		return result;
	}

	/**
	 * 映像サイズを設定
	 */
	protected void configureVideoSize(final UVCPipelineEx pipeline) {
		// Chooses mode, size and maximum rate for the first setVideoSize. For the world and eye
		// camera types while defaultSettings is true, the type defaults are used with MJPEG mode
		// and frameRate + 1. Otherwise the preferred size's mode and size are used, with its
		// current rate + 0.5, else its first supported rate + 0.5, else the default frameRate + 1.
		// A preferred rate of 30 gives 30.5.
		final SharedPreferences prefs = getPreferences();
		frameRateIndex = prefs.getInt(KEY_UVC_EXTRA_FRAME_RATE, -1);
		final Size preferred = CameraSettings.getPreferredSize(
			requireContext(), (DeviceInfoUVC)getDeviceInfo());
		final CameraSettings defSetting = getDefaultCameraSettings();
		final float absBandwidth = getBandwidthFactor(prefs);
		com.serenegiant.usb.uvc.PreviewMode mode = UVCConst.toPreviewMode(preferred);
		int width = preferred.width;
		int height = preferred.height;
		float maxFps;
		switch (getCameraType()) {
		case CAM1_WORLD:
		case CAM1_EYE0:
		case CAM1_EYE1:
		case CAM2_EYE0:
		case CAM2_EYE1:
			if (defaultSettings) {
				frameRateIndex = -1;
				width = defSetting.width;
				height = defSetting.height;
				maxFps = defSetting.frameRate + 1;
				mode = com.serenegiant.usb.uvc.PreviewMode.PREVIEW_MJPEG_GPU;
				break;
			}
			// fall through
		default:
			maxFps = 0.0f;
			break;
		}
		if (maxFps < 0.05f) {
			try {
				maxFps = preferred.getCurrentFrameRate();
				maxFps += 0.5f;
			} catch (final Exception e) {
				final float[] rates = preferred.getSupportedFrameRate();
				if ((rates != null) && (rates.length > 0)) {
					maxFps = rates[0];
					maxFps += 0.5f;
				}
			}
			if (maxFps < 0.05f) {
				maxFps = defSetting.frameRate + 1;
			}
		}
		pipeline.setVideoSize(mode, width, height, 0.05f, maxFps, absBandwidth);
		// On a quirk device with default settings, the chosen extended index and the size actually
		// applied are saved, so later setPreviewSize calls start from them.
		if (defaultSettings && hasFlagQuirk()) {
			final Gson gson = new Gson();
			final Size current = pipeline.getCurrentVideoSize();
			prefs.edit()
				.putInt(KEY_UVC_EXTRA_FRAME_RATE, frameRateIndex)
				.putString(KEY_SETTINGS_RESOLUTION, gson.toJson(current))
				.apply();
		}
		// Controls are applied only after the size is set, and resolveControlValue still sees
		// defaultSettings as openCamera left it.
		applyControls(pipeline);
	}

	/**
	 * The resolution, extended-rate and supported-mask keys are cleared together by
	 * clearCameraPrefs and clearUvcSettings.
	 */
	private static final String KEY_UVC_RESOLUTION = "app_key_uvc_resolution";
	private static final String KEY_UVC_EXTRA_FRAME_RATE = "app_key_uvc_extra_frame_rate";
	private static final String KEY_SUPPORTED_CTRL = "app_key_supported_ctrl";
	private static final String KEY_SUPPORTED_PROC = "app_key_supported_proc";
	/** 現在の映像サイズ/フレームレートのPreferenceキー文字列 */
	private static final String KEY_SETTINGS_RESOLUTION = "app_key_uvc_current_size";
	/**
	 * FuncInfo JSON is read from these keys with the control code appended in decimal, unlike the
	 * eight-hex-digit suffix on per-control value keys.
	 */
	private static final String KEY_CTRL_FUNCINFO = "app_key_uvc_ctrl_funcinfo";
	private static final String KEY_PROC_FUNCINFO = "app_key_uvc_proc_funcinfo";
	/** 設定項目ごとのPreferenceキーを作成するためのベース文字列 */
	private static final String KEY_SETTING_BASE = "app_key_uvc_setting";
	/** 帯域幅の割合のPreferenceキー文字列 */
	private static final String KEY_BANDWIDTH_FACTOR = "app_key_bandwidth_factor";
	private static final String KEY_H264_TRANSCODE_ENABLE = "app_key_uvc_transcode_h264_enable";
	private static final String KEY_H264_TRANSCODE_TARGET_FPS = "app_key_uvc_transcode_h264_target_fps";
	private static final String KEY_H264_TRANSCODE_TARGET_BPP = "app_key_uvc_transcode_h264_target_bpp";
	/**
	 * Read in createEncoder with the default "uvc_" followed by the priority in eight hex digits.
	 */
	private static final String KEY_DEVICE_NAME = "app_key_device_name";
	/** 既定のカメラ設定を使うかどうか */
	private boolean defaultSettings = true;

	/**
	 * プレビューRendererのコールバック
	 */
	private final com.serenegiant.glutils.k frameCallback = new com.serenegiant.glutils.k() {
		// Posts frameAvailableRunnable only while a recording or transcode encoder exists;
		// stopEncoders cancels any pending post.
		@Override
		public void a() {
			if (mediaEncoder != null || videoEncoder != null) {
				postTask(frameAvailableRunnable);
			}
		}

		@Override
		public void a(final Surface surface) {
		}

		@Override
		public void b() {
		}
	};

	/**
	 * プレビュー用のPipelineとRendererを解放
	 */
	private void releasePreview() {
		// Detaches the preview from distributePipeline and clears its surface before release, then
		// drops the renderer. Both fields become null, so startPreviewRenderer rebuilds them.
		final PreviewPipeline pipeline = previewPipeline;
		if (pipeline != null) {
			pipeline.stop();
			distributePipeline.removePipeline(previewPipeline);
			previewPipeline.setPreviewSurface((Surface)null);
			previewPipeline.release();
			previewPipeline = null;
		}
		final a_2 holder = renderer;
		if (holder != null) {
			holder.f();
			renderer = null;
		}
	}

	/**
	 * Combines checkCameraReady with a null check on a local copy, for callers that dereference
	 * the control right away.
	 */
	private UVCPipelineEx requireControl() {
		checkCameraReady();
		final UVCPipelineEx control = mControl;
		if (control == null) {
			throw new IllegalStateException("camera not ready");
		}
		return control;
	}

	/**
	 * Throws when released, or when the control, cameraInfo or cameraInfo.b() is missing.
	 */
	private void checkCameraReady() {
		checkNotReleased();
		if ((mControl == null)
			|| (cameraInfo == null) || (cameraInfo.b() == null)) {

			throw new IllegalStateException("camera not ready");
		}
	}

	private c_2 getCameraCallback() {
		return cameraRef.get();
	}

	@Override
	protected void publishPublishingSetting(final boolean is_publishing) throws JSONException {
		super.publishPublishingSetting(is_publishing);
	}

	/**
	 * 配信用エンコーダーのコールバック
	 */
	private final H264PipelineEncoder.EncoderListener encoderCallback
		= new H264PipelineEncoder.EncoderListener() {

		@Override
		public void onStarted(final H264PipelineEncoder encoder) {
		}

		// Passes each new output format to the publisher as codec-specific data, but only when the
		// publisher is a UVCPublisher.
		@Override
		public void onFormatChanged(final H264PipelineEncoder encoder, final MediaFormat outputFormat) {
			final IFramePublisher publisher = framePublisher;
			if (publisher instanceof UVCPublisher) {
				((UVCPublisher)publisher).setCSD(outputFormat);
			}
		}

		@Override
		public void onStopped(final H264PipelineEncoder encoder) {
		}
	};

	/** CSDが取得できるまで定期的に確認して配信側へ渡す */
	private final Runnable csdChecker = new Runnable() {
		@Override
		public void run() {
			// Started once from startPublishingDevice. It reposts itself every 500 ms until the
			// transcode encoder's output format holds both csd-0 and csd-1, then passes it to the
			// publisher once. It stops when the publisher is gone, when setCSD throws or when
			// posting fails, and stopPublishingDevice cancels it.
			final IFramePublisher publisher = framePublisher;
			if (publisher != null) {
				final MediaFormat format = videoEncoder != null ? videoEncoder.getOutputFormat() : null;
				if ((format != null) && format.containsKey("csd-0") && format.containsKey("csd-1")) {
					try {
						((UVCPublisher)publisher).setCSD(format);
						return;
					} catch (final Exception e) {
						Log.w(TAG, e);
					}
				} else {
					try {
						postTaskDelayed(this, 500);
						return;
					} catch (final IllegalStateException e) {
						Log.w(TAG, e);
					}
				}
			}
		}
	};

	/**
	 * トランスコードした動画の録画処理
	 */
	protected com.serenegiant.media.RecordingEncoder2.EncoderListener recorderCallback
		= new com.serenegiant.media.RecordingEncoder2.EncoderListener() {

		// Every success path returns early, so the reportError at the end runs only after a
		// RecordingException: a failed surface registration, or an unexpected VideoEncoder type.
		@Override
		public void onPrepared(final com.serenegiant.media.RecordingEncoder2 encoder) {
			RecordingException error = null;
			final Encoder video_enc = encoder.getVideoEncoder();
			try {
				if (video_enc instanceof PipelinedVideoEncoder) {
					return;
				} else if (video_enc instanceof h0) {
					// For h0, the recorder's input surface is added as a preview output the first
					// time it appears. PipelinedVideoEncoder needs no surface, and a plain VideoEncoder is rejected.
					if (recordingSurface == null) {
						final Surface surface = encoder.getInputSurface();
						if (surface != null) {
							recordingSurface = surface;
							try {
								addPreviewSurface(surface, getTargetFps());
								return;
							} catch (final Exception e) {
								recordingSurface = null;
								throw new RecordingException(e);
							}
						} else {
							return;
						}
					} else {
						return;
					}
				} else if (video_enc instanceof VideoEncoder) {
					recordingSurface = null;
					throw new RecordingException("unknown video encoder " + video_enc);
				} else {
					return;
				}
			} catch (final RecordingException e) {
				error = e;
			}
			reportError(0, -2000, error);
			try {
				setRecording(true);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}

		@Override
		public void onError(final Exception e) {
			// The error is reported as a RecordingException, and recording is finished 10 ms later
			// from a posted task rather than inside this callback.
			reportError(0, -2000,
				!(e instanceof RecordingException) ? new RecordingException(e) : e);
			postTaskDelayed(new Runnable() {
				@Override
				public void run() {
					finishRecordingDevice();
				}
			}, 10);
		}

		@Override
		public void onStarted(final com.serenegiant.media.RecordingEncoder2 encoder) {
		}

		@Override
		public void onStopped(final com.serenegiant.media.RecordingEncoder2 encoder) {
			// A stop flagged by isFinished() is reported as oversized when the output file counts as large,
			// and as storage full otherwise.
			if ((encoder instanceof FileRecorder)
				&& ((FileRecorder)encoder).isFinished()) {

				reportError(0, -2000,
					RecordingHelper.isLargeFile(encoder.getOutputFile())
						? new ExceedMaxFileSizeException("File size exceed limit")
						: new StorageFullException("Free space is too low"));
			}
			// The encoders are detached and recordingSession cleared at once. The finished session
			// is released one second later in a posted task, which also stops calibration and
			// calls prepare.
			stopEncoders();
			final com.serenegiant.media.RecordingEncoder2 finished = recordingSession;
			recordingSession = null;
			try {
				postTaskDelayed(new Runnable() {
					@Override
					public void run() {
						if (finished != null) {
							try {
								finished.release();
							} catch (final Exception e) {
								Log.w(TAG, e);
							}
						}
						stopCalibrationSafely();
						prepare();
					}
				}, 1000);
			} catch (final IllegalStateException e) {
				Log.w(TAG, e);
			}
			// finishRecording runs only when isReady() is true.
			if (isReady()) {
				finishRecording();
			}
		}
	};

	/**
	 * 録画の停止処理
	 */
	@Override
	protected void finishRecordingDevice() {
		// This does not clear recordingSession; only recorderCallback.onStopped and startEncoder's
		// failure path do. Calibration is stopped after the lock is released.
		synchronized (lock) {
			stopEncoders();
			// stop() is called only when the session reports isRecording() or has started.
			if ((recordingSession != null)
				&& (recordingSession.isRecording() || recordingSession.isStarted())) {

				try {
					recordingSession.stop();
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
		stopCalibrationSafely();
	}

	/**
	 * 録画用のPipeline/Surface/エンコーダーを解放
	 */
	private void stopEncoders() {
		// Each resource is read into a local and its field cleared before release, so a second
		// call finds nothing to release. Pending frame notifications are cancelled first.
		cancelTask(frameAvailableRunnable);
		final IPipeline pipeline = recordingPipeline;
		recordingPipeline = null;
		if (pipeline != null) {
			distributePipeline.removePipeline(pipeline);
			pipeline.stop();
			pipeline.release();
		}
		final Surface surface = recordingSurface;
		if (surface != null) {
			removeSurface(surface);
			recordingSurface = null;
		}
		// Only the PipelinedVideoEncoder was attached to recordDistributor (in createEncoder), so only it is
		// detached.
		if (mediaEncoder instanceof PipelinedVideoEncoder) {
			recordDistributor.removePipeline(((PipelinedVideoEncoder)mediaEncoder).getPipeline());
		}
		mediaEncoder = null;
	}

	/**
	 * カメラのPipelineを解放
	 */
	@Override
	protected void releaseDevice() {
		// The control is taken and cleared under lock but released outside it.
		final UVCPipeline pipeline;
		synchronized (lock) {
			pipeline = mControl;
			mControl = null;
		}
		if (pipeline != null) {
			pipeline.release();
		}
	}

	/**
	 * Rechecks USB permission. When permission is gained, saved controls are pushed and the sensor
	 * pauses. When it is lost, the sensor pauses, reverts to default settings for the next open
	 * and clears notifications. With no change, it returns without pausing. Without a helper,
	 * permission is set to 0 and the sensor pauses.
	 */
	@Override
	public void pause() {
		final boolean had_permission = hasSensorPermission();
		final c_2 callback = getCameraCallback();
		if (callback != null) {
			final UsbDevice perm = findUsbDevice(getPriority());
			setValueAndCheck(
				callback.b(perm) ? 2 : 0,
				-3);
			final boolean has_permission = hasSensorPermission();
			if (has_permission && !had_permission) {
				pushControls();
			} else if (!has_permission && had_permission) {
				super.pause();
				defaultSettings = true;	// パーミッションがなくなったらカメラ設定は既定値に戻す
				clearNotify();
				return;
			} else {
				return;
			}
		} else {
			setValueAndCheck(0, -3);
		}
		super.pause();
	}

	/**
	 * Each of these lifecycle overrides calls the base first and then re-announces resolution and
	 * frame rate, so the read-only flags follow the new state.
	 */
	@Override
	public void onSync() {
		super.onSync();
		notifyControlsChanged();
	}

	@Override
	public void setRecording(final boolean recording) {
		super.setRecording(recording);
		notifyControlsChanged();
	}

	@Override
	public void startRecordingFromInfo(final RecordingInfo info) throws RecordingException {
		super.startRecordingFromInfo(info);
		notifyControlsChanged();
	}

	@Override
	public void onReset() {
		super.onReset();
		notifyControlsChanged();
	}

	@Override
	public void stopRecording() {
		super.stopRecording();
		notifyControlsChanged();
	}

	/**
	 * Control re-announcement runs later as a posted task, and only while the controller is ready.
	 */
	@Override
	protected void refreshState(final boolean force) throws JSONException {
		super.refreshState(force);
		if (isControllerReady()) {
			postTask(applyControlsRunnable);
		}
	}

	@Override
	@SuppressLint("SwitchIntDef")
	protected void startCalibrationDevice() throws IOException {
		final UVCPipeline pipeline = mControl;
		// Without a control the frame type is 0, which takes the default branch; startVideoEncoder
		// then fails its readiness check.
		final int frameType = pipeline != null ? pipeline.getCurrentRawFrameType() : 0;
		switch (frameType) {
		// The two H264 raw frame types go to recordDistributor unchanged. Every other type is
		// re-encoded by startVideoEncoder, whose output then feeds recordDistributor.
		case IUVCCamera.RAW_FRAME_H264:
		case IUVCCamera.RAW_FRAME_FRAME_H264:
			// エンコード済みの映像はそのまま分配する
			distributePipeline.addPipeline(recordDistributor);
			break;
		default:
			startVideoEncoder();
			break;
		}
	}

	/**
	 * Does nothing when a publisher already exists. With transcoding on, calibration starts and
	 * the publisher hangs off recordDistributor, so it receives encoded H.264.
	 */
	@Override
	protected void startPublishingDevice() {
		if (framePublisher == null) {
			if (isH264Transcode()) {
				startCalibration();
				try {
					framePublisher = new UVCPublisher(getPublishController(), getName(), 1);
					// Runs once synchronously; if no codec data is ready yet, it reposts itself.
					csdChecker.run();
					framePublisher.start();
					recordDistributor.addPipeline((IPipeline)framePublisher);
					return;
				} catch (final Exception e) {
					// If the transcode setup fails, the publisher made for it is stopped and
					// released with calibration, and publishing continues on the raw path below.
					Log.w(TAG, e);
					stopPublishingDevice();
				}
			}
			// Raw path: the publisher takes camera frames from distributePipeline. For formats
			// other than H.264 and VP8, the extended index is forced onto it, so its maximum rate
			// is set even when the index is unchanged.
			final Size current = findCurrentVideoSize();
			final VideoFrameType type = VideoFrameType.fromSize(current);
			framePublisher = new UVCPublisher(getPublishController(), getName(), 1);
			framePublisher.setPtsOffset(syncOffset, syncDrift);
			if ((type != VideoFrameType.VIDEO_FRAME_FORMAT_H264) && (type != VideoFrameType.VIDEO_FRAME_FORMAT_VP8)) {
				setExtraFrameRate(frameRateIndex, true);
			}
			framePublisher.start();
			distributePipeline.addPipeline((IPipeline)framePublisher);
		}
	}

	/**
	 * The publisher is removed from both distributors, since either one may hold it depending on
	 * the path chosen. Removal errors are logged and stop and release still run. Calibration is
	 * stopped even when no publisher existed.
	 */
	@Override
	protected void stopPublishingDevice() {
		cancelTask(csdChecker);
		final IFramePublisher publisher = framePublisher;
		if (publisher != null) {
			try {
				recordDistributor.removePipeline((IPipeline)publisher);
				distributePipeline.removePipeline((IPipeline)framePublisher);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			framePublisher.stop();
			framePublisher.release();
			framePublisher = null;
		}
		stopCalibrationSafely();
	}

	/**
	 * Undoes both startCalibrationDevice paths. It detaches recordDistributor from the camera
	 * stream, removes the encoder's surface from the renderer, then disconnects, stops and
	 * releases the transcode encoder.
	 */
	@Override
	protected void stopCalibrationDevice() {
		distributePipeline.removePipeline(recordDistributor);
		final Surface surface = encoderSurface;
		encoderSurface = null;
		if (surface != null) {
			removeSurface(surface);
		}
		final com.serenegiant.usb.uvc.PipelineController encoder = videoEncoder;
		videoEncoder = null;
		if (encoder != null) {
			try {
				encoder.setPipeline(null);
				encoder.stop();
				encoder.release();
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Skipped while recording. It opens the camera if needed and starts the control, and a control
	 * that rejects start is released and dropped. IOExceptions become UVCInternalSystemException.
	 * Anything else calls setValueAndCheck(0, -2) and is rethrown as IllegalStateException with
	 * only the message.
	 */
	@Override
	protected void initDevice() throws UVCInternalSystemException {
		if (!isRecording()) {
			try {
				openDevice();
				if (mControl != null) {
					try {
						mControl.start();		// カメラを開始
					} catch (final IllegalArgumentException e) {
						Log.w(TAG, e);
						mControl.release();
						mControl = null;
						throw e;
					}
				} else {
					throw new IllegalStateException("unexpectedly mControl is null");
				}
			} catch (final IOException e) {
				throw new UVCInternalSystemException(e);
			} catch (final Exception e) {
				setValueAndCheck(0, -2);
				throw new IllegalStateException(e.getMessage());
			}
		}
	}

	@Override
	public void release() {
		// カメラデバイス/プレビュー解放処理
		final boolean released = isReleased();
		try {
			// The camera and preview are stopped first; super.release runs even when this throws.
			if (!released) {
				stopControl();
				try {
					// A short pause after stopping the camera and before the base release; an
					// interrupt only shortens it.
					Thread.sleep(10);
				} catch (final InterruptedException e) {
					// ignore
				}
			}
		} finally {
			super.release();
		}
		// The distributors go last: super.release finishes a running recording through them.
		if (!released) {
			distributePipeline.release();
			ptsPipeline.release();
			recordDistributor.release();
		}
	}

	/**
	 * While disconnected, on default settings and with permission, it schedules a start/stop of
	 * the sensor 100 ms later instead of pushing. The base pushControls runs only when connected.
	 */
	@Override
	protected void pushControls() {
		if (!isConnected()) {
			if (defaultSettings && hasSensorPermission()) {
				try {
					postTaskDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								startSensorSafely();
								stopRecordingSafely();
							} catch (final Exception e) {
								Log.w(TAG, e);
							}
						}
					}, 100);
				} catch (final IllegalStateException e) {
					Log.w(TAG, e);
				}
			}
		}
		if (isConnected()) {
			super.pushControls();
		}
	}

	/**
	 * Builds one control's JSON from its limits and sends it with the given read-only flag.
	 * Unknown ids are only logged, but failures while building or sending become RuntimeException,
	 * which the callers in applyControlsRunnable and dispatchControl catch.
	 */
	@Override
	public void setOption(final int ctrlId, final boolean readonly) {
		final String name = UVCConst.getControlName(ctrlId);
		final ICameraCtrlFunc func = UVCConst.getCtrlFunc(ctrlId);
		if (!TextUtils.isEmpty(name) && (func != null)) {
			try {
				final JSONObject json = buildFunctionJson(requireContext(), ctrlId, func.getControlLimits(this));
				if (json != null) {
					json.put("readonly", readonly);
					sendUpdate(ctrlId, json);
				}
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			Log.d(TAG, String.format(Locale.US, "unknown ctrl:0x%08x", ctrlId));
		}
	}

	/**
	 * Both masks go through the quirk handling above; requireControl repeats the readiness check
	 * and throws if the control is missing.
	 */
	@Override
	public long getSupportedCtrl() {
		synchronized (lock) {
			checkCameraReady();
			return getSupportedControls(requireControl());
		}
	}

	@Override
	public long getSupportedProc() {
		synchronized (lock) {
			checkCameraReady();
			return getSupportedProcs(requireControl());
		}
	}

	/**
	 * The ICameraControl accessors from here on either hold lock and check readiness before
	 * forwarding to mControl, or combine two such accessors, so each throws IllegalStateException
	 * when no camera is open.
	 */
	@Override
	public boolean getAnalogVideoLockState() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAnalogVideoLockState();
		}
	}

	@Override
	public boolean getAnalogVideoLockStateDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAnalogVideoLockStateDef();
		}
	}

	@Override
	public FuncMaxMinDef getAnalogVideoLockStateInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAnalogVideoLockStateInfo();
		}
	}

	@Override
	public int getAnalogVideoStandard() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAnalogVideoStandard();
		}
	}

	@Override
	public int getAnalogVideoStandardDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAnalogVideoStandardDef();
		}
	}

	@Override
	public FuncMaxMinDef getAnalogVideoStandardInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAnalogVideoStandardInfo();
		}
	}

	@Override
	public boolean getAutoContrast() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoContrast();
		}
	}

	@Override
	public boolean getAutoContrastDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoContrastDef();
		}
	}

	@Override
	public FuncMaxMinDef getAutoContrastInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoContrastInfo();
		}
	}

	@Override
	public boolean getAutoFocus() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoFocus();
		}
	}

	@Override
	public boolean getAutoFocusDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoFocusDef();
		}
	}

	@Override
	public FuncMaxMinDef getAutoFocusInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoFocusInfo();
		}
	}

	@Override
	public boolean getAutoHue() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoHue();
		}
	}

	@Override
	public boolean getAutoHueDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoHueDef();
		}
	}

	@Override
	public FuncMaxMinDef getAutoHueInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoHueInfo();
		}
	}

	@Override
	public boolean getAutoWhiteBlance() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoWhiteBlance();
		}
	}

	@Override
	public boolean getAutoWhiteBlanceCompo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoWhiteBlanceCompo();
		}
	}

	@Override
	public boolean getAutoWhiteBlanceCompoDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoWhiteBlanceCompoDef();
		}
	}

	@Override
	public FuncMaxMinDef getAutoWhiteBlanceCompoInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoWhiteBlanceCompoInfo();
		}
	}

	@Override
	public boolean getAutoWhiteBlanceDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoWhiteBlanceDef();
		}
	}

	@Override
	public FuncMaxMinDef getAutoWhiteBlanceInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getAutoWhiteBlanceInfo();
		}
	}

	@Override
	public int getBacklightComp() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getBacklightComp();
		}
	}

	@Override
	public int getBacklightCompDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getBacklightCompDef();
		}
	}

	@Override
	public FuncMaxMinDef getBacklightCompInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getBacklightCompInfo();
		}
	}

	@Override
	public int getBrightness() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getBrightness();
		}
	}

	@Override
	public int getBrightnessDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getBrightnessDef();
		}
	}

	@Override
	public FuncMaxMinDef getBrightnessInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getBrightnessInfo();
		}
	}

	@Override
	public int getContrast() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getContrast();
		}
	}

	@Override
	public int getContrastDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getContrastDef();
		}
	}

	@Override
	public FuncMaxMinDef getContrastInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getContrastInfo();
		}
	}

	@Override
	public int getDigitalMultiplier() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getDigitalMultiplier();
		}
	}

	@Override
	public int getDigitalMultiplierDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getDigitalMultiplierDef();
		}
	}

	@Override
	public FuncMaxMinDef getDigitalMultiplierInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getDigitalMultiplierInfo();
		}
	}

	@Override
	public int getDigitalMultiplierLimit() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getDigitalMultiplierLimit();
		}
	}

	@Override
	public int getDigitalMultiplierLimitDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getDigitalMultiplierLimitDef();
		}
	}

	@Override
	public FuncMaxMinDef getDigitalMultiplierLimitInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getDigitalMultiplierLimitInfo();
		}
	}

	@Override
	public int getExposure() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposure();
		}
	}

	@Override
	public int getExposureDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposureDef();
		}
	}

	@Override
	public FuncMaxMinDef getExposureInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposureInfo();
		}
	}

	@Override
	public int getExposureMode() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposureMode();
		}
	}

	@Override
	public int getExposureModeDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposureModeDef();
		}
	}

	@Override
	public FuncMaxMinDef getExposureModeInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposureModeInfo();
		}
	}

	@Override
	public int getExposurePriority() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposurePriority();
		}
	}

	@Override
	public int getExposurePriorityDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposurePriorityDef();
		}
	}

	@Override
	public FuncMaxMinDef getExposurePriorityInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposurePriorityInfo();
		}
	}

	@Override
	public int getExposureRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposureRel();
		}
	}

	@Override
	public int getExposureRelDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getExposureRelDef();
		}
	}

	@Override
	public int getFocus() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getFocus();
		}
	}

	@Override
	public int getFocusDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getFocusDef();
		}
	}

	@Override
	public FuncMaxMinDef getFocusInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getFocusInfo();
		}
	}

	@Override
	public int getFocusRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getFocusRel();
		}
	}

	@Override
	public int getFocusRelDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getFocusRelDef();
		}
	}

	@Override
	public int getGain() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getGain();
		}
	}

	@Override
	public int getGainDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getGainDef();
		}
	}

	@Override
	public FuncMaxMinDef getGainInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getGainInfo();
		}
	}

	@Override
	public int getGamma() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getGamma();
		}
	}

	@Override
	public int getGammaDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getGammaDef();
		}
	}

	@Override
	public FuncMaxMinDef getGammaInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getGammaInfo();
		}
	}

	@Override
	public int getHue() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getHue();
		}
	}

	@Override
	public int getHueDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getHueDef();
		}
	}

	@Override
	public FuncMaxMinDef getHueInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getHueInfo();
		}
	}

	@Override
	public int getIris() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getIris();
		}
	}

	@Override
	public int getIrisDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getIrisDef();
		}
	}

	@Override
	public FuncMaxMinDef getIrisInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getIrisInfo();
		}
	}

	@Override
	public int getIrisRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getIrisRel();
		}
	}

	@Override
	public int getIrisRelDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getIrisRelDef();
		}
	}

	@Override
	public int getPan() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPan();
		}
	}

	@Override
	public int getPanDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPanDef();
		}
	}

	@Override
	public FuncMaxMinDef getPanInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPanInfo();
		}
	}

	@Override
	public int getPanRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPanRel();
		}
	}

	@Override
	public int getPanRelDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPanRelDef();
		}
	}

	/**
	 * Packs pan into the upper 16 bits and adds tilt: pan 3 and tilt 5 give (3 << 16) + 5 =
	 * 196613. The two reads take lock separately, so together they are not one atomic read.
	 */
	@Override
	public int getPanTilt() {
		checkCameraReady();
		return (getPan() << 16) + getTilt();
	}

	/**
	 * Same packing for the two defaults, which are also read under separate locks.
	 */
	@Override
	public int getPanTiltDef() {
		checkCameraReady();
		return (getPanDef() << 16) + getTiltDef();
	}

	@Override
	public int getPowerlineFrequency() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPowerlineFrequency();
		}
	}

	@Override
	public int getPowerlineFrequencyDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPowerlineFrequencyDef();
		}
	}

	@Override
	public FuncMaxMinDef getPowerlineFrequencyInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPowerlineFrequencyInfo();
		}
	}

	@Override
	public boolean getPrivacy() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPrivacy();
		}
	}

	@Override
	public boolean getPrivacyDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPrivacyDef();
		}
	}

	@Override
	public FuncMaxMinDef getPrivacyInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getPrivacyInfo();
		}
	}

	@Override
	public int getRoll() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getRoll();
		}
	}

	@Override
	public int getRollDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getRollDef();
		}
	}

	@Override
	public FuncMaxMinDef getRollInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getRollInfo();
		}
	}

	@Override
	public int getRollRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getRollRel();
		}
	}

	@Override
	public int getRollRelDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getRollRelDef();
		}
	}

	@Override
	public int getSaturation() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getSaturation();
		}
	}

	@Override
	public int getSaturationDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getSaturationDef();
		}
	}

	@Override
	public FuncMaxMinDef getSaturationInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getSaturationInfo();
		}
	}

	@Override
	public boolean getScanningMode() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getScanningMode();
		}
	}

	@Override
	public boolean getScanningModeDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getScanningModeDef();
		}
	}

	@Override
	public FuncMaxMinDef getScanningModeInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getScanningModeInfo();
		}
	}

	@Override
	public int getSharpness() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getSharpness();
		}
	}

	@Override
	public int getSharpnessDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getSharpnessDef();
		}
	}

	@Override
	public FuncMaxMinDef getSharpnessInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getSharpnessInfo();
		}
	}

	@Override
	public int getTilt() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getTilt();
		}
	}

	@Override
	public int getTiltDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getTiltDef();
		}
	}

	@Override
	public FuncMaxMinDef getTiltInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getTiltInfo();
		}
	}

	@Override
	public int getTiltRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getTiltRel();
		}
	}

	@Override
	public int getTiltRelDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getTiltRelDef();
		}
	}

	@Override
	public int getWhiteBlance() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getWhiteBlance();
		}
	}

	@Override
	public int getWhiteBlanceCompo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getWhiteBlanceCompo();
		}
	}

	@Override
	public int getWhiteBlanceCompoDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getWhiteBlanceCompoDef();
		}
	}

	@Override
	public FuncMaxMinDef getWhiteBlanceCompoInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getWhiteBlanceCompoInfo();
		}
	}

	@Override
	public int getWhiteBlanceDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getWhiteBlanceDef();
		}
	}

	@Override
	public FuncMaxMinDef getWhiteBlanceInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getWhiteBlanceInfo();
		}
	}

	@Override
	public int getZoom() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getZoom();
		}
	}

	@Override
	public int getZoomDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getZoomDef();
		}
	}

	@Override
	public FuncMaxMinDef getZoomInfo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getZoomInfo();
		}
	}

	@Override
	public int getZoomRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getZoomRel();
		}
	}

	@Override
	public int getZoomRelDef() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.getZoomRelDef();
		}
	}

	/**
	 * Resets forward to mControl and return its result unchanged. None of them update the values
	 * saved in preferences, so applyControls reapplies the saved value on the next open.
	 */
	@Override
	public boolean resetAnalogVideoLockState() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetAnalogVideoLockState();
		}
	}

	@Override
	public int resetAnalogVideoStandard() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetAnalogVideoStandard();
		}
	}

	@Override
	public boolean resetAutoContrast() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetAutoContrast();
		}
	}

	@Override
	public boolean resetAutoFocus() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetAutoFocus();
		}
	}

	@Override
	public boolean resetAutoHue() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetAutoHue();
		}
	}

	@Override
	public boolean resetAutoWhiteBlance() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetAutoWhiteBlance();
		}
	}

	@Override
	public boolean resetAutoWhiteBlanceCompo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetAutoWhiteBlanceCompo();
		}
	}

	@Override
	public int resetBacklightComp() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetBacklightComp();
		}
	}

	@Override
	public int resetBrightness() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetBrightness();
		}
	}

	@Override
	public int resetContrast() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetContrast();
		}
	}

	@Override
	public int resetDigitalMultiplier() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetDigitalMultiplier();
		}
	}

	@Override
	public int resetDigitalMultiplierLimit() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetDigitalMultiplierLimit();
		}
	}

	@Override
	public int resetExposure() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetExposure();
		}
	}

	@Override
	public int resetExposureMode() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetExposureMode();
		}
	}

	@Override
	public int resetExposurePriority() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetExposurePriority();
		}
	}

	@Override
	public int resetExposureRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetExposureRel();
		}
	}

	@Override
	public int resetFocus() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetFocus();
		}
	}

	@Override
	public int resetFocusRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetFocusRel();
		}
	}

	@Override
	public int resetGain() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetGain();
		}
	}

	@Override
	public int resetGamma() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetGamma();
		}
	}

	@Override
	public int resetHue() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetHue();
		}
	}

	@Override
	public int resetIris() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetIris();
		}
	}

	@Override
	public int resetIrisRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetIrisRel();
		}
	}

	@Override
	public int resetPan() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetPan();
		}
	}

	@Override
	public int resetPanRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetPanRel();
		}
	}

	/**
	 * Packs the two reset results the same way as getPanTilt.
	 */
	@Override
	public int resetPanTilt() {
		checkCameraReady();
		return (resetPan() << 16) + resetTilt();
	}

	@Override
	public int resetPowerlineFrequency() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetPowerlineFrequency();
		}
	}

	@Override
	public boolean resetPrivacy() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetPrivacy();
		}
	}

	@Override
	public int resetRoll() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetRoll();
		}
	}

	@Override
	public int resetRollRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetRollRel();
		}
	}

	@Override
	public int resetSaturation() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetSaturation();
		}
	}

	@Override
	public boolean resetScanningMode() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetScanningMode();
		}
	}

	@Override
	public int resetSharpness() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetSharpness();
		}
	}

	@Override
	public int resetTilt() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetTilt();
		}
	}

	@Override
	public int resetTiltRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetTiltRel();
		}
	}

	@Override
	public int resetWhiteBlance() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetWhiteBlance();
		}
	}

	@Override
	public int resetWhiteBlanceCompo() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetWhiteBlanceCompo();
		}
	}

	@Override
	public int resetZoom() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetZoom();
		}
	}

	@Override
	public int resetZoomRel() {
		synchronized (lock) {
			checkCameraReady();
			return mControl.resetZoomRel();
		}
	}

	/**
	 * Setters write to the camera only. Unlike dispatchControl they save nothing, so applyControls
	 * does not reapply the change on the next open.
	 */
	@Override
	public boolean setAnalogVideoLockState(final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setAnalogVideoLockState(state);
		}
	}

	@Override
	public int setAnalogVideoStandard(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setAnalogVideoStandard(value);
		}
	}

	@Override
	public boolean setAutoContrast(final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setAutoContrast(state);
		}
	}

	@Override
	public boolean setAutoFocus(final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setAutoFocus(state);
		}
	}

	@Override
	public boolean setAutoHue(final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setAutoHue(state);
		}
	}

	@Override
	public boolean setAutoWhiteBlance(final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setAutoWhiteBlance(state);
		}
	}

	@Override
	public boolean setAutoWhiteBlanceCompo(final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setAutoWhiteBlanceCompo(state);
		}
	}

	@Override
	public int setBacklightComp(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setBacklightComp(value);
		}
	}

	@Override
	public int setBrightness(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setBrightness(value);
		}
	}

	@Override
	public int setContrast(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setContrast(value);
		}
	}

	@Override
	public int setDigitalMultiplier(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setDigitalMultiplier(value);
		}
	}

	@Override
	public int setDigitalMultiplierLimit(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setDigitalMultiplierLimit(value);
		}
	}

	@Override
	public int setExposure(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setExposure(value);
		}
	}

	@Override
	public int setExposureMode(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setExposureMode(value);
		}
	}

	@Override
	public int setExposurePriority(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setExposurePriority(value);
		}
	}

	@Override
	public int setExposureRel(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setExposureRel(value);
		}
	}

	@Override
	public int setFocus(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setFocus(value);
		}
	}

	@Override
	public int setFocusRel(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setFocusRel(value);
		}
	}

	@Override
	public int setGain(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setGain(value);
		}
	}

	@Override
	public int setGamma(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setGamma(value);
		}
	}

	@Override
	public int setHue(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setHue(value);
		}
	}

	@Override
	public int setIris(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setIris(value);
		}
	}

	@Override
	public int setIrisRel(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setIrisRel(value);
		}
	}

	@Override
	public int setPan(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setPan(value);
		}
	}

	@Override
	public int setPanRel(final int value, final int speed) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setPanRel(value, speed);
		}
	}

	/**
	 * Sets pan and then tilt under separate locks and packs the two returned values as getPanTilt
	 * does.
	 */
	@Override
	public int setPanTilt(final int pan, final int tilt) {
		checkCameraReady();
		return (setPan(pan) << 16) + setTilt(tilt);
	}

	@Override
	public int setPowerlineFrequency(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setPowerlineFrequency(value);
		}
	}

	@Override
	public boolean setPrivacy(final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setPrivacy(state);
		}
	}

	@Override
	public int setRoll(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setRoll(value);
		}
	}

	@Override
	public int setRollRel(final int value, final int speed) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setRollRel(value, speed);
		}
	}

	@Override
	public int setSaturation(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setSaturation(value);
		}
	}

	@Override
	public boolean setScanningMode(final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setScanningMode(state);
		}
	}

	@Override
	public int setSharpness(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setSharpness(value);
		}
	}

	@Override
	public int setTilt(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setTilt(value);
		}
	}

	@Override
	public int setTiltRel(final int value, final int speed) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setTiltRel(value, speed);
		}
	}

	@Override
	public int setWhiteBlance(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setWhiteBlance(value);
		}
	}

	@Override
	public int setWhiteBlanceCompo(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setWhiteBlanceCompo(value);
		}
	}

	@Override
	public int setZoom(final int value) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setZoom(value);
		}
	}

	@Override
	public int setZoomRel(final int value, final boolean state) {
		synchronized (lock) {
			checkCameraReady();
			return mControl.setZoomRel(value, state);
		}
	}

}
