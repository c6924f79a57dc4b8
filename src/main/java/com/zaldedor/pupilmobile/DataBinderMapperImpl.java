/*
 * Maps the layout resource ids and root-view tags of twelve data-bound layouts to their generated
 * binding classes for the data binding library. getDataBinder turns a layout id into a private
 * index from 1 to 12 through layoutIdToIndex, checks the root view's tag and builds the matching
 * binding. getLayoutId does the reverse lookup, from tag to layout id. Layouts not listed here are
 * handled by the mappers returned from collectDependencies. The tag table and the index table must
 * list the same layouts, and each tag string must equal the one the switch compares against.
 */
package com.zaldedor.pupilmobile;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.pupilmobile.databinding.FragmentDeviceSettingOneBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentFilerBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentGeneralSettingsBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentHomeBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentLisenceBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentPreview6dofBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentPreviewAudioBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentPreviewAudioPagerBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentPreviewKeyBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentPreviewLocationBindingImpl;
import com.zaldedor.pupilmobile.databinding.FragmentPreviewUvcBindingImpl;
import com.zaldedor.pupilmobile.databinding.PanelMessageBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

	/**
	 * Indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 marks a
	 * layout this mapper does not own.
	 */
	private static final SparseIntArray layoutIdToIndex = new SparseIntArray(12);

	static {
		layoutIdToIndex.put(R.layout.fragment_device_setting_one, 1);
		layoutIdToIndex.put(R.layout.fragment_filer, 2);
		layoutIdToIndex.put(R.layout.fragment_general_settings, 3);
		layoutIdToIndex.put(R.layout.fragment_home, 4);
		layoutIdToIndex.put(R.layout.fragment_lisence, 5);
		layoutIdToIndex.put(R.layout.fragment_preview_6dof, 6);
		layoutIdToIndex.put(R.layout.fragment_preview_audio, 7);
		layoutIdToIndex.put(R.layout.fragment_preview_audio_pager, 8);
		layoutIdToIndex.put(R.layout.fragment_preview_key, 9);
		layoutIdToIndex.put(R.layout.fragment_preview_location, 10);
		layoutIdToIndex.put(R.layout.fragment_preview_uvc, 11);
		layoutIdToIndex.put(R.layout.panel_message, 12);
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
		// For example, R.layout.fragment_home gives 4, while an id that is not listed gives 0 and
		// falls through to return null.
		int localizedLayoutId = layoutIdToIndex.get(layoutId);
		if (localizedLayoutId > 0) {
			final Object tag = view.getTag();
			// The tag tells which layout variant was inflated, so an untagged root for a known
			// layout is an error rather than a miss.
			if (tag == null) throw new RuntimeException("view must have a tag");
			switch (localizedLayoutId) {
				case 1:
					// Only the tag ending in _0 is accepted. Any other tag for a known layout
					// throws instead of returning null.
					if ("layout/fragment_device_setting_one_0".equals(tag)) {
						return new FragmentDeviceSettingOneBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_device_setting_one is invalid. Received: " + tag);
				case 2:
					if ("layout/fragment_filer_0".equals(tag)) {
						return new FragmentFilerBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_filer is invalid. Received: " + tag);
				case 3:
					if ("layout/fragment_general_settings_0".equals(tag)) {
						return new FragmentGeneralSettingsBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_general_settings is invalid. Received: " + tag);
				case 4:
					if ("layout/fragment_home_0".equals(tag)) {
						return new FragmentHomeBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
				case 5:
					if ("layout/fragment_lisence_0".equals(tag)) {
						return new FragmentLisenceBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_lisence is invalid. Received: " + tag);
				case 6:
					if ("layout/fragment_preview_6dof_0".equals(tag)) {
						return new FragmentPreview6dofBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_preview_6dof is invalid. Received: " + tag);
				case 7:
					if ("layout/fragment_preview_audio_0".equals(tag)) {
						return new FragmentPreviewAudioBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_preview_audio is invalid. Received: " + tag);
				case 8:
					if ("layout/fragment_preview_audio_pager_0".equals(tag)) {
						return new FragmentPreviewAudioPagerBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_preview_audio_pager is invalid. Received: " + tag);
				case 9:
					if ("layout/fragment_preview_key_0".equals(tag)) {
						return new FragmentPreviewKeyBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_preview_key is invalid. Received: " + tag);
				case 10:
					if ("layout/fragment_preview_location_0".equals(tag)) {
						return new FragmentPreviewLocationBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_preview_location is invalid. Received: " + tag);
				case 11:
					if ("layout/fragment_preview_uvc_0".equals(tag)) {
						return new FragmentPreviewUvcBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for fragment_preview_uvc is invalid. Received: " + tag);
				case 12:
					if ("layout/panel_message_0".equals(tag)) {
						return new PanelMessageBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for panel_message is invalid. Received: " + tag);
			}
		}
		// A null result means the layout id is not one of the twelve listed in layoutIdToIndex.
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
		// Only the first view's tag is examined, and a null or empty array returns before any
		// lookup.
		if (views == null || views.length == 0) {
			return null;
		}
		int localizedLayoutId = layoutIdToIndex.get(layoutId);
		if (localizedLayoutId > 0) {
			final Object tag = views[0].getTag();
			// For a known layout the tag check still runs, so an untagged first view throws. No
			// binding is built on this path, and the method returns null.
			if (tag == null) throw new RuntimeException("view must have a tag");
		}
		return null;
	}

	@Override
	public int getLayoutId(String tag) {
		// Null and unknown tags both give 0, the same value that marks layouts this mapper does
		// not own.
		if (tag == null) {
			return 0;
		}
		Integer layoutId = InnerLayoutIdLookup.tagToLayoutId.get(tag);
		return layoutId == null ? 0 : layoutId;
	}

	@Override
	public String convertBrIdToString(int localId) {
		// An id outside 0 to 4 yields null, because SparseArray.get returns null for a missing
		// key.
		return InnerBrLookup.brNames.get(localId);
	}

	@Override
	public List<DataBinderMapper> collectDependencies() {
		List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
		// Each call returns new mapper instances, in this order.
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		result.add(new com.zaldedor.common.DataBinderMapperImpl());
		return result;
	}

	/**
	 * Nested so the map is built only when getLayoutId first touches this class, since Java
	 * initialises a class on first use.
	 */
	private static class InnerLayoutIdLookup {
		static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(12);

		static {
			tagToLayoutId.put("layout/fragment_device_setting_one_0", R.layout.fragment_device_setting_one);
			tagToLayoutId.put("layout/fragment_filer_0", R.layout.fragment_filer);
			tagToLayoutId.put("layout/fragment_general_settings_0", R.layout.fragment_general_settings);
			tagToLayoutId.put("layout/fragment_home_0", R.layout.fragment_home);
			tagToLayoutId.put("layout/fragment_lisence_0", R.layout.fragment_lisence);
			tagToLayoutId.put("layout/fragment_preview_6dof_0", R.layout.fragment_preview_6dof);
			tagToLayoutId.put("layout/fragment_preview_audio_0", R.layout.fragment_preview_audio);
			tagToLayoutId.put("layout/fragment_preview_audio_pager_0", R.layout.fragment_preview_audio_pager);
			tagToLayoutId.put("layout/fragment_preview_key_0", R.layout.fragment_preview_key);
			tagToLayoutId.put("layout/fragment_preview_location_0", R.layout.fragment_preview_location);
			tagToLayoutId.put("layout/fragment_preview_uvc_0", R.layout.fragment_preview_uvc);
			tagToLayoutId.put("layout/panel_message_0", R.layout.panel_message);
		}
	}

	/**
	 * Loaded on the first call to convertBrIdToString, which is the only code that reads brNames.
	 */
	private static class InnerBrLookup {
		static final SparseArray<String> brNames = new SparseArray<String>(6);

		static {
			brNames.put(0, "_all");
			brNames.put(1, "onClick");
			brNames.put(2, "Callback");
			brNames.put(3, "OnCheckedChanged");
			brNames.put(4, "OnClick");
		}
	}
}
