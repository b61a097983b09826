/*
 * Queues a close_connect job for a plug when run, but only if PlugListAdapter.getPowerSwitchID
 * still returns the value passed in as _now at construction. A different value, a null plug or a
 * missing worker makes run do nothing.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;

import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;

public class PowerCountTime implements Runnable {
	private PlugInformation mPlug;
	private Context mC;
	private long mActionTime;
	public PowerCountTime(PlugInformation plug,Context c,long _now) {
		mPlug = plug;
		mC = c;
		mActionTime = _now;
	}
	@Override
	public void run() {
		if(mPlug!=null) {
			long _time = PlugListAdapter.getPowerSwitchID(mPlug);
			if(_time==mActionTime) {
				PlugWorkerObj _work =PlugWorkerObj.getClassObj();
				if(_work!=null)
					_work.doJob(new WorkInfomation(mPlug,
							1,
							PlugWorkerObj.plug_work_item.close_connect));
			}
		}
	}
}
