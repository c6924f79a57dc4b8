/*
 * Stand-in for androidx.databinding.DataBindingUtil (databinding runtime, not served by any
 * registry): inflates a layout and binds it through the app's mapper and the mappers it depends on.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataBindingUtil {

	/** The app's own mapper, found by name so that this runtime does not depend on the app. */
	private static final String APP_MAPPER = "com.zaldedor.pupilmobile.DataBinderMapperImpl";

	private static List<DataBinderMapper> mappers;

	private DataBindingUtil() {
	}

	public static <T extends ViewDataBinding> T inflate(final LayoutInflater inflater, final int layoutId,
		final ViewGroup parent, final boolean attachToParent) {

		final View root = inflater.inflate(layoutId, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(null, root, layoutId);
	}

	@SuppressWarnings("unchecked")
	static <T extends ViewDataBinding> T bind(final DataBindingComponent bindingComponent, final View root,
		final int layoutId) {

		for (final DataBinderMapper mapper : getMappers()) {
			final ViewDataBinding binding = mapper.getDataBinder(bindingComponent, root, layoutId);
			if (binding != null) {
				return (T) binding;
			}
		}
		return null;
	}

	private static synchronized List<DataBinderMapper> getMappers() {
		if (mappers == null) {
			final List<DataBinderMapper> result = new ArrayList<>();
			try {
				collect((DataBinderMapper) Class.forName(APP_MAPPER).getDeclaredConstructor().newInstance(),
					result, new HashSet<Class<?>>());
			} catch (final ReflectiveOperationException e) {
				throw new IllegalStateException("no binding mapper " + APP_MAPPER, e);
			}
			mappers = result;
		}
		return mappers;
	}

	private static void collect(final DataBinderMapper mapper, final List<DataBinderMapper> result,
		final Set<Class<?>> seen) {

		if (seen.add(mapper.getClass())) {
			result.add(mapper);
			for (final DataBinderMapper dependency : mapper.collectDependencies()) {
				collect(dependency, result, seen);
			}
		}
	}
}
