/*
 * Shows the general settings screen: the device node name, app and protocol version text, a switch
 * for saving recordings to a folder granted through the Storage Access Framework (SAF), help
 * links, the license screen and app termination. Turning the switch on stores the flag and asks
 * for confirmation. Confirming in onConfirmResult requests SAF access, and the answer is handled
 * in onActivityResult. Any decline or failed grant goes through resetSaveLocation, which clears
 * the flag and the grant. updateSaveLocationText rebuilds the location summary from the flag, the
 * permission and the resolved directory. The node name is written back to preferences in
 * cancelTimeout.
 */
package com.zaldedor.pupilmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.common.utils.SafUtils;
import lib.common.utils.UriUtils;
import com.zaldedor.dialog.ConfirmDialogFragmentV4;
import com.zaldedor.pupilmobile.databinding.FragmentGeneralSettingsBinding;
import com.zaldedor.sensor.RecordingHelper;

import androidx.documentfile.provider.DocumentFile;

/**
 * 一般設定
 */
public class GeneralSettingFragment extends BaseFragment
	implements ConfirmDialogFragmentV4.ConfirmDialogListener {

	/**
	 * Log tag; the SAF request code below is used both as the onActivityResult request code and as
	 * the key passed to every SafUtils permission call.
	 */
	private static final String TAG = GeneralSettingFragment.class.getSimpleName();
	// request code for SAF(Storage Access Framework)
	private static final int REQUEST_SAF_WRITE = 12345;
	// request code for terminate confirmation
	private static final int REQUEST_TERMINATE = 97431;

	/**
	 * インスタンス生成
	 * @return GeneralSettingFragment
	 */
	public static GeneralSettingFragment newInstance() {
		// Reuses any existing arguments bundle, otherwise attaches an empty one, so getArguments()
		// is non-null afterwards.
		final GeneralSettingFragment fragment = new GeneralSettingFragment();
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Assigned in onCreateView; updateViews, the listeners and the posted runnables all
	 * dereference it, so they rely on the view having been created.
	 */
	private FragmentGeneralSettingsBinding binding;

	@Override
	protected void updateViews() {
		super.updateViews();
		// 録画中は保存先を変更できないようにする
		binding.enabledSwitch.setEnabled(!isRecording());
	}

	/**
	 * Returns false when the fragment is detached or the host does not implement IMainActivity,
	 * which leaves the switch enabled.
	 */
	protected boolean isRecording() {
		final FragmentActivity activity = getActivity();
		return (activity instanceof IMainActivity) && ((IMainActivity) activity).isRecording();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = DataBindingUtil.inflate(
			createThemedInflater(inflater, R.style.AppTheme_General),
			R.layout.fragment_general_settings,
			container, false);
		// The checked-change listener is attached through data binding here; resetSaveLocation
		// later swaps it directly on enabledSwitch.
		binding.setClickListener(navigationClickListener);
		binding.setCheckedChangeListener(saveLocationListener);
		// With no stored node name, the field shows AppConst.getDeviceName().
		final SharedPreferences prefs = requirePreferences();
		// for node name
		binding.nodeNameEdit.setText(prefs.getString("app_key_node_name", AppConst.getDeviceName()));	// ローカルのホスト名を設定する
		getActivity();
		binding.appText.setText(getString(R.string.general_setting_version_app,
			AppConst.getAppVersion(requireContext())));
		// FIXME ここの文字列をハードコーディングしないようにする
		binding.commspecText.setText(getString(R.string.general_setting_version_commspec, "v3"));
		// reset save location flag when SAF access is not granted
		final boolean found = SafUtils.hasPermission(requireContext(), REQUEST_SAF_WRITE)
			&& prefs.getBoolean("app_key_save_location", false);
		// If the grant is gone, the flag is forced to false even when it was true, so a revoked
		// grant never leaves a stale opt-in behind.
		if (!found) {
			prefs.edit().putBoolean("app_key_save_location", false).apply();
		}
		// Runs after the flag correction above, so the summary reflects the corrected value.
		updateSaveLocationText();
		return binding.getRoot();
	}

	@Override
	public void onActivityResult(int requestCode,
								 int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the SAF request is handled here; other request codes are left to the superclass
		// call above.
		if (requestCode == REQUEST_SAF_WRITE) {
			// handle the result of the SAF(Storage Access Framework) access request
			final Context context = requireContext();
			// The handler's result is true only when a Uri came back and a persistable grant was
			// taken for it (takePermission returned non-null).
			boolean result = SafUtils.handleOnResult(context, REQUEST_SAF_WRITE, resultCode, data,
				new SafUtils.ResultHandler() {
					@Override
					public boolean onResult(final int requestCode,
											final Uri uri, final Intent data) {

						boolean result = false;
						if (uri != null) {
							result = SafUtils.takePermission(context, REQUEST_SAF_WRITE, uri) != null;
							if (!result) {
								Log.w(TAG, "cant't get permanent permission");
							}
						}
						// The summary is refreshed even on failure; resetSaveLocation refreshes it
						// again after it reverts the switch.
						updateSaveLocationText();
						return result;
					}

					@Override
					public void onFailed(final int requestCode,
										 final Intent data) {
						// nothing to do
					}
			});
			// A false result covers both a cancelled picker and a grant that could not be taken;
			// either way the switch, flag and stored grant are reverted.
			if (!result) {
				// resetting save location to default
				resetSaveLocation();
			}
		}
	}

	/**
	 * The flag is written before the dialog opens, so it is true while confirmation is pending;
	 * declining reaches resetSaveLocation through onConfirmResult to undo it.
	 */
	private final CompoundButton.OnCheckedChangeListener
		saveLocationListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton,
									 boolean isChecked) {
			// saving state to the preference if the checked state changed
			requirePreferences().edit()
				.putBoolean("app_key_save_location", isChecked).apply();
			if (isChecked) {
				// confirm before requesting permission
				ConfirmDialogFragmentV4.newInstance(
						GeneralSettingFragment.this,
						REQUEST_SAF_WRITE,
						R.string.app_name,
						R.string.note_sd_has_limitation,
						null);
			} else {
				// resetting save location to default
				resetSaveLocation();
			}
		}
	};

	/**
	 * reset save location to default
	 */
	private void resetSaveLocation() {
		// The body runs in a later main-thread pass rather than inline, so when called from the
		// checked-change listener it executes after that callback returns.
		postToMainDelayed(new Runnable() {
			@Override
			public void run() {
				// remove onCheckedChangeListener to avoid invoking again
				binding.enabledSwitch.setOnCheckedChangeListener(null);
				// try/finally guarantees the listener is reattached even if requirePreferences,
				// requireContext (which throw when detached) or releasePermission fails.
				try {
					// reset to default
					binding.enabledSwitch.setChecked(false);
					requirePreferences().edit()
						.putBoolean("app_key_save_location", false).apply();
					// release saved permission
					SafUtils.releasePermission(requireContext(), REQUEST_SAF_WRITE);
				} finally {
					// restore onCheckedChangeListener
					binding.enabledSwitch.setOnCheckedChangeListener(saveLocationListener);
				}
				// update save location text
				updateSaveLocationText();
			}
		}, 0);
	}

	/**
	 * The custom path is used only when the flag is set, the SAF grant is held and
	 * findSaveDirectory returns a directory. Any exception there is logged and treated as "no
	 * custom path".
	 */
	private void updateSaveLocationText() {
		// for save location

		final SharedPreferences prefs = requirePreferences();
		final FragmentActivity context = requireActivity();
		String summary = null;
		if (prefs.getBoolean("app_key_save_location", false)) {
			try {
				// verify permission
				if (SafUtils.hasPermission(context, REQUEST_SAF_WRITE)) {
					final DocumentFile dir = RecordingHelper.findSaveDirectory(context);
					if (dir != null) {
						summary = UriUtils.getPath(context, dir.getUri());
					}
				}
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
		// Fallback: resolves the directory again and shows it with the "default with path"
		// wording. If that also yields nothing, the plain default string is shown in the post
		// below.
		if (TextUtils.isEmpty(summary)) {
			final DocumentFile dir = RecordingHelper.findSaveDirectory(context);
			if (dir != null) {
				summary = getString(R.string.general_setting_save_location_default_with_path,
					UriUtils.getPath(context, dir.getUri()));
			}
		}
		// update save location text
		final String finalText = summary;
		// The view is only touched inside a main-thread post, so this method can be called from
		// the SAF result callback.
		postToMainDelayed(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(finalText)) {
					binding.saveLocationSummary.setText(R.string.general_setting_save_location_default);
				} else {
					binding.saveLocationSummary.setText(finalText);
				}
			}
		}, 0);
	}

	@Override
	protected void onToolbarReady(final Toolbar toolbar) {
		toolbar.setTitle(R.string.general_setting_title);
	}

	@Override
	public void onConfirmResult(final ConfirmDialogFragmentV4 dialog,
								final int requestCode,
								final boolean confirm,
								final Bundle args) {

		// requestCode tells the two dialogs apart; both are created with this fragment as
		// listener.
		final Activity activity = requireActivity();
		switch(requestCode) {
		case REQUEST_SAF_WRITE:
			// Confirming with the grant already held just refreshes the summary. Otherwise the
			// permission is requested, and a Uri returned directly is taken at once while a result
			// delivered later arrives in onActivityResult.
			if (confirm) {
				// checking permission again
				if (!SafUtils.hasPermission(activity, REQUEST_SAF_WRITE)) {
					final Uri uri = SafUtils.requestPermission(this, REQUEST_SAF_WRITE);
					if (uri != null) {
						SafUtils.takePermission(activity, REQUEST_SAF_WRITE, uri);
					}
				} else {
					updateSaveLocationText();
				}
			} else {
				// resetting save location to default
				resetSaveLocation();
			}
			break;
		// Confirming termination stops the sensor service, then finishes the activity; declining
		// does nothing.
		case REQUEST_TERMINATE:
			if (confirm) {
				final Context context = requireContext();
				onContextAvailable(context);
				activity.finish();
			}
			break;
		}
	}

	/**
	 * センサーサービスを停止する
	 */
	@Override
	protected void onContextAvailable(final Context context) {
		// Builds the service component from the application context and stops it through the given
		// context.
		context.stopService(new Intent(context.getApplicationContext(), MySensorService.class));
	}

	@Override
	protected void onNavigationClick(final View v) {
		super.onNavigationClick(v);
		switch (v.getId()) {
		case R.id.issue_textview:
			openUrl(getString(R.string.app_url_hithub_issue));
			break;
		case R.id.link_to_pupil_textview:
			openUrl(getString(R.string.app_url_pupil_labs));
			break;
		case R.id.lisence_textview:
			// Adds the license screen over this one with a back-stack entry, so Back returns here.
			final FragmentTransaction ft = requireFragmentManager().beginTransaction();
			ft.addToBackStack(null);
			ft.add(R.id.container, LicenseFragment.newInstance());
			ft.commit();
			break;
		case R.id.terminate_textview:
			// Only asks here; the service stop and finish happen in onConfirmResult.
			ConfirmDialogFragmentV4.newInstance(this, REQUEST_TERMINATE,
				R.string.app_name, R.string.general_setting_terminate_conf, null);
			break;
		}
	}

	@Override
	protected void cancelTimeout() {
		// Saves the edited node name when the screen times out or is closed. An empty field stores
		// AppConst.getDeviceName() instead, so the stored name is never empty.
		final SharedPreferences prefs = requirePreferences();
		final String nodeName = binding.nodeNameEdit.getText().toString();
		final boolean isEmpty = TextUtils.isEmpty(nodeName);
		prefs.edit().putString("app_key_node_name", isEmpty ? AppConst.getDeviceName() : nodeName).apply();
		// The name is applied to preferences first (apply updates the in-memory values at once),
		// so anything notifyMainActivity triggers sees the new value.
		notifyMainActivity();
		super.cancelTimeout();
	}

}
