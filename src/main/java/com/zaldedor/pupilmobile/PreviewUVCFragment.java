/*
 * Shows live video from a UVC sensor, obtained from MainActivity in onAttach, by attaching the
 * camera view's surface to the sensor as an output. Attaching, detaching and swapping the surface
 * run as Runnables on a worker thread. stopSensor and resumePreview cancel the opposing queued
 * task before posting their own, and surfaceLock guards previewSurface while it is swapped. A
 * setting change either writes a UVC control value, rolling it back on failure, or reconfigures
 * the preview size and decoding mode.
 */
package com.zaldedor.pupilmobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import lib.common.utils.ValueHelper;

import com.zaldedor.exceptions.CameraException;
import com.zaldedor.pupilmobile.databinding.FragmentPreviewUvcBinding;
import com.zaldedor.sensor.CameraSettings;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.DeviceInfoUVC;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.ICameraCtrlFunc;
import com.zaldedor.sensor.ISensor;
import com.zaldedor.sensor.UVCConst;
import com.zaldedor.sensor.UVCSensor;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.widget.CameraViewInterface;
import com.serenegiant.camera.Size;
import com.serenegiant.usb.uvc.PreviewMode;
import com.serenegiant.usb.uvc.IUVCCamera;

/**
 * UVCカメラプレビュー
 *
 */
public class PreviewUVCFragment extends PreviewBaseFragment {
	private final static String TAG = PreviewUVCFragment.class.getSimpleName();

// MARK: ViewDataBinding

	private FragmentPreviewUvcBinding binding;
// MARK: Fields

	/** 設定値を書き戻している間は設定変更通知を無視する */
	private boolean applyingSetting;

	/**
	 * previewSurfaceの排他制御用
	 */
	private final Object surfaceLock = new Object();

	/** プレビューの表示先に接続しているUVCセンサーのサーフェス */
	private Surface previewSurface;

	/**
	 * プレビュー用サーフェスをセンサーから取り外す
	 */
	private final Runnable stopPreviewTask = new Runnable() {
		@Override
		public void run() {
			// Detaches the surface under surfaceLock and then calls startRecording on the sensor.
			// Exceptions are only logged, so if removeSurface throws, previewSurface keeps its old
			// value.
			if (sensor != null) {
				try {
					synchronized (surfaceLock) {
						((UVCSensor) sensor).removeSurface(previewSurface);
						previewSurface = null;
					}
					sensor.startRecording();
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
	};

	/**
	 * センサ出力をプレビュー用ポートに接続
	 */
	private final Runnable startPreviewTask = new Runnable() {
		@Override
		public void run() {
			if (sensor != null) {
				try {
					// onSync runs before the surface is attached. On any failure the catch calls
					// startRecording, drops the sensor reference and pops this fragment, so later
					// tasks see a null sensor and do nothing.
					sensor.onSync();
					synchronized (surfaceLock) {
						previewSurface = binding.cameraView.getSurface();
						((UVCSensor) sensor).addSurface(previewSurface, false, 30);
					}
				} catch (final Exception e) {
					Log.w(TAG, e);
					try {
						sensor.startRecording();
					} catch (final Exception e1) {
						Log.w(TAG, e1);
					}
					sensor = null;
					previewSurface = null;
					popBackStack();
				}
			}
		}
	};

	/**
	 * プレビュー用サーフェスが変わっていればセンサーに接続し直す
	 */
	private final Runnable updateSurfaceTask = new Runnable() {
		@Override
		public void run() {
			// The surface is read outside the lock. It is swapped only when it differs by identity
			// from the attached one and the sensor is previewing, with the old surface removed
			// before the new one is added.
			final Surface surface = binding.cameraView.getSurface();
			synchronized (surfaceLock) {
				if ((previewSurface != surface)
					&& (sensor != null) && sensor.getStatus().isPreviewing()) {

					Log.w(TAG, "preview surface changed:");
					try {
						((UVCSensor) sensor).removeSurface(previewSurface);
						((UVCSensor) sensor).addSurface(surface, false, 30);
						previewSurface = surface;
					} catch (final Exception e) {
						Log.w(TAG, e);
						previewSurface = null;
						popBackStack();
					}
				}
			}
		}
	};

	/**
	 * onSurfaceCreated stops a running preview and onSurfaceDestroyed resumes a stopped one, while
	 * onSurfaceChanged only queues the identity check in updateSurfaceTask.
	 */
	private final CameraViewInterface.Callback surfaceCallback = new CameraViewInterface.Callback() {
		@Override
		public void onSurfaceCreated(final CameraViewInterface view, final Surface surface) {
			if ((sensor != null) && sensor.getStatus().isPreviewing()) {
				stopSensor();
			}
		}

		@Override
		public void onSurfaceChanged(final CameraViewInterface view, final Surface surface, final int width, final int height) {
			postToWorker(updateSurfaceTask);
		}

		@Override
		public void onSurfaceDestroyed(final CameraViewInterface view, final Surface surface) {
			if ((sensor != null) && !sensor.getStatus().isPreviewing()) {
				resumePreview();
			}
		}

	};

	/**
	 * UVCセンサーのプレビューを停止する
	 */
	@Override
	protected void stopSensor() {
		// Pending start and update tasks are cancelled first, so a queued start cannot reattach a
		// surface after the stop task has detached it.
		cancelWorkerTask(startPreviewTask);
		cancelWorkerTask(updateSurfaceTask);
		if (sensor != null) {
			try {
				postToWorker(stopPreviewTask);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * UVCセンサーのプレビューを再開する
	 */
	protected void resumePreview() {
		// This mirrors stopSensor: a queued stop is cancelled so it cannot detach the surface that
		// the start task is about to attach.
		cancelWorkerTask(stopPreviewTask);
		cancelWorkerTask(updateSurfaceTask);
		postToWorker(startPreviewTask);
	}

// MARK: Public static methods

	public static PreviewUVCFragment newInstance(final DeviceInfo deviceInfo) {
		final PreviewUVCFragment fragment = new PreviewUVCFragment();
		fragment.buildArguments(deviceInfo);
		return fragment;
	}

// MARK: Lifecycle methods

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		binding = DataBindingUtil.inflate(
			createThemedInflater(inflater, R.style.AppTheme_Preview),
			R.layout.fragment_preview_uvc,
			container,
			false);
		// The view is fixed at 16:9, for example 1280x720, and binding the callback routes surface
		// events to surfaceCallback.
		binding.cameraView.setAspectRatio(16.0f / 9.0f);
		binding.setCallback(surfaceCallback);
		return binding.getRoot();
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// Only a UVCSensor from MainActivity is kept, and if sensor is still null afterwards the
		// fragment pops itself.
		if (context instanceof MainActivity) {
			final IBaseSensor sensor = ((MainActivity) context).getSensorFor(deviceInfo);
			if (sensor instanceof UVCSensor) {
				this.sensor = (ISensor) sensor;
			}
		}
		if (sensor == null) {
			popBackStack();
		}
	}

	@Override
	protected void onDeviceSettingChanged(final DeviceSetting<?> setting) {
		super.onDeviceSettingChanged(setting);
		// While a rolled-back value is being saved, the change notification it causes returns here
		// without touching the camera.
		if (applyingSetting) return;	//何もしない
		final Activity activity = getActivity();
		if ((activity == null) || activity.isFinishing()) return;

		final String key = setting.getKey();
		if (!TextUtils.isEmpty(key)) {
			if (key.startsWith("app_key_uvc_setting")) {
				// プレフィックスと区切り文字の後ろに16進数のコントロールIDが続く
				final int id = (int) Long.parseLong(key.substring(20), 16);
				final ICameraCtrlFunc func = UVCConst.getCtrlFunc(id);
				if (func != null) {
					if (sensor instanceof UVCSensor) {
						// The current value is read first so it can be restored. If the write or
						// setOption fails, the error is shown for 5000 ms and both the stored
						// setting and the camera control are set back to prevValue.
						final int prevValue = func.getControlValue((UVCSensor) sensor);
						final int value = ValueHelper.asInt(setting.getValue(), 0);
						try {
							func.setControlValue((UVCSensor) sensor, value);
							// setOption receives true only when the id is 8 and the sensor reports
							// frame-rate control support.
							sensor.setOption(id, (id == 8) && ((UVCSensor)sensor).supportsFrameRateControl());
						} catch (final Exception e) {
							final CameraException ce = UVCConst.toCameraException(activity, id, value, e);
							Log.w(TAG, e);
							showError(ce, 5000L);
							applyingSetting = true;
							try {
								setting.saveValue(activity, prevValue, false);
								func.setControlValue((UVCSensor) sensor, prevValue);
							} catch (final Exception e1) {
								Log.w(TAG, e1);
							} finally {
								applyingSetting = false;
							}
						}
					}
				}
			} else
			if ("app_key_uvc_resolution".equals(key)
				|| "app_key_uvc_current_size".equals(key)
				|| "app_key_bandwidth_factor".equals(key)) {

				// All three size-related keys lead to the same asynchronous reconfiguration.
				updateResolution(setting);
			}
		}
	}

	/**
	 * The preferred size comes from CameraSettings. The surface is detached and rendering paused
	 * only when no size is set yet or the frame type changes. A change that keeps the same type
	 * just calls setPreviewSize and leaves the surface attached.
	 */
	private void updateResolution(final DeviceSetting<?> setting) {
		postToWorker(() -> {
			if (sensor instanceof UVCSensor) {
				final Size size = CameraSettings.getPreferredSize(requireActivity(), (DeviceInfoUVC) sensor.getDeviceInfo());
				final Size prevSize = ((UVCSensor)sensor).getCurrentVideoSize();
				final boolean needRestart = (prevSize == null) || (size.frameType != prevSize.frameType);
				if (needRestart) {
					if (previewSurface != null) {
						((UVCSensor) sensor).removeSurface(previewSurface);
						previewSurface = null;
					}
					binding.cameraView.pauseRendering();	//一旦レンダリングを終了させる
				}
				try {
					final PreviewMode mode;
					// Each frame type maps to a decoding mode, and any type not listed falls back
					// to the MJPEG GPU mode. A failing setPreviewSize is only logged.
					switch (size.frameType) {
						case IUVCCamera.RAW_FRAME_MJPEG:
							mode = PreviewMode.PREVIEW_MJPEG_GPU;
							break;
						case IUVCCamera.RAW_FRAME_H264:
						case IUVCCamera.RAW_FRAME_FRAME_H264:
							mode = PreviewMode.PREVIEW_H264_MEDIACODEC;
							break;
						case IUVCCamera.RAW_FRAME_VP8:
						case IUVCCamera.RAW_FRAME_FRAME_VP8:
							mode = PreviewMode.PREVIEW_VP8_MEDIACODEC;
							break;
						case IUVCCamera.RAW_FRAME_UNCOMPRESSED_YUYV:
							mode = PreviewMode.PREVIEW_YUYV_GPU_RGBA;
							break;
						default:
							mode = PreviewMode.PREVIEW_MJPEG_GPU;
							break;
					}
					((UVCSensor) sensor).setPreviewSize(mode, size.width, size.height, size.getCurrentFrameRate());
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				if (needRestart) {
					// フレームタイプが変わったのでプレビュー用のSurfaceも再設定する
					binding.cameraView.resumeRendering();
					// If reattaching fails or the view has no surface yet, startPreviewTask is
					// retried after 1000 ms.
					if (binding.cameraView.hasSurface()) {
						synchronized (surfaceLock) {
							try {
								previewSurface = binding.cameraView.getSurface();
								((UVCSensor) sensor).addSurface(previewSurface, false, 30);
							} catch (final Exception e) {
								Log.w(TAG, "updateResolution:failed to add surface, " + e.getMessage());
								previewSurface = null;
								postToWorkerDelayed(startPreviewTask, 1000L);
							}
						}
					} else {
						Log.w(TAG, "updateResolution: unexpectedly there is no preview surface,restart later");
						postToWorkerDelayed(startPreviewTask, 1000L);
					}
				}
			}
		});
	}

	/**
	 * プレビューのレンダリングを一旦停止する
	 */
	@Override
	protected void cancelTimeout() {
		// Rendering pauses before the base class handles the cancellation.
		binding.cameraView.pauseRendering();
		super.cancelTimeout();
	}

	/**
	 * レンダリングを再開し、サーフェスがあればUVCセンサーのプレビューを再開する
	 */
	@Override
	protected void startTimeout() {
		// Rendering resumes after the base class starts the timeout. The preview is restarted only
		// when the view already has a surface; otherwise this method posts no preview task.
		super.startTimeout();
		binding.cameraView.resumeRendering();
		if (binding.cameraView.hasSurface()) {
			resumePreview();
		}
	}
}
