/*
 * Holds the range, default and current value of one integer camera setting, optionally with a
 * second extended range, and can be passed through an Android Parcel. The constructor used sets
 * hasExtended: the three- and four-argument forms zero every extended field, while the
 * eight-argument form sets all of them. writeToParcel and the Parcel constructor must handle the
 * fields in the same order, and CREATOR relies on that order to rebuild instances.
 */
package com.serenegiant.camera;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class FuncMaxMinDef implements Parcelable {
    /**
     * No constructor argument sets this; it starts true and is carried across a Parcel.
     */
    public boolean enabled = true;
    public final int minValue;
    public final int maxValue;
    public final int defValue;
    public int curValue;
    public final int extMinValue;
    public final int extMaxValue;
    public final int extDefValue;
    public int extCurValue;
    public final boolean hasExtended;

    /**
     * In this form curValue keeps the int default, so FuncMaxMinDef(0, 100, 50) has cur=0, not 50.
     */
    public FuncMaxMinDef(final int minValue, final int maxValue, final int defValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defValue = defValue;
        this.extCurValue = this.extDefValue = this.extMaxValue = this.extMinValue = 0;
        this.hasExtended = false;
    }

    public FuncMaxMinDef(final int minValue, final int maxValue, final int defValue, final int curValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defValue = defValue;
        this.curValue = curValue;
        this.extCurValue = this.extDefValue = this.extMaxValue = this.extMinValue = 0;
        this.hasExtended = false;
    }

    public FuncMaxMinDef(final int minValue, final int maxValue, final int defValue, final int curValue,
                         final int extMinValue, final int extMaxValue, final int extDefValue, final int extCurValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defValue = defValue;
        this.curValue = curValue;
        this.extMinValue = extMinValue;
        this.extMaxValue = extMaxValue;
        this.extDefValue = extDefValue;
        this.extCurValue = extCurValue;
        this.hasExtended = true;
    }

    @Override
    public String toString() {
        // The extended values are printed only when hasExtended is set; the object above prints
        // FuncMaxMinDef(min=0,max=100,def=50,cur=0).
        if (!hasExtended)
            return String.format(Locale.US, "FuncMaxMinDef(min=%d,max=%d,def=%d,cur=%d)", minValue, maxValue, defValue, curValue);
        else
            return String.format(Locale.US, "FuncMaxMinDef(min=%d,max=%d,def=%d,cur=%d)(min=%d,max=%d,def=%d,cur=%d)",
                    minValue, maxValue, defValue, curValue, extMinValue, extMaxValue, extDefValue, extCurValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The flag is written first and enabled, curValue and extCurValue last; adding a field
        // means changing this method and the Parcel constructor in the same way.
        dest.writeInt(hasExtended ? 1 : 0);
        dest.writeInt(minValue);
        dest.writeInt(maxValue);
        dest.writeInt(defValue);
        dest.writeInt(extMinValue);
        dest.writeInt(extMaxValue);
        dest.writeInt(extDefValue);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(curValue);
        dest.writeInt(extCurValue);
    }

    public FuncMaxMinDef(final Parcel in) {
        // Reads the fields back in exactly the order writeToParcel wrote them, so hasExtended is
        // restored as written rather than worked out from the values.
        hasExtended = in.readInt() != 0;
        minValue = in.readInt();
        maxValue = in.readInt();
        defValue = in.readInt();
        extMinValue = in.readInt();
        extMaxValue = in.readInt();
        extDefValue = in.readInt();
        enabled = in.readInt() != 0;
        curValue = in.readInt();
        extCurValue = in.readInt();
    }

    public static final Parcelable.Creator<FuncMaxMinDef> CREATOR = new Parcelable.Creator<FuncMaxMinDef>() {
        @Override
        public FuncMaxMinDef createFromParcel(final Parcel in) {
            return new FuncMaxMinDef(in);
        }

        @Override
        public FuncMaxMinDef[] newArray(final int size) {
            return new FuncMaxMinDef[size];
        }
    };
}
