package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.data.PlugInformation;

import java.util.ArrayList;

/**
 * The home page's list in edit mode: a row moves when its plug_drag handle is dragged. Each move
 * becomes the order of the saved plug list, so it is kept when the plugs are saved.
 */
public class DragListView extends ListView {
	private int mDragPosition = INVALID_POSITION;

	public DragListView(Context context) {
		super(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int _position = pointToPosition((int) ev.getX(), (int) ev.getY());
			View _row = getChildAt(_position - getFirstVisiblePosition());
			View _handle = _row == null ? null : _row.findViewById(R.id.plug_drag);
			if (_handle != null && _handle.getVisibility() == VISIBLE
					&& ev.getX() >= _row.getLeft() + _handle.getLeft()
					&& ev.getX() < _row.getLeft() + _handle.getRight()) {
				mDragPosition = _position;
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int _target = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (_target != INVALID_POSITION && _target != mDragPosition) {
				moveRow(mDragPosition, _target);
				mDragPosition = _target;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/** Ends a drag; the rows stay where they were moved. */
	public void stopDrag() {
		mDragPosition = INVALID_POSITION;
	}

	private void moveRow(int from, int to) {
		ListAdapter _adapter = getAdapter();
		ArrayList<PlugInformation> _order = new ArrayList<PlugInformation>();
		for (int count = 0; count < _adapter.getCount(); count++) {
			_order.add((PlugInformation) _adapter.getItem(count));
		}
		_order.add(to, _order.remove(from));
		for (PlugInformation _plug : _order) {
			ConstantClass.removeOnePlug(_plug.getMAC());
			ConstantClass.addOnePlug(_plug);
		}
		HomePage.updatePlugList();
	}
}
