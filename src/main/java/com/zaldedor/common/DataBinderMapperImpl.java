/*
 * Builds the binding object for each of this module's eight layouts and answers the reverse
 * lookups the data binding library needs. getDataBinder turns a layout resource id into a small
 * index through layoutIdToIndex, checks the root view's tag against the one expected for that
 * layout, and constructs the matching binding class. A layout that is not in the table gives null.
 * getLayoutId goes the other way, from a tag to a layout id, and convertBrIdToString names binding
 * variable ids; both read holder classes that are filled on first use. collectDependencies links
 * in the mapper of the base adapters library.
 */
package com.zaldedor.common;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.common.databinding.ListItemDeviceBindingImpl;
import com.zaldedor.common.databinding.ListItemFilerBindingImpl;
import com.zaldedor.common.databinding.ListItemResolutionBindingImpl;
import com.zaldedor.common.databinding.ListItemResolutionDropdownBindingImpl;
import com.zaldedor.common.databinding.ListItemSelectorBindingImpl;
import com.zaldedor.common.databinding.ListItemSelectorDropdownBindingImpl;
import com.zaldedor.common.databinding.PanelBottomHomeBindingImpl;
import com.zaldedor.common.databinding.PanelBottomRecordingBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the common module's layout ids and view tags to its binding classes. The app's mapper
 * reaches it through collectDependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

	/**
	 * Indices start at 1: SparseIntArray.get returns 0 for a layout of another module.
	 */
	private static final SparseIntArray layoutIdToIndex = new SparseIntArray(8);

	static {
		// Each index here must match a case of the switch in getDataBinder, so adding a layout
		// means a new put, a new case and a new tag entry in InnerLayoutIdLookup.
		layoutIdToIndex.put(R.layout.list_item_device, 1);
		layoutIdToIndex.put(R.layout.list_item_filer, 2);
		layoutIdToIndex.put(R.layout.list_item_resolution, 3);
		layoutIdToIndex.put(R.layout.list_item_resolution_dropdown, 4);
		layoutIdToIndex.put(R.layout.list_item_selector, 5);
		layoutIdToIndex.put(R.layout.list_item_selector_dropdown, 6);
		layoutIdToIndex.put(R.layout.panel_bottom_home, 7);
		layoutIdToIndex.put(R.layout.panel_bottom_recording, 8);
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
		// For example, R.layout.list_item_filer gives 2, and an id from another module gives 0.
		int localizedLayoutId = layoutIdToIndex.get(layoutId);
		// Returning null for index 0 lets the caller go on to other mappers for layouts this one
		// does not own.
		if (localizedLayoutId > 0) {
			// The tag is read only after the layout is known to belong here, so a foreign view
			// without a tag is not rejected.
			final Object tag = view.getTag();
			if (tag == null) throw new RuntimeException("view must have a tag");
			switch (localizedLayoutId) {
				case 1:
					// The tag must match exactly: a list_item_device view whose tag is any other
					// string fails with IllegalArgumentException instead of being bound by the
					// wrong class.
					if ("layout/list_item_device_0".equals(tag)) {
						return new ListItemDeviceBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for list_item_device is invalid. Received: " + tag);
				case 2:
					if ("layout/list_item_filer_0".equals(tag)) {
						return new ListItemFilerBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for list_item_filer is invalid. Received: " + tag);
				case 3:
					if ("layout/list_item_resolution_0".equals(tag)) {
						return new ListItemResolutionBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for list_item_resolution is invalid. Received: " + tag);
				case 4:
					if ("layout/list_item_resolution_dropdown_0".equals(tag)) {
						return new ListItemResolutionDropdownBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for list_item_resolution_dropdown is invalid. Received: " + tag);
				case 5:
					if ("layout/list_item_selector_0".equals(tag)) {
						return new ListItemSelectorBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for list_item_selector is invalid. Received: " + tag);
				case 6:
					if ("layout/list_item_selector_dropdown_0".equals(tag)) {
						return new ListItemSelectorDropdownBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for list_item_selector_dropdown is invalid. Received: " + tag);
				case 7:
					if ("layout/panel_bottom_home_0".equals(tag)) {
						return new PanelBottomHomeBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for panel_bottom_home is invalid. Received: " + tag);
				case 8:
					if ("layout/panel_bottom_recording_0".equals(tag)) {
						return new PanelBottomRecordingBindingImpl(bindingComponent, view);
					}
					throw new IllegalArgumentException("The tag for panel_bottom_recording is invalid. Received: " + tag);
			}
		}
		// Reached only for index 0, since every index from 1 to 8 has a case that returns or
		// throws.
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
		// A null or empty array gives null before any lookup.
		if (views == null || views.length == 0) {
			return null;
		}
		int localizedLayoutId = layoutIdToIndex.get(layoutId);
		if (localizedLayoutId > 0) {
			final Object tag = views[0].getTag();
			if (tag == null) throw new RuntimeException("view must have a tag");
		}
		return null;
	}

	@Override
	public int getLayoutId(String tag) {
		if (tag == null) {
			return 0;
		}
		// Touching tagToLayoutId runs InnerLayoutIdLookup's static initializer, so the map is
		// filled the first time a tag is looked up. A tag outside the eight entries gives null and
		// so 0.
		Integer layoutId = InnerLayoutIdLookup.tagToLayoutId.get(tag);
		return layoutId == null ? 0 : layoutId;
	}

	@Override
	public String convertBrIdToString(int localId) {
		// SparseArray.get gives null for any id but 0, the only one stored.
		return InnerBrLookup.brNames.get(localId);
	}

	@Override
	public List<DataBinderMapper> collectDependencies() {
		List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
		// The fully qualified name is needed because that mapper's class has the same simple name
		// as this one.
		result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
		return result;
	}

	private static class InnerLayoutIdLookup {
		/**
		 * Keys are the exact tag strings compared in getDataBinder and values are the layout ids
		 * in layoutIdToIndex, so the three tables must change together.
		 */
		static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(8);

		static {
			tagToLayoutId.put("layout/list_item_device_0", R.layout.list_item_device);
			tagToLayoutId.put("layout/list_item_filer_0", R.layout.list_item_filer);
			tagToLayoutId.put("layout/list_item_resolution_0", R.layout.list_item_resolution);
			tagToLayoutId.put("layout/list_item_resolution_dropdown_0", R.layout.list_item_resolution_dropdown);
			tagToLayoutId.put("layout/list_item_selector_0", R.layout.list_item_selector);
			tagToLayoutId.put("layout/list_item_selector_dropdown_0", R.layout.list_item_selector_dropdown);
			tagToLayoutId.put("layout/panel_bottom_home_0", R.layout.panel_bottom_home);
			tagToLayoutId.put("layout/panel_bottom_recording_0", R.layout.panel_bottom_recording);
		}
	}

	/**
	 * The common bindings declare no variables: only the "_all" id exists.
	 */
	private static class InnerBrLookup {
		static final SparseArray<String> brNames = new SparseArray<String>(1);

		static {
			brNames.put(0, "_all");
		}
	}
}
