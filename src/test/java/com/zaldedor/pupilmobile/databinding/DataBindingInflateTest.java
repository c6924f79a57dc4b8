/*
 * Inflates two data-binding layouts with their themes under Robolectric and checks that each
 * generated binding field is the same view that a lookup by id finds in the inflated tree. The
 * home test also shows that setClickListener takes effect only once the main looper runs the
 * pending rebind. The preview test finds the included recording panel's binding by reflection and
 * checks that its views sit where the layout nests them.
 */
package com.zaldedor.pupilmobile.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.zaldedor.common.databinding.PanelBottomRecordingBinding;
import com.zaldedor.pupilmobile.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBindingInflateTest {

	private static LayoutInflater inflater(final int theme) {
		// Wrapping the application in the given theme lets theme attributes in the layouts resolve
		// during inflation.
		return LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme));
	}

	@Test
	public void homeBindingHoldsItsViewsAndWiresTheClickListenerOnRebind() {
		final FragmentHomeBinding binding = DataBindingUtil.inflate(
			inflater(R.style.AppTheme_Home), R.layout.fragment_home, null, false);
		final View root = binding.getRoot();
		// The root itself is the drawer field, so the layout's outermost view is the drawer.
		assertSame(root, binding.drawer);
		assertSame(root.findViewById(R.id.record_button), binding.recordButton);
		assertSame(root.findViewById(R.id.more_button), binding.toolbarButton);
		assertSame(root.findViewById(R.id.list), binding.list);
		assertSame(root.findViewById(R.id.empty), binding.emptyView);
		assertSame(root.findViewById(R.id.recordingtime_textview), binding.recordingTimeText);
		assertSame(binding.list.getParent(), binding.listContainer);

		final List<View> clicked = new ArrayList<>();
		// clicked::add receives each clicked view, so the list records both which views were
		// clicked and in what order.
		binding.setClickListener(clicked::add);
		// the listener is applied by the rebind posted to the main looper, not at once
		assertFalse(binding.recordButton.hasOnClickListeners());
		shadowOf(Looper.getMainLooper()).idle();
		binding.recordButton.performClick();
		binding.toolbarButton.performClick();
		assertEquals(Arrays.asList(binding.recordButton, binding.toolbarButton), clicked);
	}

	@Test
	public void previewBindingBindsTheIncludedPanel() throws Exception {
		final FragmentPreviewAudioBinding binding = DataBindingUtil.inflate(
			inflater(R.style.AppTheme_Preview), R.layout.fragment_preview_audio, null, false);
		final View root = binding.getRoot();
		assertSame(root, binding.drawer);
		assertSame(root.findViewById(R.id.audio_level_view), binding.levelView);

		PanelBottomRecordingBinding panel = null;
		// The panel binding is found by its type rather than by its field name, so the test does
		// not depend on the generated field's name or access; if several fields matched, the last
		// one would win.
		for (final Field field : binding.getClass().getDeclaredFields()) {
			if (field.getType() == PanelBottomRecordingBinding.class) {
				field.setAccessible(true);
				panel = (PanelBottomRecordingBinding) field.get(binding);
			}
		}
		assertNotNull(panel);
		assertSame(root.findViewById(R.id.recording_panel), panel.getRoot());
		// container is the panel's root, its two buttons are direct children of it, and the panel
		// sits directly inside frame.
		assertSame(panel.container, panel.getRoot());
		assertSame(binding.frame, panel.getRoot().getParent());
		assertSame(panel.getRoot(), panel.recordButton.getParent());
		assertSame(panel.getRoot(), panel.toggleButton.getParent());
	}
}
