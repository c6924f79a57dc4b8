/*
 * Row view for one DeviceInfo, showing its name, status, storage pressure and rate. setInfo moves
 * this view's callback from the previously bound info to the new one and refreshes the text. The
 * callback refreshes again whenever a change arrives for the same sensor. lock guards the bound
 * info and position between setInfo and the callback, and finalize removes the callback.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldedor.common.R;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.settings.DeviceSetting;
import com.serenegiant.widget.b_2;

import java.util.Locale;

public class DeviceInfoView extends b_2 {

    public DeviceInfoView(final Context context) {
        this(context, null);
    }

    public DeviceInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Blocking descendant focus lets the row itself take focus and clicks, not its text views.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        View.inflate(context, R.layout.device_info_view, this);
        // These fields have no initializers, so the values assigned here survive. lock and
        // callback are already set, because field initializers run before this constructor body.
        titleView = findViewById(R.id.title);
        statusView1 = findViewById(R.id.status1);
        statusView2 = findViewById(R.id.status2);
        statusView3 = findViewById(R.id.status3);
    }

    private final Object lock = new Object();
    private int position;
    private TextView titleView;
    private TextView statusView1;
    private TextView statusView2;
    private TextView statusView3;
    private DeviceInfo info;

    protected void unbind() {
        if (info != null) {
            info.removeCallback(callback);
            info = null;
        }
    }

    public void setInfo(final int position, final DeviceInfo info) {
        synchronized(lock) {
            this.position = position;
            if (this.info != null) {
                this.info.removeCallback(callback);
            }
            this.info = info;
            if (this.info != null) {
                this.info.addCallback(callback);
            }
            updateViews();
        }
    }

    public void updateViews() {
        if (info != null) {
            // The adapter's click handler reads this tag to find the row's item.
            setTag(R.id.position, Integer.valueOf(position));
            titleView.setText(info.getDeviceName());
            statusView1.setText(info.getStatusText());
            // Example: a free-space ratio of 0.25 gives 0.75, which %3.1f shows as "pressure 0.8".
            statusView2.setText(String.format(Locale.US, "pressure %3.1f", Float.valueOf(1.0f - RecordingHelper.getFreeSpaceRatio())));
            statusView3.setText(info.getRateText());
        }
    }

	private final DeviceInfo.DeviceInfoCallback callback = new DeviceInfo.DeviceInfoCallback() {
        @Override
        public void onChanged(final DeviceInfo info) {
            synchronized(lock) {
                // Changes are matched by isSameSensor, not object identity. Changes for other
                // sensors are ignored.
                if (info.isSameSensor(DeviceInfoView.this.info)) {
                    updateViews();
                }
            }
        }

        @Override
        public void onSettingChanged(final DeviceInfo info, final DeviceSetting<?> setting) {

        }
    };

    @Override
    protected void finalize() throws Throwable {
        try {
            // Removing the callback keeps the bound info from holding onto this view's callback
            // after finalization.
            unbind();
        } finally {
            super.finalize();
        }
    }

}
