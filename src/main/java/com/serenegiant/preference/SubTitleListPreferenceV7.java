/*
 * A list-selection preference whose two-argument constructor resolves a default style attribute
 * and hands it to the three-argument one. That constructor reads the subtitle layout, view id,
 * text and visibility attributes from XML. The layout and id fall back to the library's subtitle
 * layout and id when absent, and the visibility falls back to 0.
 */
package com.serenegiant.preference;

import androidx.core.content.res.TypedArrayUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import lib.common.res.R;

/**
 * リストから選択する, サイドタイトル付きPreference
 */
public final class SubTitleListPreferenceV7 extends ListPreference {

    public SubTitleListPreferenceV7(final Context context, final AttributeSet attrs) {
        // The style attribute comes from androidx preferenceStyle when the theme defines it,
        // otherwise from the platform preferenceStyle.
        this(context, attrs, TypedArrayUtils.getAttr(context, androidx.preference.R.attr.preferenceStyle, android.R.attr.preferenceStyle));
    }

    public SubTitleListPreferenceV7(final Context context, final AttributeSet attrs,
        final int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.SubTitlePreference, defStyleAttr, 0);

        final int subTitleLayoutId = a.getResourceId(
            R.styleable.SubTitlePreference_subtitle_layout, R.layout.subtitle);
        final int titleId = a.getResourceId(
            R.styleable.SubTitlePreference_subtitle_id, R.id.subtitle);
        final String subTitle = a.getString(
            R.styleable.SubTitlePreference_subtitle);
        final int visibility = a.getInteger(R.styleable.SubTitlePreference_subtitle_visibility, 0);

		// The TypedArray is recycled once every attribute has been read, so no attribute can be
		// read from it after this line.
		a.recycle();
    }

}
