/*
 * Drives page navigation for the main plug screen. A single instance holds every page object and
 * tracks the current page in the static mPage. It turns top-bar Left and Right presses, back
 * presses and goOnePage requests into a new page, a title and labels for both buttons. mPage
 * changes only in switchView, which places the new page in whichever of two LinearLayout
 * containers is idle, raises that container and animates the old page out and the new one in.
 * Leaving home stops the worker's power-check thread and returning starts it again. The update,
 * show and close methods pass results on to a page object, mostly only while mPage says that page
 * is showing.
 */
package com.garmetra.smartplugin.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetra.smartplugin.ConnectManagerService;
import com.garmetra.smartplugin.ConstantClass;
import com.garmetra.smartplugin.ConstantClass.cgi_cmd.cgi_item;
import com.garmetra.smartplugin.ConstantClass.cm_service_status;
import com.garmetra.smartplugin.CustomLogUtils;
import com.garmetra.smartplugin.PlugMeterActivity;
import com.garmetra.smartplugin.R;
import com.garmetra.smartplugin.SmartPlugInActivity;
import com.garmetra.smartplugin.data.PlugInformation;
import com.garmetra.smartplugin.data.SSIDDataSet;
import com.garmetra.smartplugin.data.ScheduleInformation;
import com.garmetra.smartplugin.data.WorkInfomation;
import com.garmetra.smartplugin.layout.MainLayout.animation_enum;
import com.garmetra.smartplugin.layout.MainLayout.page_enum;
import com.garmetra.smartplugin.obj.ConnectResultData;
import com.garmetra.smartplugin.obj.PlugWorkerObj;
import com.garmetra.smartplugin.obj.PlugWorkerObj.plug_work_item;
import com.garmetra.smartplugin.widget.OwnAlertDialog;
import com.garmetra.smartplugin.widget.OwnDialog;
import com.garmetra.smartplugin.widget.OwnDialog.dialog_type;

import java.util.ArrayList;

/**
 * Built only through getInstance. Page fields are created when first navigated to and many are
 * rebuilt on every visit, so a field can hold a page that is no longer on screen.
 */
public class MainLayout_UIControll {
	private static final String ACTIVITY_TAG = "MainLayout_UIControll.";
	/**
	 * Item codes accepted by notifyFailed; each selects which failure callback the settings page
	 * receives.
	 */
	public static final int NOTIFY_SETTING_GET_SYSTEM_INFO = 0;
	public static final int NOTIFY_SETTING_GET_SCHEDULE = 1;
	public static final int NOTIFY_SETTING_GET_USAGE = 2;
	/**
	 * The shared instance, set by getInstance and cleared by removeInstance; getClassObj returns
	 * null while it is unset.
	 */
	private static MainLayout_UIControll mMainLayout = null;
	private MainLayout mContext = null;
	private AbsoluteLayout mMainPageView = null;
	private LinearLayout mFirstView, mSecondView;
	/**
	 * 0 means mFirstView is showing and mSecondView takes the next page; switchView flips it on
	 * each call. It is static and removeInstance doesn't reset it, so a new instance carries on
	 * the alternation from where the old one stopped.
	 */
	private static int mFocuseView = 0;
	/**
	 * Read by every dispatch switch below. It stays init when initView only shows the Wi-Fi
	 * dialog, and in that state leftButton, rightButton and goOnePage change nothing.
	 */
	private static page_enum mPage = page_enum.init;
	/**
	 * Page view size, captured once in the constructor. It sets the page width and the slide
	 * distances of the animations, so later resizes are not picked up.
	 */
	private int mWidth = 0, mHeight = 0;
	/**
	 * True when the app opened straight into plug setup. Back from setup is then refused and the
	 * setup page's Left stays hidden until Right on a result page reaches home.
	 */
	private boolean isForceAddPlugView = false;
	/** NEW PageView **/
	private HomePage mHomePage;
	/**
	 * mHomePage is created in the constructor; the other pages start null and are built on
	 * navigation. This is why the update methods check both mPage and null before forwarding.
	 */
	private AddPlugPage mAddPlugPage;
	private PlugSettingsPage mPlugSettingsPage;
	private PlugSettingsNotifyPage mPlugSettingsNotifyPage;
	private AddNewPlugPage mAddNewPlugPage;
	private AddNewPlugResultPage mAddNewPlugResultPage;
	private MeterInfomationPage mMeterInfomationPage;
	private ScheduleListPage mScheduleListPage;
	private PlugSchedulePage mPlugSchedulePage;
	private PlugSettingsAdvancePage mPlugSettingsAdvancePage;
	private PlugSettingsBudgetPage mPlugSettingsBudgetPage;
	private PlugSettingsOverControlPage mPlugSettingsOverControlPage;
	private PlugSettingsAlarmPage mPlugSettingsAlarm;
	private PlugScheduleSettingsDetailPage mPlugScheduleSettingsDetailPage;
	private PlugSettingsUsageControlPage mPlugSettingsUsageControlPage;
	private PlugSettingsTimeZonePage mPlugSettingsTimeZonePage;
	private PlugScheduleSettingPage mPlugScheduleSettingPage;
	private AddNewPlugResultStaticPage mAddNewPlugResultStaticPage;
	
	
	/**
	 * Top-bar views owned by MainLayout; this class only changes their text, text size and
	 * visibility.
	 */
	private TextView mTittleView;
	private View mTopView;
	private Button mLeftButton, mRightButton;
	/**
	 * It is static but reset in the constructor, so checkPlugTime asks the home page to check time
	 * at most once per instance.
	 */
	private static boolean checkedTime = false;// 使否已檢查過時間
	
	/**
	 * Binder to the connection service. It may still be null after construction, and postSetupCGI
	 * and postSetupCGI_array repeat the lookup on each call until it succeeds.
	 */
	private ConnectManagerService.CMBinder mServer = null;

	/**
	 * Reads size, page view and top-bar views from MainLayout, so those must exist before the
	 * first getInstance. It then builds the two empty containers and the home page and picks the
	 * first page in initView.
	 */
	private MainLayout_UIControll(MainLayout context) {
		checkedTime = false;
		mContext = context;
		/** Main View **/
		mWidth = mContext.getWidth();
		mHeight = mContext.getHeight();
		mMainPageView = mContext.getPageView();

		// Neither container is attached here; switchView adds each one to mMainPageView the first
		// time it receives a page.
		mFirstView = new LinearLayout(context.getContext());
		mSecondView = new LinearLayout(context.getContext());

		/** Top bar **/
		mTittleView = mContext.getTittleView();
        mTopView = mContext.getTopView();
		mLeftButton = mContext.getLeftButton();
		mRightButton = mContext.getRightButton();

		mHomePage = new HomePage(mContext.getContext());

		mServer = SmartPlugInActivity.getServer();
		initView();
	}

	/**
	 * Picks the first page from the service status in ConstantClass. An SSID-list or no-plug
	 * status opens forced plug setup, a Wi-Fi-disabled or hotspot-not-found status shows a
	 * blocking dialog, and any other status opens the home list.
	 */
	private void initView() {
		if (cm_service_status.get_ssid_list == ConstantClass.getServerStatus()
				|| cm_service_status.hasnt_plug == ConstantClass.getServerStatus()) {// 進入新增插頭的頁面
			// The power-check thread is stopped during setup, and the home branch below starts it.
			// Both calls are skipped when no worker object exists.
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.stop_power_checked_thread));
			}
			isForceAddPlugView = true;
			mAddNewPlugPage = new AddNewPlugPage(mContext.getContext());
			switchView(mAddNewPlugPage, animation_enum.DOWN_to_UP,
					page_enum.add_new_plug);
			swithTittle(R.string.tittle_plug_setup);
			setLeftButton(R.string.clean, View.INVISIBLE);
			setRightButton(R.string.clean, View.GONE);
		} else if (cm_service_status.wifi_disable == ConstantClass
				.getServerStatus() || cm_service_status.plug_hotspot_not_found==ConstantClass.getServerStatus()) {
			// No page is switched in this branch, so mPage stays init while the dialog is up.
			OwnDialog _dialog = new OwnDialog(mContext.getContext(),
					R.style.MyDialog, dialog_type.password_input);
			LayoutInflater factory = LayoutInflater.from(mContext.getContext());
			View _DialogView;
			// Both statuses inflate the same layout; only the hotspot case replaces the message
			// text.
			if(cm_service_status.plug_hotspot_not_found==ConstantClass.getServerStatus()){
				_DialogView = factory.inflate(R.layout.own_dialog_wifi_disable, null);
				TextView msg = (TextView)_DialogView.findViewById(R.id.alert_msg);
				msg.setText(R.string.other_plug_hotspot_not_found);
			}else{
				_DialogView = factory.inflate(R.layout.own_dialog_wifi_disable, null);
			}
			
			final View DialogView = _DialogView;
			// Back and outside touches cannot dismiss the dialog. Its only exit is OK, whose
			// cancel() still runs the cancel listener and sends the finish broadcast.
			_dialog.setCancelable(false);
			_dialog.setCanceledOnTouchOutside(false);
			_dialog.setContentView(DialogView);

			_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					mContext.getContext().sendBroadcast(new Intent("action.finish.activity"));
				}
			});

			// OK is wired when the dialog appears; it cancels the dialog passed to onShow, which
			// triggers the listener above.
			_dialog.setOnShowListener(new OnShowListener() {
				public void onShow(final DialogInterface arg0) {
					Button _ok = (Button) DialogView.findViewById(R.id.ok);
					_ok.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							arg0.cancel();
						}
					});
				}
			});
			_dialog.show();
		} else {// 進入PlugList的頁面
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.edit, View.VISIBLE);
		}
	}

	/**
	 * The context is used only by the call that creates the instance. Later calls return the
	 * existing one and ignore their argument, so call removeInstance first to rebuild against a
	 * different MainLayout.
	 */
	public static MainLayout_UIControll getInstance(MainLayout context) {
		if (mMainLayout == null) {
			synchronized (MainLayout_UIControll.class) {
				if (mMainLayout == null) {
					mMainLayout = new MainLayout_UIControll(context);
				}
			}
		}
		return mMainLayout;
	}

	public static MainLayout_UIControll getClassObj() {
		return mMainLayout;
	}

	/**
	 * Resets mPage but leaves mFocuseView and the old containers as they are.
	 */
	public void removeInstance() {
		mMainLayout = null;
		mPage = page_enum.init;
	}

	/**
	 * mPage is set before any view work, so getPresentPage already reports the target while the
	 * transition animates. _view1 is the container now showing and _view2 is the idle one that
	 * receives new_view.
	 */
	private void switchView(LinearLayout new_view, animation_enum anim,
			page_enum page) {
		mPage = page;
		closeKeybroad();
		LinearLayout _view1, _view2;
		if (mFocuseView == 0) {
			_view1 = mFirstView;
			_view2 = mSecondView;
			mFocuseView = 1;
		} else {
			_view1 = mSecondView;
			_view2 = mFirstView;
			mFocuseView = 0;
		}
		// Clears any leftover page from the idle container before reuse; normally the
		// out-animation's end handler has already emptied it.
		_view2.removeAllViewsInLayout();
		LayoutParams _Lparams = new LayoutParams(mWidth,
				LayoutParams.MATCH_PARENT);

		// Reused pages such as mHomePage or mPlugSettingsPage may still sit in the other
		// container. A view can have only one parent, so it is detached before addView.
		ViewGroup _viewGroup = (ViewGroup) new_view.getParent();
		if (_viewGroup != null) {
			_viewGroup.removeView(new_view);
		}
		// The page is sized to mWidth by full height inside its container, and the container is
		// placed at (0, 0) in the AbsoluteLayout.
		_view2.addView(new_view, _Lparams);
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				mWidth, LayoutParams.MATCH_PARENT, 0, 0);
		// Removing and re-adding makes _view2 the last child, so it draws over _view1 while both
		// animate.
		mMainPageView.removeView(_view2);
		mMainPageView.addView(_view2, params);
		switch (anim) {
		case UP_to_DOWN:
			up_in(_view1, _view2);
			break;
		case DOWN_to_UP:
			down_in(_view1, _view2);
			break;
		case RIGHT_to_LEFT:
			right_in(_view1, _view2);
			break;
		case LEFT_to_RIGHT:
			left_in(_view1, _view2);
			break;
		}
	}

	/**
	 * Dims the title to 30% over 300 ms. Only when the fade ends does it set the new text and
	 * clear the animation, which restores full opacity, so the title changes 300 ms after the page
	 * switch.
	 */
	private void swithTittle(final int tittle) {
		AlphaAnimation alph = new AlphaAnimation(1.0f, 0.3f);

		alph.setDuration(300);

		alph.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mTittleView.clearAnimation();
				mTittleView.setText(tittle);
			}
		});
		mTittleView.startAnimation(alph);
	}

	/**
	 * Same fade as the resource-id overload, for titles built at run time such as plug names or
	 * weekday strings.
	 */
	private void swithTittle(final String tittle) {
		AlphaAnimation alph = new AlphaAnimation(1.0f, 0.3f);

		alph.setDuration(300);

		alph.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mTittleView.clearAnimation();
				mTittleView.setText(tittle);
			}
		});
		mTittleView.startAnimation(alph);
	}

	/**
	 * The outgoing container fades to clear over 500 ms while the incoming one slides up into
	 * place. View animations move only the drawing, so each end handler clears the animation and
	 * calls layout to set real bounds.
	 */
	private void up_in(final LinearLayout _view1, final LinearLayout _view2) {
		AlphaAnimation alph = new AlphaAnimation(1.0f, 0.0f);
		alph.setDuration(500);
		alph.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The faded page is parked at y = -mHeight, above the screen, and emptied so it holds
			// no page for the next switch.
			public void onAnimationEnd(Animation animation) {
				int x = 0;
				int y = -mHeight;
				int w = _view1.getWidth();
				int h = _view1.getHeight();
				_view1.clearAnimation();
				_view1.layout(x, y, x + w, y + h);
				_view1.removeAllViewsInLayout();

			}
		});

		// fromY = mHeight, toY = 0: with mHeight 800 the page starts 800 px below its place and
		// rises to 0.
		TranslateAnimation inAnimation = new TranslateAnimation(0, 0,
				mHeight, 0);
		inAnimation.setDuration(500);

		AnimationSet inSet = new AnimationSet(true);
		inSet.addAnimation(inAnimation);

		inSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			// Pins the incoming container at (0, 0) with its own width and height once the slide
			// ends.
			public void onAnimationEnd(Animation animation) {
				int x = 0;
				int y = 0;
				int w = _view2.getWidth();
				int h = _view2.getHeight();
				_view2.clearAnimation();
				_view2.layout(x, y, x + w, y + h);
			}
		});
		// Both animations start together and share the 500 ms duration.
		_view2.startAnimation(inSet);
		_view1.startAnimation(alph);
	}

	/**
	 * Same as up_in except that the incoming page enters from above.
	 */
	private void down_in(final LinearLayout _view1, final LinearLayout _view2) {
		AlphaAnimation alph = new AlphaAnimation(1.0f, 0.0f);
		alph.setDuration(500);
		alph.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				int x = 0;
				int y = -mHeight;
				int w = _view1.getWidth();
				int h = _view1.getHeight();
				_view1.clearAnimation();
				_view1.layout(x, y, x + w, y + h);
				_view1.removeAllViewsInLayout();

			}
		});

		// fromY = -mHeight: with mHeight 800 the page starts at -800 and slides down to 0.
		TranslateAnimation inAnimation = new TranslateAnimation(0, 0,
				-mHeight, 0);
		inAnimation.setDuration(500);

		AnimationSet inSet = new AnimationSet(true);
		inSet.addAnimation(inAnimation);

		inSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				int x = 0;
				int y = 0;
				int w = _view2.getWidth();
				int h = _view2.getHeight();
				_view2.clearAnimation();
				_view2.layout(x, y, x + w, y + h);
			}
		});

		_view2.startAnimation(inSet);
		_view1.startAnimation(alph);
	}

	/**
	 * 
	 * @param _view1
	 *            Hide View
	 * @param _view2
	 *            Present View
	 */
	public void right_in(final LinearLayout _view1,
			final LinearLayout _view2) {
		// The outgoing page slides left by one page width over 700 ms.
		TranslateAnimation outAnimation = new TranslateAnimation(0, -mWidth, 0,
				0);
		outAnimation.setDuration(700); // animation time
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Afterwards the outgoing page keeps its top but is laid out at x = -mWidth, fully off
			// the left edge, and is emptied.
			public void onAnimationEnd(Animation animation) {
				int x = -mWidth;
				int y = _view1.getTop();
				int w = _view1.getWidth();
				int h = _view1.getHeight();
				_view1.clearAnimation();
				_view1.layout(x, y, x + w, y + h);
				_view1.removeAllViewsInLayout();

			}
		});

		// The incoming page enters from the right edge, x going from mWidth to 0, while it fades
		// in from 10% to full; the AnimationSet runs both over the same 700 ms.
		TranslateAnimation inAnimation = new TranslateAnimation(mWidth, 0, 0,
				0);
		inAnimation.setDuration(700);

		AlphaAnimation alph = new AlphaAnimation(0.1f, 1.0f);
		AnimationSet inSet = new AnimationSet(true);

		alph.setDuration(700);

		inSet.addAnimation(inAnimation);
		inSet.addAnimation(alph);
		inSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			// Fixes the incoming page at x = 0 with its current top and size after the slide.
			public void onAnimationEnd(Animation animation) {
				int x = 0;
				int y = _view2.getTop();
				int w = _view2.getWidth();
				int h = _view2.getHeight();
				_view2.clearAnimation();
				_view2.layout(x, y, x + w, y + h);
			}
		});

		_view2.startAnimation(inSet);
		_view1.startAnimation(outAnimation);
	}

	/**
	 * 
	 * @param _view1
	 *            Hide View
	 * @param _view2
	 *            Present View
	 */
	public void left_in(final LinearLayout _view1,
			final LinearLayout _view2) {
		// Mirror of right_in: the outgoing page moves right and ends at x = mWidth. For example,
		// with mWidth 480 it ends spanning 480 to 960.
		TranslateAnimation outAnimation = new TranslateAnimation(0, mWidth, 0,
				0);
		outAnimation.setDuration(700); // animation time
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				int x = mWidth;
				int y = _view1.getTop();
				int w = _view1.getWidth();
				int h = _view1.getHeight();
				_view1.clearAnimation();
				_view1.layout(x, y, x + w, y + h);
				_view1.removeAllViewsInLayout();

			}
		});

		// The incoming page enters from the left, x going from -mWidth to 0, fading in from 10%.
		TranslateAnimation inAnimation = new TranslateAnimation(-mWidth, 0, 0,
				0);
		inAnimation.setDuration(700);

		AlphaAnimation alph = new AlphaAnimation(0.1f, 1.0f);
		AnimationSet inSet = new AnimationSet(true);

		alph.setDuration(700);

		inSet.addAnimation(inAnimation);
		inSet.addAnimation(alph);
		inSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				int x = 0;
				int y = _view2.getTop();
				int w = _view2.getWidth();
				int h = _view2.getHeight();
				_view2.clearAnimation();
				_view2.layout(x, y, x + w, y + h);
			}
		});

		_view2.startAnimation(inSet);
		_view1.startAnimation(outAnimation);
	}

	/**
	 * Returns the last switchView target, or init before the first switch or after removeInstance.
	 */
	public page_enum getPresentPage() {
		return mPage;
	}

	/**
	 * Top-bar Left press. For most pages it is a back step that also sets the title and both
	 * buttons for the target page; on home it toggles edit mode. Steps that end on home restart
	 * the power-check worker. Pages without a case, such as add_plug_help, ignore the press, and
	 * goBackView handles those.
	 */
	public void leftButton() {
		switch (mPage) {
		case home:
			// Home counts as being in edit mode when Right is hidden or HomePage reports
			// VIEWMODE_EDIT. Left then returns to normal mode with Edit and Add; otherwise it
			// enters edit mode with Done and hides Right.
			if (mRightButton.getVisibility() == View.GONE
					|| HomePage.getViewMode() == HomePage.VIEWMODE_EDIT) {
				setLeftButton(R.string.edit, View.VISIBLE);
				setRightButton(R.string.add, View.VISIBLE);
				mHomePage.setNormalMode();
			} else {
				setLeftButton(R.string.done, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
				mHomePage.setEditMode();
			}
			break;
		case add_plug: {
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}

			// The home page is rebuilt rather than reused when leaving add_plug.
			mHomePage = new HomePage(mContext.getContext());
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.edit, View.VISIBLE);
			setRightButton(R.string.add, View.VISIBLE);
			mHomePage.setNormalMode();
			break;
		}
		// Leaving setup asks the worker to restore Wi-Fi, then shows a fresh add_plug page. This
		// path does not consult isForceAddPlugView; goBackView does.
		case add_new_plug: {
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.restore_wifi));
			}
			mAddPlugPage = new AddPlugPage(mContext.getContext());
			switchView(mAddPlugPage, animation_enum.DOWN_to_UP,
					page_enum.add_plug);
			swithTittle(R.string.tittle_add_plug);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		}
		// Settings returns to home in edit mode, reusing mHomePage and sliding from left to right.
		case settings: {
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.LEFT_to_RIGHT, page_enum.home);
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.done, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			mHomePage.setEditMode();
			break;
		}
		// Sub-pages of settings step back to the existing settings page and build one only if none
		// exists.
		case settings_notify: {
			ConstantClass.printForDebug(ACTIVITY_TAG + "Back to settings");
			if (mPlugSettingsPage == null) {
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
			}
			switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT,
					page_enum.settings);
			swithTittle(R.string.tittle_plug_settings);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		}
		case settings_notify_manual: {
			mPlugSettingsNotifyPage = new PlugSettingsNotifyPage(
					mContext.getContext());
			switchView(mPlugSettingsNotifyPage, animation_enum.LEFT_to_RIGHT,
					page_enum.settings_notify);
			swithTittle(R.string.tittle_plug_settings_notify);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		}
		// mAddNewPlugResultPage is non-null here because this page is entered only through
		// goOnePage(page, int), which creates it. Setup results 5 and 6 move on to a new
		// AddNewPlugResultStaticPage with Back and Done. Any other result returns to the setup
		// page, whose Left stays hidden during forced setup.
		case add_new_result:
			if(mAddNewPlugResultPage.getSetupResult()!=5&&mAddNewPlugResultPage.getSetupResult()!=6){
				if (mAddNewPlugPage == null) {
					mAddNewPlugPage = new AddNewPlugPage(mContext.getContext());
				}
				switchView(mAddNewPlugPage, animation_enum.LEFT_to_RIGHT,
						page_enum.add_new_plug);
				swithTittle(R.string.tittle_plug_setup);
				if (isForceAddPlugView) {
					setLeftButton(R.string.clean, View.GONE);
				} else {
					setLeftButton(R.string.back, View.VISIBLE);
				}
				setRightButton(R.string.clean, View.GONE);
			}else{
				mAddNewPlugResultStaticPage = new AddNewPlugResultStaticPage(mContext.getContext());
				switchView(mAddNewPlugResultStaticPage, animation_enum.LEFT_to_RIGHT, page_enum.add_new_result_static);
				swithTittle(R.string.other_wifi_static_tittle);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.done, View.VISIBLE);
			}
			break;
		// From the static page, Left returns to setup and reuses mAddNewPlugPage when it exists.
		case add_new_result_static:
			if (mAddNewPlugPage == null) {
				mAddNewPlugPage = new AddNewPlugPage(mContext.getContext());
			}
			switchView(mAddNewPlugPage, animation_enum.LEFT_to_RIGHT, page_enum.add_new_plug);
			swithTittle(R.string.tittle_plug_setup);
			if (isForceAddPlugView) {
				setLeftButton(R.string.clean, View.GONE);
			} else {
				setLeftButton(R.string.back, View.VISIBLE);
			}
			setRightButton(R.string.clean, View.GONE);
			break;
		// The schedule overview and advanced settings both step back to the settings page.
		case settings_schedule:
			if (mPlugSettingsPage == null) {
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
			}
			switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT,
					page_enum.settings);
			swithTittle(R.string.tittle_plug_settings);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		case settings_advance:
			if (mPlugSettingsPage == null) {
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
			}
			switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT,
					page_enum.settings);
			swithTittle(R.string.tittle_plug_settings);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		// Meter info and the schedule list both return to home in normal mode and call checkDialog
		// on it after the switch.
		case meter_info: {
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			mHomePage.setNormalMode();
			mHomePage.checkDialog();
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.edit, View.VISIBLE);
			setRightButton(R.string.add, View.VISIBLE);
			break;
		}
		case schedule_list: {
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			mHomePage.setNormalMode();
			mHomePage.checkDialog();
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.edit, View.VISIBLE);
			setRightButton(R.string.add, View.VISIBLE);
			break;
		}
		// The budget page saves its data before leaving. goBackView does the same, and so does
		// goOnePage whenever it is called from settings_budget.
		case settings_budget:
			if(mPlugSettingsBudgetPage!=null)
				mPlugSettingsBudgetPage.saveData();
			if (mPlugSettingsPage == null) {
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
			}
			switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT,
					page_enum.settings);
			swithTittle(R.string.tittle_plug_settings);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		case schedule_settting:{
			// Edit mode is left in place by switching back to normal mode and refreshing, without
			// changing page. In any other mode, Left goes up to the schedule overview.
			if(PlugScheduleSettingPage.getListMode()==PlugScheduleSettingPage.EDIT){
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.more_more, View.VISIBLE);
				PlugScheduleSettingPage.setListMode(PlugScheduleSettingPage.NORMAL);
				if(mPlugScheduleSettingPage!=null)
					mPlugScheduleSettingPage.updateView(false);
			}else{
				mPlugSchedulePage = new PlugSchedulePage(mContext.getContext());
				switchView(mPlugSchedulePage, animation_enum.LEFT_to_RIGHT, page_enum.settings_schedule);
				swithTittle(R.string.tittle_schedule);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButtonDrawble(R.drawable.refresh, View.VISIBLE);
			}
			break;
		}
		// Back from a rule's detail rebuilds the day list for the detail page's day, or day 0 if
		// there is none. The static list mode is saved before the constructor runs and restored
		// after it, so a rule opened from edit mode returns to edit mode with Done shown.
		case schedule_settting_detail:{
			int mode = PlugScheduleSettingPage.getListMode();
			mPlugScheduleSettingPage = new PlugScheduleSettingPage(mContext.getContext(),mPlugScheduleSettingsDetailPage==null?0:mPlugScheduleSettingsDetailPage.getDay());
			PlugScheduleSettingPage.setListMode(mode);
			mPlugScheduleSettingPage.updateView(false);
			switchView(mPlugScheduleSettingPage, animation_enum.LEFT_to_RIGHT,page_enum.schedule_settting);
			swithTittle(R.string.tittle_schedule);
			if(PlugScheduleSettingPage.getListMode()==PlugScheduleSettingPage.EDIT){
				setLeftButton(R.string.done, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}else{
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.more_more, View.VISIBLE);
			}
			break;
		}
		// state stays -1 when no usage page exists. A positive status returns to the alarm page,
		// titled with the plug name or "Plug" when either the plug or its name is missing. Zero or
		// less opens a new budget page.
		case settings_usage_control:{
			int state = -1;
			if(mPlugSettingsUsageControlPage!=null){
				state = mPlugSettingsUsageControlPage.getViewStatus();
			}
			if (state > 0) {
				if (mPlugSettingsAlarm == null) {
					mPlugSettingsAlarm = new PlugSettingsAlarmPage(
							mContext.getContext());
				}
				switchView(mPlugSettingsAlarm, animation_enum.LEFT_to_RIGHT, page_enum.settings_alarm);
				PlugInformation _plug = ConstantClass.getPlugInformation();
				if (_plug != null) {
					swithTittle(_plug.getName() != null ? _plug.getName()
							: "Plug");
				} else {
					swithTittle("Plug");
				}
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			} else {
				mPlugSettingsBudgetPage = new PlugSettingsBudgetPage(mContext.getContext());
				switchView(mPlugSettingsBudgetPage, animation_enum.LEFT_to_RIGHT, page_enum.settings_budget);
				swithTittle(R.string.budget_tittle);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}
			break;
		}
		case settings_over_control:{
			mPlugSettingsBudgetPage = new PlugSettingsBudgetPage(mContext.getContext());
			switchView(mPlugSettingsBudgetPage, animation_enum.LEFT_to_RIGHT, page_enum.settings_budget);
			swithTittle(R.string.budget_tittle);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		}
		case settings_timezone:{
			mPlugSettingsAdvancePage = new PlugSettingsAdvancePage(mContext.getContext());
			switchView(mPlugSettingsAdvancePage, animation_enum.LEFT_to_RIGHT, page_enum.settings_advance);
			swithTittle(R.string.settings_advance);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButtonDrawble(R.drawable.refresh,View.VISIBLE);
			break;
		}
		// The alarm page's status, set from value in goOnePage(page, String, int), chooses home's
		// mode. Status 1 restores edit mode with Done; anything else, including -1 when there is
		// no alarm page, gives normal mode.
		case settings_alarm:{
			int status = -1;
			if(mPlugSettingsAlarm!=null){
				status = mPlugSettingsAlarm.getViewStatus();
			}
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			swithTittle(R.string.tittle_home);
			if(status==1){
				mHomePage.setEditMode();
				setLeftButton(R.string.done, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}else{
				mHomePage.setNormalMode();
				setLeftButton(R.string.edit, View.VISIBLE);
				setRightButton(R.string.add, View.VISIBLE);
			}
			break;
		}
		}
	}

	/**
	 * Top-bar Right press. On home it opens add_plug, and on a setup result it returns home. On
	 * form pages it asks the current page to send its data and shows an alert when that page
	 * reports failure. Pages with a hidden or unused Right, and pages without a case, do nothing.
	 */
	public void rightButton() {
		switch (mPage) {
		case home: {
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.stop_power_checked_thread));
			}
			// Closes the list's drag state and clears the focused plug MAC in ConstantClass before
			// building a new add_plug page.
			mHomePage.closeDrag();
			ConstantClass.setFocusePlugMAC(null);
			mAddPlugPage = new AddPlugPage(mContext.getContext());
			switchView(mAddPlugPage, animation_enum.UP_to_DOWN, page_enum.add_plug);
			swithTittle(R.string.tittle_add_plug);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		}
		case add_plug_help: {
			break;
		}
		case add_new_plug:
			break;
		// Finishing setup returns to home with a refreshed list and ends forced mode, so later
		// visits to setup show Back again.
		case add_new_result:
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.RIGHT_to_LEFT, 
					page_enum.home);
			mHomePage.upPlugList();
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.edit, View.VISIBLE);
			setRightButton(R.string.add, View.VISIBLE);
			mHomePage.setNormalMode();
			isForceAddPlugView = false;
			break;
		case add_new_result_static:
			// A non-zero return from setStaticIPDone shows the incorrect-value alert; zero leaves
			// the page to handle its own outcome.
			if(mAddNewPlugResultStaticPage!=null&&mAddNewPlugResultStaticPage.setStaticIPDone()!=0){
				showAlertDialog(mContext.getContext().getResources().getString(R.string.static_ip_incorrect_value));
			}
			break;
 
		// A false return from sendMailConfig(false) shows the empty-value alert; nothing happens
		// when the page is null.
		case settings_notify: {
			if (mPlugSettingsNotifyPage != null
					&& (!mPlugSettingsNotifyPage.sendMailConfig(false))) {
				showAlertDialog(mContext.getContext().getResources()
						.getString(R.string.value_cannt_be_empty));
			}
			break;
		}
		// Both usage forms show the zero-value alert when sendUsageConfig returns false. On
		// success, succeddToSetupUsage is what moves on from the usage page.
		case settings_usage_control: {
			if (mPlugSettingsUsageControlPage != null
					&& (!mPlugSettingsUsageControlPage.sendUsageConfig())) {
				showAlertDialog(mContext.getContext().getResources()
						.getString(R.string.value_cannt_be_zero));
			}
			break;
		}
		case settings_over_control: {
			if (mPlugSettingsOverControlPage != null
					&& (!mPlugSettingsOverControlPage.sendUsageConfig())) {
				showAlertDialog(mContext.getContext().getResources()
						.getString(R.string.value_cannt_be_zero));
			}
			break;
		}
		case settings_timezone: {
			if (mPlugSettingsTimeZonePage != null) {
				mPlugSettingsTimeZonePage.sendTimeZoneCGI();
			}
			break;
		}
		case settings_advance:
			if(mPlugSettingsAdvancePage != null){
				mPlugSettingsAdvancePage.doUpdateSystemTime();
			}
			
			break;
		case settings_schedule:
			if (mPlugSchedulePage != null) {
				mPlugSchedulePage.doUpdateSchedule();
			}
			break;
		case schedule_settting:{
			if (mPlugScheduleSettingPage != null) {
				mPlugScheduleSettingPage.showDetailItem();
			}
			break;
		}
		// A false return from sendScheduleRule shows the generic error string.
		case schedule_settting_detail:{
			if(mPlugScheduleSettingsDetailPage!=null){
				if(!mPlugScheduleSettingsDetailPage.sendScheduleRule()){
					showAlertDialog(mContext.getContext().getResources()
							.getString(R.string.error));
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Forward moves that carry an int, chosen by the current page and checked against target_page;
	 * every other pair is ignored. On schedule pages value is a weekday index, and for
	 * add_new_result it is handed to the result page.
	 */
	public void goOnePage(page_enum target_page, int value) {
		switch (mPage) {
		case settings_schedule:
			if (target_page == page_enum.schedule_settting) {
				mPlugScheduleSettingPage = new PlugScheduleSettingPage(mContext.getContext(), value);
				switchView(mPlugScheduleSettingPage, animation_enum.RIGHT_to_LEFT, target_page);
				// Titles map 1 to 6 onto Monday to Saturday, and any other value, including 0,
				// onto Sunday. For example, value 3 gives Wednesday and value 7 gives Sunday.
				String _tittle = mContext.getContext().getString(R.string.sunday);
				if(value==1){
					_tittle = mContext.getContext().getString(R.string.monday);
				}else if(value==2){
					_tittle = mContext.getContext().getString(R.string.tuesday);
				}else if(value==3){
					_tittle = mContext.getContext().getString(R.string.wednesday);
				}else if(value==4){
					_tittle = mContext.getContext().getString(R.string.thursday);
				}else if(value==5){
					_tittle = mContext.getContext().getString(R.string.friday);
				}else if(value==6){
					_tittle = mContext.getContext().getString(R.string.saturday);
				}
				swithTittle(_tittle);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.more_more, View.VISIBLE);
			}
			break;
		case schedule_settting_detail:
			if (target_page == page_enum.schedule_settting) {
				// List mode is saved and restored around the constructor, as in leftButton. In
				// edit mode the add-schedule button is hidden and Done is shown.
				int mode = PlugScheduleSettingPage.getListMode();
				mPlugScheduleSettingPage = new PlugScheduleSettingPage(mContext.getContext(), value);
				PlugScheduleSettingPage.setListMode(mode);
				switchView(mPlugScheduleSettingPage, animation_enum.LEFT_to_RIGHT,
						target_page);
				String _tittle = mContext.getContext().getString(R.string.sunday);
				if(value==1){
					_tittle = mContext.getContext().getString(R.string.monday);
				}else if(value==2){
					_tittle = mContext.getContext().getString(R.string.tuesday);
				}else if(value==3){
					_tittle = mContext.getContext().getString(R.string.wednesday);
				}else if(value==4){
					_tittle = mContext.getContext().getString(R.string.thursday);
				}else if(value==5){
					_tittle = mContext.getContext().getString(R.string.friday);
				}else if(value==6){
					_tittle = mContext.getContext().getString(R.string.saturday);
				}
				swithTittle(_tittle);
				if(PlugScheduleSettingPage.getListMode()==PlugScheduleSettingPage.EDIT){
					setLeftButton(R.string.done, View.VISIBLE);
					setRightButton(R.string.clean, View.GONE);
					mPlugScheduleSettingPage.hideAddScheduleButton();
				}else{
					setLeftButton(R.string.back, View.VISIBLE);
					setRightButton(R.string.more_more, View.VISIBLE);
					mPlugScheduleSettingPage.showAddScheduleButton();
				}
				
			}
			break;
		case home:
			if(target_page==page_enum.schedule_list){
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.stop_power_checked_thread));
				}
				mHomePage.closeDrag();
				mScheduleListPage = new ScheduleListPage(mContext.getContext());
				switchView(mScheduleListPage, animation_enum.RIGHT_to_LEFT, target_page);
				// Unlike the schedule pages, this mapping sends 0 to Sunday and every value
				// outside 0 to 5 to Saturday, so 6 and 9 both show Saturday.
				switch (value) {
					case 0:
						swithTittle(R.string.sunday);
						break;
					case 1:
						swithTittle(R.string.monday);
						break;
					case 2:
						swithTittle(R.string.tuesday);
						break;
					case 3:
						swithTittle(R.string.wednesday);
						break;
					case 4:
						swithTittle(R.string.thursday);
						break;
					case 5:
						swithTittle(R.string.friday);
						break;
					default:
						swithTittle(R.string.saturday);
						break;
				}
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}
			break;
		// Both the setup page and the static page can open a result page. A value of 0 shows Next
		// on the right with Left hidden; any other value shows Back with Right hidden.
		case add_new_plug:
		case add_new_result_static:
			if(target_page==page_enum.add_new_result){
				mAddNewPlugResultPage = new AddNewPlugResultPage(mContext.getContext(), value);
				switchView(mAddNewPlugResultPage, animation_enum.DOWN_to_UP, target_page);
				swithTittle(R.string.tittle_plug_setup_result);
				if(value!=0){
					setLeftButton(R.string.back, View.VISIBLE);
				}else{
					setLeftButton(R.string.clean, View.GONE);
				}
				
				if(value!=0){
					setRightButton(R.string.clean, View.GONE);
				}else{
					setRightButton(R.string.next, View.VISIBLE);
				}
			}
			break;
		}
	}
	/**
	 * Opens the alarm page from home with a title supplied by the caller. value becomes the alarm
	 * page's view status, which later chooses home's mode on return. Right is INVISIBLE, so it
	 * keeps its space.
	 */
	public void goOnePage(page_enum target_page, String title, int value){
		switch (mPage) {
		case home:
			if (target_page==page_enum.settings_alarm) {
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.stop_power_checked_thread));
				}
				mHomePage.closeDrag();
				mPlugSettingsAlarm = new PlugSettingsAlarmPage(mContext.getContext());
				mPlugSettingsAlarm.setViewStatus(value);
				switchView(mPlugSettingsAlarm, animation_enum.RIGHT_to_LEFT, target_page);
				swithTittle(title);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.INVISIBLE);
	        }
			break;

		default:
			break;
		}
	}
	
	/**
	 * Opens advanced settings from the settings page only. value chooses a refresh icon on the
	 * right (true) or no right button (false).
	 */
	public void goOnePage(page_enum target_page, boolean value){
		switch(mPage){
		case settings:
			if (target_page==page_enum.settings_advance) {
				mPlugSettingsAdvancePage = new PlugSettingsAdvancePage(mContext.getContext());
				switchView(mPlugSettingsAdvancePage, animation_enum.RIGHT_to_LEFT, target_page);
				swithTittle(R.string.settings_advance);
				setLeftButton(R.string.back, View.VISIBLE);
				if (value) {
		        	setRightButtonDrawble(R.drawable.refresh,View.VISIBLE);
		        } else {
		        	setRightButton(R.string.clean, View.GONE);
		        }
	        }
			break;

		default:
			break;
		}
	}

	/**
	 * Moves without a payload, dispatched on the current page and then on the target; pairs not
	 * listed are dropped silently. Every branch that leaves home first stops the power-check
	 * worker and closes the home page's drag state.
	 */
	public void goOnePage(page_enum target_page) {
		switch (mPage) {
		case home:
			if (target_page == page_enum.add_new_plug) {
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.stop_power_checked_thread));
				}
				mHomePage.closeDrag();
				mAddNewPlugPage = new AddNewPlugPage(mContext.getContext());
				switchView(mAddNewPlugPage, animation_enum.RIGHT_to_LEFT,
						target_page);
				swithTittle(R.string.tittle_plug_setup);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			} else if (target_page == page_enum.settings) {// 進入Home的設定頁面
				ConstantClass.printForDebug(ACTIVITY_TAG + "Edit mode to settings");
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.stop_power_checked_thread));
				}
				mHomePage.closeDrag();
				// Entering from home always builds a new settings page; back steps into settings
				// reuse the existing object.
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
				switchView(mPlugSettingsPage, animation_enum.RIGHT_to_LEFT,
						target_page);
				swithTittle(R.string.tittle_plug_settings);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);

			} else if (target_page == page_enum.meter_info) {// 進入MeterInfo頁面
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.stop_power_checked_thread));
				}
				mHomePage.closeDrag();
				mMeterInfomationPage = new MeterInfomationPage(
						mContext.getContext());
				switchView(mMeterInfomationPage, animation_enum.RIGHT_to_LEFT,
						target_page);
				// The title is the plug name plus a space and then the heater_tittle string, or
				// that string alone when there is no plug or name.
				String _tittle = "";
				PlugInformation _plug = ConstantClass.getPlugInformation();
				if (_plug != null && _plug.getName() != null) {
					_tittle = _plug.getName() + " ";
				}
				_tittle += mContext.getResources().getString(
						R.string.heater_tittle);
				swithTittle(_tittle);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			} else if (target_page == page_enum.meter_form) {// 進入MeterForm頁面
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.stop_power_checked_thread));
				}
				mHomePage.closeDrag();
				mContext.getContext().startActivity(
						new Intent(mContext.getContext(),
								PlugMeterActivity.class));
			}
			break;
		case add_plug:
			if (target_page == page_enum.add_new_plug) {
				mAddNewPlugPage = new AddNewPlugPage(mContext.getContext());
				switchView(mAddNewPlugPage, animation_enum.UP_to_DOWN,
						target_page);
				swithTittle(R.string.tittle_plug_setup);
				setLeftButton(R.string.cancel, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			} else if (target_page == page_enum.add_plug_help) {
				AddPlugPageHelp _highLevel = new AddPlugPageHelp(
						mContext.getContext());
				switchView(_highLevel, animation_enum.UP_to_DOWN,
						target_page);
				mTopView.setVisibility(View.GONE);
			}
			break;
		case settings:
			if (target_page == page_enum.settings_notify) {
				mPlugSettingsNotifyPage = new PlugSettingsNotifyPage(
						mContext.getContext());
				switchView(mPlugSettingsNotifyPage, animation_enum.RIGHT_to_LEFT,
						target_page);
				swithTittle(R.string.tittle_plug_settings_notify);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.done, View.VISIBLE);
			} else if(target_page == page_enum.settings_schedule){
				ConstantClass.printForDebug(ACTIVITY_TAG + "Plug setting to Schedule setting");
				mPlugSchedulePage = new PlugSchedulePage(mContext.getContext());
				switchView(mPlugSchedulePage, animation_enum.RIGHT_to_LEFT,
						target_page);
				swithTittle(R.string.tittle_schedule);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButtonDrawble(R.drawable.refresh,View.VISIBLE);
				
			} else if(target_page == page_enum.settings_advance){
				mPlugSettingsAdvancePage = new PlugSettingsAdvancePage(mContext.getContext());
				switchView(mPlugSettingsAdvancePage, animation_enum.RIGHT_to_LEFT, target_page);
				swithTittle(R.string.settings_advance);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButtonDrawble(R.drawable.refresh,View.VISIBLE);
			} else if(target_page == page_enum.home){
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.start_power_checked_thread));
				}
				switchView(mHomePage, animation_enum.LEFT_to_RIGHT, page_enum.home);
				swithTittle(R.string.tittle_home);
				setLeftButton(R.string.done, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
				mHomePage.setEditMode();
				mHomePage.upPlugList();
				
			} else if(target_page == page_enum.settings_budget){
				mPlugSettingsBudgetPage = new PlugSettingsBudgetPage(mContext.getContext());
				switchView(mPlugSettingsBudgetPage, animation_enum.RIGHT_to_LEFT, target_page);
				swithTittle(R.string.budget_tittle);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}
			break;
		case settings_notify:
			if (target_page == page_enum.settings) {
				if (mPlugSettingsPage == null) {
					mPlugSettingsPage = new PlugSettingsPage(
							mContext.getContext());
				}
				switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT,
						page_enum.settings);
				swithTittle(R.string.tittle_plug_settings);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}
			break;
		// isForceAddPlugView keeps Left hidden on the setup page during forced setup.
		case add_new_result:
		case add_new_result_static:
			if (target_page == page_enum.add_new_plug) {
				if (mAddNewPlugPage == null) {
					mAddNewPlugPage = new AddNewPlugPage(mContext.getContext());
				}
				switchView(mAddNewPlugPage, animation_enum.LEFT_to_RIGHT,
						page_enum.add_new_plug);
				swithTittle(R.string.tittle_plug_setup);
				if (isForceAddPlugView) {
					setLeftButton(R.string.clean, View.GONE);
				} else {
					setLeftButton(R.string.back, View.VISIBLE);
				}
				setRightButton(R.string.clean, View.GONE);
			}
			break;
		case settings_advance:
			if (target_page == page_enum.settings_timezone) {
				mPlugSettingsTimeZonePage = new PlugSettingsTimeZonePage(mContext.getContext());
				switchView(mPlugSettingsTimeZonePage, animation_enum.RIGHT_to_LEFT,
						target_page);
				swithTittle(R.string.settings_system_time);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.done, View.VISIBLE);
			}
			break;
		// The budget page is saved on every call from this page, even when target_page matches
		// neither branch.
		case settings_budget:
			if (mPlugSettingsBudgetPage != null) {
				mPlugSettingsBudgetPage.saveData();
			}
			if (target_page == page_enum.settings_usage_control) {
				mPlugSettingsUsageControlPage = new PlugSettingsUsageControlPage(mContext.getContext());
				switchView(mPlugSettingsUsageControlPage, animation_enum.RIGHT_to_LEFT, target_page);
				swithTittle(R.string.setting_usage_control);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.done, View.VISIBLE);
			} else if (target_page == page_enum.settings_over_control) {
				mPlugSettingsOverControlPage = new PlugSettingsOverControlPage(mContext.getContext());
				switchView(mPlugSettingsOverControlPage, animation_enum.RIGHT_to_LEFT, target_page);
				swithTittle(R.string.setting_over_control);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.done, View.VISIBLE);
			}
			break;
		// Staying on the same page only refreshes the top-bar buttons to match the static list
		// mode.
		case schedule_settting:{
			if (target_page == page_enum.schedule_settting) {
				if(PlugScheduleSettingPage.getListMode()==PlugScheduleSettingPage.EDIT){
					setLeftButton(R.string.done, View.VISIBLE);
					setRightButton(R.string.clean, View.GONE);
				}else{
					setLeftButton(R.string.back, View.VISIBLE);
					setRightButton(R.string.more_more, View.VISIBLE);
				}
			}
			break;
		}
		// succeddToSetupUsage reaches the settings and home branches through this case. The budget
		// branch uses the setting_budget_control title rather than budget_tittle.
		case settings_usage_control: {
			if (target_page == page_enum.settings_budget) {
				mPlugSettingsBudgetPage = new PlugSettingsBudgetPage(mContext.getContext());
				switchView(mPlugSettingsBudgetPage, animation_enum.LEFT_to_RIGHT, target_page);
				swithTittle(R.string.setting_budget_control);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			} else if(target_page == page_enum.settings){
				if (mPlugSettingsPage == null) {
					mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
				}
				switchView(mPlugSettingsPage, animation_enum.RIGHT_to_LEFT, page_enum.settings);
				swithTittle(R.string.tittle_plug_settings);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			} else if(target_page == page_enum.home){
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.start_power_checked_thread));
				}
				switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
				mHomePage.setNormalMode();
				swithTittle(R.string.tittle_home);
				setLeftButton(R.string.edit, View.VISIBLE);
				setRightButton(R.string.add, View.VISIBLE);
			}
			break;
		}
		// A usage page opened here inherits the alarm page's status, or 1 when there is no alarm
		// page. A positive status later sends its back step to the alarm page again.
		case settings_alarm:{
			if (target_page == page_enum.settings_usage_control) {
				mPlugSettingsUsageControlPage = new PlugSettingsUsageControlPage(mContext.getContext());
				mPlugSettingsUsageControlPage.setViewStatus(mPlugSettingsAlarm==null?1:mPlugSettingsAlarm.getViewStatus());
				switchView(mPlugSettingsUsageControlPage, animation_enum.RIGHT_to_LEFT, target_page);
				swithTittle(R.string.setting_usage_control);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.done, View.VISIBLE);
			} else if(target_page == page_enum.settings){
				if (mPlugSettingsPage == null) {
					mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
				}
				switchView(mPlugSettingsPage, animation_enum.RIGHT_to_LEFT, page_enum.settings);
				swithTittle(R.string.tittle_plug_settings);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			} else if(target_page == page_enum.home){
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.start_power_checked_thread));
				}
				switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
				swithTittle(R.string.tittle_home);
				mHomePage.setNormalMode();
				setLeftButton(R.string.edit, View.VISIBLE);
				setRightButton(R.string.add, View.VISIBLE);
			}
			break;
		}
		}
	}
	/**
	 * Mode EDIT opens an existing rule for editing. Any other mode adds a new rule. info, mode and
	 * day are passed through to the detail page.
	 */
	public void goOnePage(page_enum target_page, ScheduleInformation info, int mode, int day){
		// Only schedule_settting opens a detail page. mode is compared with the literal 1 to pick
		// the Edit title, and any other mode gets the Add title.
		switch (mPage) {
        case schedule_settting:
			if (target_page == page_enum.schedule_settting_detail) {
				mPlugScheduleSettingsDetailPage = new PlugScheduleSettingsDetailPage(mContext.getContext(),
						info, mode, day);
				switchView(mPlugScheduleSettingsDetailPage, animation_enum.RIGHT_to_LEFT,
						target_page);
				if(mode==1)
					swithTittle(R.string.edit_schedule);
				else
					swithTittle(R.string.add_schedule);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.done, View.VISIBLE);
			}
	        break;

        default:
                break;
        }
	}

	/**
	 * Fits the text size with CalculateTextSize before setting the text. The right button's
	 * current size is the floor used when the text fits with room to spare.
	 */
	private void setLeftButton(int tex, int visible) {

		float _textsize = CalculateTextSize(tex, mLeftButton,
				mRightButton.getTextSize());
		mLeftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, _textsize);
		mLeftButton.setText(tex);
		mLeftButton.setVisibility(visible);
	}
	
	/**
	 * Starts from the view's current size and its width minus left and right padding. If the
	 * string is at least that wide, the size drops 1 px at a time until it is narrower; for
	 * example, 120 px of text in 100 px of space at size 30 shrinks until under 100. If more than
	 * 20% is spare, the size is raised to smallerSize when below it; otherwise the size is kept.
	 */
	private float CalculateTextSize(int tex, TextView textview , float smallerSize){
		String _s = mContext.getResources().getString(tex);
		int _width = textview.getWidth();
		float _textsize = textview.getTextSize();
		if (_s != null && _s.length() >= 1) {
			Paint _paint = new Paint();
			_width -= (textview.getPaddingLeft());
			_width -= (textview.getPaddingRight());
			_paint.setTextSize(_textsize);
			float _textwidth = (float) (getTextWidth(_paint, _s));
			if (_textwidth < 0)
				_textwidth = _width;
			if (_width <= _textwidth) {
				do {
					if (_width > _textwidth)
						break;
					_textsize -= 1;
					_paint.setTextSize(_textsize);
					_textwidth = getTextWidth(_paint, _s);
					if (_textwidth < 0)
						break;
				} while (true);
			} else if (_width > (_textwidth + (_textwidth * 0.2))) {
				while (_width <= _textwidth) {
					_textsize -= 1;
					_paint.setTextSize(_textsize);
					_textwidth = getTextWidth(_paint, _s);
					if (_textwidth < 0)
						break;
				}
				if (_textsize < smallerSize)
					_textsize = smallerSize;
			}
		}
		return _textsize;
	}

	/**
	 * Returns the width in whole pixels of the widest line. Each character's advance is rounded up
	 * and added, and the sum restarts at each newline; for example, advances 5.2 and 6.1 give 6 +
	 * 7 = 13. Returns -1 for a null or empty string.
	 */
	private int getTextWidth(Paint paint, String text) {
		int result = -1;

		if (text == null || text.length() < 1) {
			return result;

		}
		int len = text.length();
		float[] widths = new float[len];
		paint.getTextWidths(text, widths);
		int w = 0;
		int maxWidth = 0;
		for (int j = 0; j < len; j++) {
			if (text.charAt(j) == '\n') {
				if (maxWidth < w)
					maxWidth = w;
				w = 0;
			}
			w += Math.ceil(widths[j]);
		}
		if (maxWidth > w)
			w = maxWidth;
		result = w;
		return result;
	}

	/**
	 * Unlike setLeftButton, this does not refit the text size.
	 */
	private void setRightButton(int tex, int visible) {
		mRightButton.setText(tex);
		mRightButton.setVisibility(visible);
	}

	/**
	 * Shows a drawable instead of text by covering the single placeholder character of a
	 * SpannableString with an ImageSpan.
	 */
	private void setRightButtonDrawble(int img, int visible){
		ImageSpan _imageSpan = new ImageSpan(mContext.getContext(), img);
		SpannableString _spannableString = new SpannableString(".");
		_spannableString.setSpan(_imageSpan, 0, 1, 0);
		mRightButton.setText(_spannableString);
		mRightButton.setVisibility(visible);
	}

	/**
	 * Sends a setup command for the plug through the service binder and returns its result, or
	 * null when no binder can be obtained, so callers must handle null.
	 */
	public ConnectResultData postSetupCGI(PlugInformation info,
			cgi_item item) {
		ConnectResultData data = null;
		if(mServer==null){
			mServer = SmartPlugInActivity.getServer();
		}
		if(mServer==null){
			data = null;
		}else{
			CustomLogUtils.e("MainLayout_UIControll.", "post SetupCGI request to Server.", CustomLogUtils.NORMAL_PRIORITY);
			data = mServer.doCommandbyServer(info, item);
		}
		return data;
	}
	/**
	 * Uses the same lazy binder lookup; returns the service's SSID list, or null when there is no
	 * binder.
	 */
	public ArrayList<SSIDDataSet> postSetupCGI_array(cgi_item item){
		ArrayList<SSIDDataSet> sets = null;
		if(mServer==null){
			mServer = SmartPlugInActivity.getServer();
		}
		if(mServer==null){
			sets = null;
		}else{
			sets = mServer.postSetupCGI_array(item);
		}
		return sets;
	}

	/**
	 * Back-key handler whose transitions mostly match leftButton. It returns false only when back
	 * should fall through: on home outside edit mode, or during forced setup. It returns true in
	 * every other case, including pages it has no case for and results where nothing changes.
	 */
	public boolean goBackView() {
		boolean handled = false;
		switch (mPage) {
		// Back on home only leaves edit mode; in normal mode the press is reported as unhandled.
		case home:
			if (mRightButton.getVisibility() == View.GONE
					|| HomePage.getViewMode() == HomePage.VIEWMODE_EDIT) {
				setLeftButton(R.string.edit, View.VISIBLE);
				setRightButton(R.string.add, View.VISIBLE);
				mHomePage.setNormalMode();
				break;
			}
			return handled;
		case add_plug:
		{
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			mHomePage = new HomePage(mContext.getContext());
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.edit, View.VISIBLE);
			setRightButton(R.string.add, View.VISIBLE);
			mHomePage.setNormalMode();
			break;
		}
		// Makes the top bar visible again, since the help page hid it.
		case add_plug_help:// 回到新增插頭頁面
			mAddPlugPage = new AddPlugPage(mContext.getContext());
			switchView(mAddPlugPage, animation_enum.DOWN_to_UP,
					page_enum.add_plug);
			mTopView.setVisibility(View.VISIBLE);
			swithTittle(R.string.tittle_add_plug);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		// Unlike leftButton, forced setup refuses back here and returns false. Otherwise Wi-Fi is
		// restored and add_plug is shown.
		case add_new_plug:
			if (!isForceAddPlugView) {
				PlugWorkerObj _work = PlugWorkerObj.getClassObj();
				if (_work != null) {
					_work.doJob(new WorkInfomation(null,
							1,
							plug_work_item.restore_wifi));
				}
				mAddPlugPage = new AddPlugPage(mContext.getContext());
				switchView(mAddPlugPage, animation_enum.DOWN_to_UP,
						page_enum.add_plug);
				swithTittle(R.string.tittle_add_plug);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			} else {
				return handled;
			}
			break;
		// Result 0, the case that shows Next, ignores back but still returns true. Any other
		// result rebuilds the setup page, and unlike leftButton, results 5 and 6 get no special
		// handling here.
		case add_new_result:
			if (mAddNewPlugResultPage.getSetupResult() != 0) {
				mAddNewPlugPage = new AddNewPlugPage(mContext.getContext());
				switchView(mAddNewPlugPage, animation_enum.LEFT_to_RIGHT,
						page_enum.add_new_plug);
				swithTittle(R.string.tittle_plug_setup);
				if (isForceAddPlugView) {
					setLeftButton(R.string.clean, View.GONE);
				} else {
					setLeftButton(R.string.back, View.VISIBLE);
				}
				setRightButton(R.string.clean, View.GONE);
			}
			break;
		case settings:// 回到插頭編輯模式
		{
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.LEFT_to_RIGHT, page_enum.home);
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.done, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			mHomePage.setEditMode();
			break;
		}
		case settings_notify:
			if (mPlugSettingsPage == null) {
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
			}
			switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT,
					page_enum.settings);
			swithTittle(R.string.tittle_plug_settings);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		case settings_notify_manual:
			mPlugSettingsNotifyPage = new PlugSettingsNotifyPage(
					mContext.getContext());
			switchView(mPlugSettingsNotifyPage, animation_enum.LEFT_to_RIGHT,
					page_enum.settings_notify);
			swithTittle(R.string.tittle_plug_settings_notify);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.done, View.VISIBLE);
			break;
		case settings_schedule://已設定好的行程
			if (mPlugSettingsPage == null) {
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
			}
			switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT, page_enum.settings);
			swithTittle(R.string.tittle_plug_settings);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		case settings_advance:
			if (mPlugSettingsPage == null) {
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
			}
			switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT, page_enum.settings);
			swithTittle(R.string.tittle_plug_settings);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		case meter_info: {
			PlugWorkerObj work = PlugWorkerObj.getClassObj();
			if (work != null) {
				work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			mHomePage.setNormalMode();
			mHomePage.checkDialog();
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.edit, View.VISIBLE);
			setRightButton(R.string.add, View.VISIBLE);
			break;
		}
		case schedule_list: {
			PlugWorkerObj work = PlugWorkerObj.getClassObj();
			if (work != null) {
				work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			mHomePage.setNormalMode();
			mHomePage.checkDialog();
			swithTittle(R.string.tittle_home);
			setLeftButton(R.string.edit, View.VISIBLE);
			setRightButton(R.string.add, View.VISIBLE);
			break;
		}
		case settings_budget:
			if(mPlugSettingsBudgetPage!=null)
				mPlugSettingsBudgetPage.saveData();
			if (mPlugSettingsPage == null) {
				mPlugSettingsPage = new PlugSettingsPage(mContext.getContext());
			}
			switchView(mPlugSettingsPage, animation_enum.LEFT_to_RIGHT,
					page_enum.settings);
			swithTittle(R.string.tittle_plug_settings);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		case schedule_settting:{
			if(PlugScheduleSettingPage.getListMode()==PlugScheduleSettingPage.EDIT){
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.more_more, View.VISIBLE);
				PlugScheduleSettingPage.setListMode(PlugScheduleSettingPage.NORMAL);
				if(mPlugScheduleSettingPage!=null)
					mPlugScheduleSettingPage.updateView(false);
			}else{
				mPlugSchedulePage = new PlugSchedulePage(mContext.getContext());
				switchView(mPlugSchedulePage, animation_enum.LEFT_to_RIGHT, page_enum.settings_schedule);
				swithTittle(R.string.tittle_schedule);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButtonDrawble(R.drawable.refresh, View.VISIBLE);
			}
			break;
		}
		case schedule_settting_detail:{
			int mode = PlugScheduleSettingPage.getListMode();
			mPlugScheduleSettingPage = new PlugScheduleSettingPage(mContext.getContext(),mPlugScheduleSettingsDetailPage==null?0:mPlugScheduleSettingsDetailPage.getDay());
			PlugScheduleSettingPage.setListMode(mode);
			mPlugScheduleSettingPage.updateView(false);
			switchView(mPlugScheduleSettingPage, animation_enum.LEFT_to_RIGHT,page_enum.schedule_settting);
			swithTittle(R.string.tittle_schedule);
			if(PlugScheduleSettingPage.getListMode()==PlugScheduleSettingPage.EDIT){
				setLeftButton(R.string.done, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}else{
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.more_more, View.VISIBLE);
			}
			break;
		}
		// Same status rule as leftButton: a positive status returns to the alarm page, anything
		// else to a new budget page.
		case settings_usage_control:{
			int status = -1;
			if(mPlugSettingsUsageControlPage!=null){
				status = mPlugSettingsUsageControlPage.getViewStatus();
			}
			if(status>0){
				if(mPlugSettingsAlarm == null){
					mPlugSettingsAlarm = new PlugSettingsAlarmPage(mContext.getContext());
				}
				switchView(mPlugSettingsAlarm, animation_enum.LEFT_to_RIGHT,page_enum.settings_alarm);
				PlugInformation _plug = ConstantClass.getPlugInformation();
				if(_plug!=null){
					swithTittle(_plug.getName()!=null?_plug.getName():"Plug");
				}else{
					swithTittle("Plug");
				}
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}else{
				mPlugSettingsBudgetPage = new PlugSettingsBudgetPage(mContext.getContext());
				switchView(mPlugSettingsBudgetPage, animation_enum.LEFT_to_RIGHT, page_enum.settings_budget);
				swithTittle(R.string.budget_tittle);
				setLeftButton(R.string.back, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}
			break;
		}
		case settings_over_control:{
			mPlugSettingsBudgetPage = new PlugSettingsBudgetPage(mContext.getContext());
			switchView(mPlugSettingsBudgetPage, animation_enum.LEFT_to_RIGHT, page_enum.settings_budget);
			swithTittle(R.string.budget_tittle);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButton(R.string.clean, View.GONE);
			break;
		}
		case settings_timezone:{
			mPlugSettingsAdvancePage = new PlugSettingsAdvancePage(mContext.getContext());
			switchView(mPlugSettingsAdvancePage, animation_enum.LEFT_to_RIGHT, page_enum.settings_advance);
			swithTittle(R.string.settings_advance);
			setLeftButton(R.string.back, View.VISIBLE);
			setRightButtonDrawble(R.drawable.refresh,View.VISIBLE);
			break;
		}
		// Same status rule as leftButton: status 1 restores home's edit mode.
		case settings_alarm:{
			int status = -1;
			if(mPlugSettingsAlarm!=null)
				status = mPlugSettingsAlarm.getViewStatus();
			PlugWorkerObj _work = PlugWorkerObj.getClassObj();
			if (_work != null) {
				_work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			switchView(mHomePage, animation_enum.DOWN_to_UP, page_enum.home);
			swithTittle(R.string.tittle_home);
			if(status==1){
				mHomePage.setEditMode();
				setLeftButton(R.string.done, View.VISIBLE);
				setRightButton(R.string.clean, View.GONE);
			}else{
				mHomePage.setNormalMode();
				setLeftButton(R.string.edit, View.VISIBLE);
				setRightButton(R.string.add, View.VISIBLE);
			}
			
			break;
		}
		}
		return true;
	}

	/**
	 * Refreshes the plug list on home or add_plug, whichever is showing. On home it calls
	 * HomePage's static updatePlugList once mHomePage exists.
	 */
	public void updateHomePlugList() {
		if (mPage == page_enum.home) {
			if(mHomePage!=null)
				HomePage.updatePlugList();

		} else if (mPage == page_enum.add_plug) {
			if(mAddPlugPage!=null)
				mAddPlugPage.updatePlugList();
		}
	}

	public void showAlertDialog(String txt) {
		new OwnAlertDialog(mContext.getContext(), txt).show();
	}
	/**
	 * Same alert as the single-argument form, with a title set before showing.
	 */
	public void showAlertDialog(String txt, String title) {
		OwnAlertDialog dialog = new OwnAlertDialog(mContext.getContext(), txt);
		dialog.setTittle(title);
		dialog.show();
	}

	/**
	 * Closes the waiting dialog on the page that is showing. Pages without a case, including both
	 * setup pages, ignore it; those use the Integer overload.
	 */
	public void closeWaittingDialog() {
		switch (mPage) {
		case home:
			if(mHomePage!=null)
				mHomePage.closeWaitingDialog();
			break;
		case add_plug:
			if(mAddPlugPage!=null)
				mAddPlugPage.closeWaittingDialog();
			break;
		case settings:
			if(mPlugSettingsPage!=null)
				mPlugSettingsPage.closeWaitingDialog();
			break;
		case settings_notify:
			if(mPlugSettingsNotifyPage!=null)
				mPlugSettingsNotifyPage.closeWaitingDialog();
			break;
		case settings_schedule:
			if(mPlugSchedulePage!=null)
				mPlugSchedulePage.closeWaitingDialog();
			break;
		case settings_advance:
			if(mPlugSettingsAdvancePage!=null)
				mPlugSettingsAdvancePage.closeWaitingDialog();
			break;
		case settings_budget:
			if(mPlugSettingsBudgetPage!=null)
				mPlugSettingsBudgetPage.closeWaitingDialog();
			break;
		case schedule_settting:
			if(mPlugScheduleSettingPage!=null)
				mPlugScheduleSettingPage.closeWaitingDialog();
			break;
		case schedule_settting_detail:
			if(mPlugScheduleSettingsDetailPage!=null)
				mPlugScheduleSettingsDetailPage.closeWaitingDialog();
			break;
		case settings_usage_control:
			if(mPlugSettingsUsageControlPage!=null)
				mPlugSettingsUsageControlPage.closeWaitingDialog();
			break;
		case settings_over_control:
			if(mPlugSettingsOverControlPage!=null)
				mPlugSettingsOverControlPage.closeWaitingDialog();
			break;
		case settings_timezone:
			if(mPlugSettingsTimeZonePage!=null)
				mPlugSettingsTimeZonePage.closeWaitingDialog();
			break;
		case settings_alarm:
			if(mPlugSettingsAlarm!=null)
				mPlugSettingsAlarm.closeWaitingDialog();
			break;
		}
	}
	/**
	 * Reports a failed fetch to the settings page whenever mPage is not home and a settings page
	 * exists, even if another page is on screen. Item values other than the three constants are
	 * ignored.
	 */
	public void notifyFailed(int item){
		switch(item){
		case NOTIFY_SETTING_GET_SCHEDULE:
			if(mPage!=page_enum.home&&mPlugSettingsPage!=null){
				mPlugSettingsPage.failedToGetSchedule();
			}
			break;
		case NOTIFY_SETTING_GET_SYSTEM_INFO:
			if(mPage!=page_enum.home&&mPlugSettingsPage!=null){
				mPlugSettingsPage.failedToGetSystemInformation();
			}
			break;
		case NOTIFY_SETTING_GET_USAGE:
			if(mPage!=page_enum.home&&mPlugSettingsPage!=null){
				mPlugSettingsPage.failedToGetUsageInformation();
			}
			break;
		}
	}
	public void updateSettingPage(){
		// Refreshes the settings page only while it is showing.
		if(mPage==page_enum.settings&&mPlugSettingsPage!=null){
			mPlugSettingsPage.updatePage();
		}
	}
	/**
	 * The argument's static type selects between the Integer and Boolean overloads. This value
	 * goes to the progress bar of the setup page or the static page.
	 */
	public void closeWaittingDialog(Integer obj) {
		switch (mPage) {
		case add_new_plug:
			if(mAddNewPlugPage!=null)
				mAddNewPlugPage.closeProgressBar(obj);
			break;
		case add_new_result_static:
			if(mAddNewPlugResultStaticPage!=null)
				mAddNewPlugResultStaticPage.closeProgressBar(obj);
			break;
		default:
			return;
		}
	}

	/**
	 * The Boolean reaches add_plug's dialog. On settings it is ignored, and the page's
	 * countWaittingDialog runs instead.
	 */
	public void closeWaittingDialog(Boolean obj) {
		switch (mPage) {
		case add_plug:
			if(mAddPlugPage!=null)
				mAddPlugPage.closeWaittingDialog(obj);
			break;
		case settings:
			if(mPlugSettingsPage!=null)
				mPlugSettingsPage.countWaittingDialog();
			break;
		default:
			return;
		}
	}

	/**
	 * mAddNewPlugPage is non-null whenever mPage is add_new_plug, because every switch to that
	 * page passes this field after assigning it.
	 */
	public void sequenceSSIDList() {
		if(mPage==page_enum.add_new_plug){
			mAddNewPlugPage.sequenceSSIDList();
		}
	}

	public void alreadyUpdated() {
		if(mPage==page_enum.add_new_plug){
			mAddNewPlugPage.didRefresh();
		}
	}
	
	public void showScheduleList(){
		if(mPage== page_enum.home){
			if(mHomePage!=null)
				mHomePage.showScheduleList();
		}else if(mPage==page_enum.schedule_list){
			if(mScheduleListPage!=null)
				mScheduleListPage.showScheduleList();
		}
	}
	
	/**
	 * Meter data goes to whichever of three pages displays it: meter info, home's live readout, or
	 * the alarm page.
	 */
	public void showMeterInfo(){
		if(mPage== page_enum.meter_info){
			if(mMeterInfomationPage!=null)
				mMeterInfomationPage.showMeterInfo();
		}else if(mPage==page_enum.home){
			if(mHomePage!=null)
				mHomePage.showInTimeMeterInfo();
		}else if(mPage==page_enum.settings_alarm){
			if(mPlugSettingsAlarm!=null)
				mPlugSettingsAlarm.updateView();
		}
	}
	
	/**
	 * Schedule list failures go to home or to the schedule list page, whichever is showing.
	 */
	public void showScheduleListFailed(){
		if(mPage== page_enum.home){
			if(mHomePage!=null)
				mHomePage.showScheduleListFailed();
		}else if(mPage==page_enum.schedule_list){
			if(mScheduleListPage!=null)
				mScheduleListPage.showScheduleListFailed();
		}
	}
	
	/**
	 * Forwarded whenever an advanced page has been built, even when another page is showing.
	 */
	public void updateDSTInformation(){
		if(mPlugSettingsAdvancePage!=null){
			mPlugSettingsAdvancePage.updateDSTInformation();
		}
	}
	
	/**
	 * Hides the soft keyboard for MainLayout's window; switchView calls this on every page change.
	 */
	public void closeKeybroad(){
		InputMethodManager imm = (InputMethodManager) mContext.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mContext.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * On resume, home restarts the power-check worker, reapplies HomePage's current view mode and
	 * calls checkDialog. Advanced settings resumes its own view, and other pages do nothing.
	 */
	public void resumeView(){
		switch(mPage){
		case settings_advance:
			if(mPlugSettingsAdvancePage!=null)
				mPlugSettingsAdvancePage.resumeView();
			break;
		case home:
			PlugWorkerObj work = PlugWorkerObj.getClassObj();
			if (work != null) {
				work.doJob(new WorkInfomation(null,
						1,
						plug_work_item.start_power_checked_thread));
			}
			if(mHomePage!=null){
				if(HomePage.getViewMode()==HomePage.VIEWMODE_NORMAL)
					mHomePage.setNormalMode();
				else
					mHomePage.setEditMode();
				mHomePage.checkDialog();
			}
			break;
		}
	}
	
	/**
	 * On the detail page a schedule update is reported as success through setupSucceed rather than
	 * as a list refresh.
	 */
	public void updateScheduleList(){
		if(mPage==page_enum.settings_schedule){
			if(mPlugSchedulePage!=null)
				mPlugSchedulePage.updateScheduleList();
		}else if(mPage==page_enum.schedule_settting){
			if(mPlugScheduleSettingPage!=null){
				mPlugScheduleSettingPage.updateScheduleList(true);
			}
		}else if(mPage==page_enum.schedule_settting_detail){
			if(mPlugScheduleSettingsDetailPage!=null){
				mPlugScheduleSettingsDetailPage.setupSucceed();
			}
		}
		
	}
	public void updatePowerPrice(){
		if(mPage==page_enum.settings_usage_control){
			if(mPlugSettingsUsageControlPage!=null){
				mPlugSettingsUsageControlPage.updatePrice();
			}
		}else if(mPage==page_enum.settings_budget){
			if(mPlugSettingsBudgetPage!=null){
				mPlugSettingsBudgetPage.updatePrice();
			}
		}
	}
	
	/**
	 * Forwarded to the last day page built, whatever page is current.
	 */
	public void updateSchedulePower(){
		if(mPlugScheduleSettingPage!=null){
			mPlugScheduleSettingPage.updateSchedulePower();
		}
	}
	/**
	 * Usage updates go to the page that shows usage; the budget page refreshes its price instead.
	 */
	public void updateUsage(){
		if(mPage==page_enum.settings_usage_control){
			if(mPlugSettingsUsageControlPage!=null)
				mPlugSettingsUsageControlPage.updateView();
		}else if(mPage==page_enum.settings_budget){
			if(mPlugSettingsBudgetPage!=null)
				mPlugSettingsBudgetPage.updatePrice();
		}else if(mPage==page_enum.settings_over_control){
			if(mPlugSettingsOverControlPage!=null)
				mPlugSettingsOverControlPage.updateView();
		}else if(mPage==page_enum.home){
			if(mHomePage!=null){
				mHomePage.updateUsage();
			}
		}else if(mPage==page_enum.settings_alarm){
			if(mPlugSettingsAlarm!=null)
				mPlugSettingsAlarm.updateView();
		}
	}
	
	public void updatePlugName(){
		if(mPage==page_enum.settings){
			if(mPlugSettingsPage!=null)
				mPlugSettingsPage.updatePlugName();
		}
	}
	public void updateSystemTime(){
		if(mPage==page_enum.settings_advance){
			if(mPlugSettingsAdvancePage!=null)
				mPlugSettingsAdvancePage.updateSystemTime();
		}
	}
	
	public void updateEMail(){
		if(mPage==page_enum.settings_notify){
			if(mPlugSettingsNotifyPage!=null){
				mPlugSettingsNotifyPage.updateView();
			}
		}
	}
	
	/**
	 * On the alarm page a cleared alarm is reported through cleanAlarmSuccess; on home the dialog
	 * is closed.
	 */
	public void closeAlarmDialog(){
		if(mPage==page_enum.home){
			if(mHomePage!=null){
				mHomePage.closeAlarmDialog();
			}
		}else if(mPage==page_enum.settings_alarm){
			if(mPlugSettingsAlarm!=null)
				mPlugSettingsAlarm.cleanAlarmSuccess();
		}
	}
	
	/**
	 * On home a meter failure calls postNextMeterWork instead of showing a failure.
	 */
	public void getMeterInfoFailed(){
		if(mPage==page_enum.meter_info){
			if(mMeterInfomationPage!=null)
				mMeterInfomationPage.getMeterInfoFailed();
		}else if(mPage==page_enum.home){
			if(mHomePage!=null)
				mHomePage.postNextMeterWork();
		}
	}
	
	/**
	 * After usage settings are accepted, the usage page's status picks the next page. Status 1
	 * goes to settings and 2 to home. Anything else goes through goBackView, which returns to the
	 * alarm page for a positive status such as 3 and to the budget page for 0 or less.
	 */
	public void succeddToSetupUsage(){
		if(mPage==page_enum.settings_usage_control){
			if(mPlugSettingsUsageControlPage != null){
				int _status = mPlugSettingsUsageControlPage.getViewStatus();
				if(_status==1){//go to settings page
					goOnePage(page_enum.settings);
				}else if(_status==2){
					goOnePage(page_enum.home);
				}else{
					goBackView();
				}
			}
		}
	}
	
	public void succeddToDeleteSchedule(){
		if(mPage==page_enum.schedule_settting){
			if(mPlugScheduleSettingPage!=null){
				mPlugScheduleSettingPage.updateScheduleList(true);
			}
		}
	}
	/**
	 * Runs at most once per instance while home is showing, guarded by the static checkedTime.
	 */
	public void checkPlugTime(){
		if(mPage==page_enum.home){
			if(!checkedTime && mHomePage!=null){
				checkedTime = true;
				mHomePage.checkTime();
			}
		}
	}
	/**
	 * mac is used only by the home page; the advanced page rechecks its system time without it.
	 */
	public void updatePlugTime(String mac){
		if(mPage==page_enum.home){
			if(mHomePage!=null){
				mHomePage.updateTime(mac);
			}
		}else if(mPage==page_enum.settings_advance){
			if(mPlugSettingsAdvancePage!=null){
				mPlugSettingsAdvancePage.checkSystemTime();
			}
		}
	}
	/**
	 * obj is passed to the advanced page only while that page is showing.
	 */
	public void changeDateFormat(Boolean obj){
		if(mPage==page_enum.settings_advance){
			if(mPlugSettingsAdvancePage!=null){
				mPlugSettingsAdvancePage.changeDateTxtFormat(obj);
			}
		}
	}
}
