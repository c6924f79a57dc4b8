/*
 * Stand-in for androidx.databinding.ViewDataBinding (databinding runtime, not served by any
 * registry): the base of the generated binding classes. It maps a layout's tagged views into
 * binding slots and runs pending bindings on the main looper.
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {

	private final View root;
	private ViewDataBinding containingBinding;
	private boolean pendingRebind;
	private boolean executing;
	private Handler handler;

	private final Runnable rebindRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (ViewDataBinding.this) {
				pendingRebind = false;
			}
			executePendingBindings();
		}
	};

	protected ViewDataBinding(final Object bindingComponent, final View root, final int localFieldCount) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}

	protected void executeBindings() {
	}

	public boolean hasPendingBindings() {
		return false;
	}

	public void invalidateAll() {
	}

	/** Nothing reads the binding back from a view, so the root keeps its own tag. */
	protected void setRootTag(final View view) {
	}

	protected void setContainedBinding(final ViewDataBinding binding) {
		if (binding != null) {
			binding.containingBinding = this;
		}
	}

	public void notifyPropertyChanged(final int fieldId) {
	}

	/** A contained binding asks its parent; otherwise one rebind is posted to the main looper. */
	protected void requestRebind() {
		if (containingBinding != null) {
			containingBinding.requestRebind();
			return;
		}
		synchronized (this) {
			if (pendingRebind) {
				return;
			}
			pendingRebind = true;
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
		}
		handler.post(rebindRunnable);
	}

	public void executePendingBindings() {
		if (containingBinding != null) {
			containingBinding.executePendingBindings();
		} else {
			executeBindingsInternal();
		}
	}

	private void executeBindingsInternal() {
		if (executing || !hasPendingBindings()) {
			return;
		}
		executing = true;
		try {
			executeBindings();
		} finally {
			executing = false;
		}
	}

	protected static void executeBindingsOn(final ViewDataBinding other) {
		if (other != null) {
			other.executeBindingsInternal();
		}
	}

	/**
	 * Slot of each view: the root's "layout/NAME_k" tag gives k, a "binding_k" tag gives k,
	 * otherwise its id through viewsWithIds. A child tagged "layout/..." is an included layout:
	 * it is bound through the mappers when includes name it, and its views are never walked.
	 */
	protected static Object[] mapBindings(final DataBindingComponent bindingComponent, final View root,
		final int numBindings, final IncludedLayouts includes, final SparseIntArray viewsWithIds) {

		final Object[] bindings = new Object[numBindings];
		mapBindings(bindingComponent, root, bindings, includes, viewsWithIds, true);
		return bindings;
	}

	private static void mapBindings(final DataBindingComponent bindingComponent, final View view,
		final Object[] bindings, final IncludedLayouts includes, final SparseIntArray viewsWithIds,
		final boolean isRoot) {

		final Object tag = view.getTag();
		final String tagName = tag instanceof String ? (String) tag : null;
		int index = -1;
		if (isRoot && (tagName != null) && tagName.startsWith("layout/")) {
			index = parseTagInt(tagName, tagName.lastIndexOf('_') + 1);
		} else if ((tagName != null) && tagName.startsWith("binding_")) {
			index = parseTagInt(tagName, "binding_".length());
		} else if ((viewsWithIds != null) && (view.getId() != View.NO_ID)) {
			index = viewsWithIds.get(view.getId(), -1);
		}
		if ((index >= 0) && (bindings[index] == null)) {
			bindings[index] = view;
		}
		if (!(view instanceof ViewGroup)) {
			return;
		}
		final ViewGroup group = (ViewGroup) view;
		final int included = (includes != null) && (index >= 0) ? index : -1;
		final int n = group.getChildCount();
		for (int i = 0; i < n; i++) {
			final View child = group.getChildAt(i);
			final Object childTag = child.getTag();
			if ((childTag instanceof String) && ((String) childTag).startsWith("layout/")) {
				if (included >= 0) {
					bindIncluded(bindingComponent, child, (String) childTag, bindings, includes, included);
				}
				continue;
			}
			mapBindings(bindingComponent, child, bindings, includes, viewsWithIds, false);
		}
	}

	private static void bindIncluded(final DataBindingComponent bindingComponent, final View child,
		final String childTag, final Object[] bindings, final IncludedLayouts includes, final int parentIndex) {

		final String[] layouts = includes.layouts[parentIndex];
		if (layouts == null) {
			return;
		}
		final int end = childTag.lastIndexOf('_');
		final String name = childTag.substring("layout/".length(), end > 0 ? end : childTag.length());
		for (int k = 0; k < layouts.length; k++) {
			final int slot = includes.indexes[parentIndex][k];
			if (layouts[k].equals(name) && (bindings[slot] == null)) {
				bindings[slot] = DataBindingUtil.bind(bindingComponent, child, includes.layoutIds[parentIndex][k]);
				return;
			}
		}
	}

	private static int parseTagInt(final String tag, final int start) {
		int result = 0;
		for (int i = start; i < tag.length(); i++) {
			final char c = tag.charAt(i);
			if ((c < '0') || (c > '9')) {
				return -1;
			}
			result = result * 10 + (c - '0');
		}
		return start < tag.length() ? result : -1;
	}

	/** Per parent slot: the names, binding slots and layout ids of the layouts it includes. */
	public static class IncludedLayouts {
		final String[][] layouts;
		final int[][] indexes;
		final int[][] layoutIds;

		public IncludedLayouts(final int bindingCount) {
			layouts = new String[bindingCount][];
			indexes = new int[bindingCount][];
			layoutIds = new int[bindingCount][];
		}

		public void setIncludes(final int index, final String[] layouts, final int[] indexes, final int[] layoutIds) {
			this.layouts[index] = layouts;
			this.indexes[index] = indexes;
			this.layoutIds[index] = layoutIds;
		}
	}
}
