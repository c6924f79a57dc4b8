/*
 * A plain preference with the same constructor chain as the list variant. The two-argument form
 * resolves a default style attribute, and the three-argument form reads the subtitle layout, view
 * id and text attributes, with the layout and id defaulting to the library's subtitle resources.
 */
package com.serenegiant.preference;

import androidx.core.content.res.TypedArrayUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import lib.common.res.R;

/**
 * サイドタイトル付きPreference
 */
public final class SubTitlePreferenceV7 extends Preference {

    public SubTitlePreferenceV7(final Context context, final AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(context, androidx.preference.R.attr.preferenceStyle, android.R.attr.preferenceStyle));
    }

    public SubTitlePreferenceV7(final Context context, final AttributeSet attrs,
        final int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        // defStyleAttr is the default style, so values the theme sets apply when the XML omits
        // them; the trailing 0 means no fallback style resource.
        final TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.SubTitlePreference, defStyleAttr, 0);

        final int subTitleLayoutId = a.getResourceId(
            R.styleable.SubTitlePreference_subtitle_layout, R.layout.subtitle);
        final int titleId = a.getResourceId(
            R.styleable.SubTitlePreference_subtitle_id, R.id.subtitle);
        final String subTitle = a.getString(
            R.styleable.SubTitlePreference_subtitle);

		a.recycle();
    }

}
