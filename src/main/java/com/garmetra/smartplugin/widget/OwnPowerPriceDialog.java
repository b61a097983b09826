/*
 * Lets the user edit the price per kWh and send it to the plug. onCreate fills the field with the
 * current price. A TextWatcher trims extra decimals, keeps OK enabled only for positive numbers
 * and clamps the value to maxPriceValue. OK writes the rate into the shared plug's meter data,
 * shows a waiting dialog and queues a work item whose kind depends on mainActivity. The caller
 * later closes that dialog through closeWaitingDialog.
 */
package com.garmetra.smartplugin.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.PlugMeterActivity;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.MeterDataSet;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.obj.PlugWorkerObj;

public class OwnPowerPriceDialog extends Dialog
{
	/**
	 * Ceiling for the price; afterTextChanged replaces any larger entry with this value.
	 */
	private float maxPriceValue = 10000;
	private View DialogView;
	private OwnWaittingDialog mWaittingDialog;
	private EditText mPriceEditView;
	private float mKWHPrice;
	/**
	 * 0 after onCreate and 1 once OK has parsed a number, even if no plug was available; read
	 * through getShowType.
	 */
	private int FormType;
	private ImageButton mImageButton;
	/**
	 * Compared with mainActivity in the OK handler; any other value, including the default 0,
	 * selects setup_price.
	 */
	public static final int MeterActivity = 1;
	private int mainActivity = 0;
	public OwnPowerPriceDialog(Context context,float kwh)
	{
		super(context, R.style.MyDialog);
		mKWHPrice = kwh;
	}

	/**
	 * The button passed here gets its image reset, and PlugMeterActivity's form type set to 0,
	 * when the dialog is cancelled.
	 */
	public OwnPowerPriceDialog(Context context,float kwh,ImageButton view)
	{
		super(context, R.style.MyDialog);
		mKWHPrice = kwh;
		mImageButton = view;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FormType = 0;
		LayoutInflater factory = LayoutInflater.from(getContext()); 
		if(SmartPlugInActivity.isTablet(getContext()))
        DialogView  = factory.inflate(R.layout.own_dialog_input_table, null);
		else DialogView  = factory.inflate(R.layout.own_dialog_input, null);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(DialogView);
		// An exact 0 starts with OK disabled until the watcher sees a positive value.
		if(mKWHPrice==0)
		{
			findViewById(R.id.ok).setEnabled(false);
		}
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View cancelview)
			{
				if(mImageButton!=null)
				{
					PlugMeterActivity.setFormType(0);
					mImageButton.setImageResource(R.drawable.trans1);
				}
				cancel();
			}
		});
		mPriceEditView = (EditText) findViewById(R.id.kwh_price);
		// The watcher is added after this setText, so the initial value does not run it. A float
		// prints in Float.toString form, so 12 shows as "12.0".
		mPriceEditView.setText(""+mKWHPrice);
		mPriceEditView.addTextChangedListener(new TextWatcher() 
		{
			
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
					int count) 
			{
				// Keep at most three decimal places by dropping the character just typed
				if(mPriceEditView!=null)
				{
					// Trace: typing the last 5 of "1.2345" gives start 5 and parts "1" and "2345".
					// The index is 5 - 1 - 1 = 3, which removes that 5 and leaves "1.234". The
					// setText re-enters the watcher, but three decimals pass unchanged, so it does
					// not loop.
					String []_arrvalue =  mPriceEditView.getText().toString().split("\\.");
					if(_arrvalue.length>1)
					{
						if(_arrvalue[1].length()>3)
						{
							StringBuffer _sb = new StringBuffer(_arrvalue[1]);
							try
							{
								// When the index falls outside the decimal part, for example after
								// a paste into the integer part, the exception is swallowed and
								// the text is left as is.
								_sb.deleteCharAt((start-_arrvalue[0].length())-1);
								String _newS = _arrvalue[0]+"."+_sb.toString();
								mPriceEditView.setText(_newS);
								// setText moves the cursor to the start, so it is put back at the
								// end.
								mPriceEditView.setSelection(_newS.length());
							}
							catch (StringIndexOutOfBoundsException e)
							{
							}

						}
					}
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
			}

			@Override
			public void afterTextChanged(Editable editable) 
			{
				String _value = editable.toString();
				try
				{
					if(_value!=null)
					{
						// Empty text or a lone "." throws NumberFormatException, a subclass of
						// IllegalArgumentException, which reaches the catch below and disables OK.
						float _Fvalue = Float.parseFloat(_value);
						if(_Fvalue>0)
						{
							findViewById(R.id.ok).setEnabled(true);
						}
						else
						{
							findViewById(R.id.ok).setEnabled(false);
						}
						// Entering 20000 rewrites the text to "10000.0" and shows an alert. The
						// nested watcher call then sees 10000, which is not above the cap, so it
						// stops.
						if(_Fvalue>maxPriceValue)
						{
							mPriceEditView.setText(""+maxPriceValue);
							OwnAlertDialog _alert = new OwnAlertDialog(getContext(), getContext().getResources().getString(R.string.value_over_max)+maxPriceValue);
							_alert.show();
						}
					}
				}
				catch (IllegalArgumentException e) 
				{
					findViewById(R.id.ok).setEnabled(false);
				}
			}
		});
		findViewById(R.id.ok).setOnClickListener(new android.view.View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				String _price = mPriceEditView.getText().toString();
				try
				{
					if(_price!=null)
					{
						mKWHPrice = Float.parseFloat(_price);
						// With no shared plug nothing is sent but FormType still becomes 1; if the
						// worker is missing, the method returns before FormType is set.
						PlugInformation _plug = ConstantClass.getPlugInformation();
						if(_plug!=null)
						{	
							MeterDataSet _meter = _plug.getMeterObj();
							// A missing meter object is created and then stored back on the plug
							// so that the new rate is kept.
							if(_meter==null)
							{
								_meter = new MeterDataSet();
							}
							_meter.setRate(mKWHPrice);
							_plug.setMeterDataSet(_meter);
							PlugWorkerObj work = PlugWorkerObj.getClassObj();
							if(work==null)
							return;
							// The waiting dialog is not closed here; the caller must call
							// closeWaitingDialog when the job finishes.
							showWaittingDialog();
							if(mainActivity==MeterActivity)
							work.doJob(new WorkInfomation(_plug,1,PlugWorkerObj.plug_work_item.meterpage_setup_price));
							else
							work.doJob(new WorkInfomation(_plug,1,PlugWorkerObj.plug_work_item.setup_price));
						}
						FormType = 1;
					}
				}
				catch (IllegalArgumentException e)
				{
				}
			}
		});
	}

	public void updateText(String text)
	{
		((TextView)findViewById(R.id.explain)).setText(text);
	}
	

	/**
	 * Reads the live field text and returns 0 when it does not parse; it needs onCreate to have
	 * run so that the field exists.
	 */
	public float getPrice()
	{
		String _value = mPriceEditView.getText().toString();
		float _price = 0.0f;
		try
		{
			_price = Float.parseFloat(_value);
		}
		catch (NumberFormatException e)
		{
		}
		return _price;
	}

	private void showWaittingDialog()
	{
		// A new waiting dialog is made only when none is showing, so repeated OK presses do not
		// stack them.
		if(mWaittingDialog==null||!mWaittingDialog.isShowing())
		{
			mWaittingDialog = new OwnWaittingDialog(getContext());
			mWaittingDialog.show();
		}
	}
	
	public void closeWaitingDialog()
	{
		// Does nothing when no waiting dialog is showing.
		if(mWaittingDialog!=null&&mWaittingDialog.isShowing())
		{
			mWaittingDialog.cancel();
		}
	}

	public int getShowType()
	{
		return FormType;
	}

	public void setMainActivity(int mainActivity)
	{
		this.mainActivity = mainActivity;
	}
	public int getMainActivity()
	{
	return mainActivity;
	}
}
