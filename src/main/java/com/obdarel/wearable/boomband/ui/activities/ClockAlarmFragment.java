/*
 * Abstract base for clock alarm fragments. It fetches SettingsSyncManager.getInstance() in
 * onCreate. Subclasses call updateClockAlarmSetting after an alarm change, which tells that
 * manager to sync. The size cap and change-type codes are for subclasses; nothing here reads them.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.boomband.sync.SettingsSyncManager;

public abstract class ClockAlarmFragment extends Fragment {
    
    protected static final int MAX_ALARM_SIZE = 8;
    protected static final int ALARM_ADD = 0;
    protected static final int ALARM_DEL = 1;
    protected static final int ALARM_UPD = 2;
    
    /**
     * Set in onCreate; updateClockAlarmSetting needs onCreate to have run first.
     */
    SettingsSyncManager mSyncManager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSyncManager = SettingsSyncManager.getInstance();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returns no view; subclasses override this to supply their layout.
        return null;
    }
    
    /**
     * The type is not used, so add, delete and update all send the same notification.
     */
    protected void updateClockAlarmSetting(int type) {
        mSyncManager.notifyClockAlarmChanged();
    }
}
