/*
 * Stand-in for androidx.databinding.library.baseAdapters.DataBinderMapperImpl (databinding
 * adapters, not served by any registry): the adapters library has no layouts, so it maps nothing.
 */
package androidx.databinding.library.baseAdapters;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

	public DataBinderMapperImpl() {
	}

	@Override
	public ViewDataBinding getDataBinder(final DataBindingComponent bindingComponent, final View view, final int layoutId) {
		return null;
	}

	@Override
	public ViewDataBinding getDataBinder(final DataBindingComponent bindingComponent, final View[] views, final int layoutId) {
		return null;
	}

	@Override
	public int getLayoutId(final String tag) {
		return 0;
	}

	@Override
	public String convertBrIdToString(final int id) {
		return null;
	}
}
