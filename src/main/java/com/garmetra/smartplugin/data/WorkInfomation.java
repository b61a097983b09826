/*
 * Bundles a plug's information, an int priority and a PlugWorkerObj.plug_work_item into one unit
 * of work. updatePlugInformation can swap the plug reference later, while the priority and item
 * stay fixed once constructed.
 */
package com.garmetra.smartplugin.data;

import com.garmetra.smartplugin.obj.PlugWorkerObj;

public class WorkInfomation
{
    private PlugInformation mPlug;
    private int mPriority;
    private PlugWorkerObj.plug_work_item mItem; 
    
    public WorkInfomation( PlugInformation plug , int priority , PlugWorkerObj.plug_work_item item)
    {
        mPlug = plug;
        mPriority = priority;
        mItem = item;
    }
    
    public void updatePlugInformation( PlugInformation plug)
    {
        mPlug = plug;
    }
    
    public PlugInformation getPlugInfo()
    {
        return mPlug;
    }
    
    public int getPriority()
    {
        return mPriority;
    }
    public PlugWorkerObj.plug_work_item getWorkItem()
    {
        return mItem;
    }
}
