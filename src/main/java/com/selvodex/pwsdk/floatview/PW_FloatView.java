/*
 * Shows a draggable button in its own WindowManager overlay window, with a three-button menu that
 * tapping the button toggles. Dragging moves the window. On release, the window snaps to the left
 * or right edge by comparing x with half the screen width, and the logo and menu margins are
 * rearranged for that side. A java.util.Timer posts repeated messages to mTimerHandler. While
 * mCanHide is set, that handler swaps in a side-specific image, drops alpha to 0.7 and hides the
 * menu. Any touch cancels the pending task and restores full opacity. mDragging, mIsRight and
 * mCanHide are shared by the touch handler, the click listener and mTimerHandler.
 */
package com.selvodex.pwsdk.floatview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvodex.pwsdk.floatview.userinfo.PW_LoginExitActivity;
import com.selvodex.pwsdk.service.PW_MainService;
import com.selvodex.pwsdk.util.PW_ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PW_FloatView extends FrameLayout implements View.OnTouchListener
{

	/**
	 * These are message codes for mTimerHandler. The first dims the button, and the second clears
	 * mShowLoader.
	 */
	private final int HANDLER_TYPE_HIDE_LOGO = 100;
	private final int HANDLER_TYPE_CANCEL_ANIM = 101;

	private Context mContext;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWmParams;
	private ImageView mIvFloatLogo;
	private FrameLayout mFlFloatLogo;
	private LinearLayout mLlFloatMenu;

	private float mTouchStartX;
	private float mTouchStartY;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * This flag is reset on ACTION_DOWN and set when a move passes 3 px. The logo's click listener
	 * reads it.
	 */
	private boolean mDragging;
	/**
	 * This is true when the window last snapped to the right edge. It chooses the dimmed image,
	 * the menu margins and the x position after rotation.
	 */
	private boolean mIsRight;

	private ImageButton mBtnAccount;
	private ImageButton mBtnFeedback;
	private ImageButton mBtnGift;


	public PW_FloatView(Context context)
	{
		super(context);
		init(context);
	}

	/**
	 * Inflates the layout and finds every child by resource name, then wires the three menu
	 * buttons and the logo's touch and click handlers.
	 */
	private View createView(Context context)
	{
		View view = LayoutInflater.from(context).inflate(PW_ResourceUtils.getLayoutId(context,"pw_widget_float_view"), null);
		mFlFloatLogo = view.findViewById(PW_ResourceUtils.getId(context,"pw_float_view"));
		mIvFloatLogo = view.findViewById(PW_ResourceUtils.getId(context,"pw_float_view_icon_imageView"));
		mLlFloatMenu = view.findViewById(PW_ResourceUtils.getId(context,"pw_ll_menu"));

		mBtnAccount = view.findViewById(PW_ResourceUtils.getId(context,"pw_account_exit"));
		mBtnAccount.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openUserCenter();
			}
		});
		mBtnFeedback = view.findViewById(PW_ResourceUtils.getId(context,"pw_feedback_btn"));
		mBtnFeedback.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openFeedback();
			}
		});

		mBtnGift = view.findViewById(PW_ResourceUtils.getId(context,"pw_gift_box_btn"));
		mBtnGift.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openGiftCenter();
			}
		});

		mFlFloatLogo.setOnTouchListener(this);
		mFlFloatLogo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mDragging is cleared on ACTION_DOWN and set once a move passes the threshold, so
				// releasing after a drag does not toggle the menu.
				if (!mDragging)
				{
					if (mLlFloatMenu.getVisibility() == VISIBLE)
					{
						mLlFloatMenu.setVisibility(GONE);
					}
					else
					{
						mLlFloatMenu.setVisibility(VISIBLE);
					}
				}
			}
		});

		// Measuring with UNSPECIFIED specs lets the view take its content's natural size before it
		// is added to the window.
		int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(measureSpec, measureSpec);

		return view;
	}

	/**
	 * Screen metrics are read first because the start position depends on them. For example, a
	 * 1920 px tall screen gives y = 960 from the top at x = 0 on the left edge.
	 */
	private void init(Context context)
	{
		mContext = context;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
		mScreenWidth = outMetrics.widthPixels;
		mScreenHeight = outMetrics.heightPixels;

		mWmParams = new WindowManager.LayoutParams();
		mWmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		mWmParams.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE keeps key input going to the window underneath the overlay.
		mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mWmParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWmParams.x = 0;
		mWmParams.y = mScreenHeight / 2;
		mWmParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		mWmParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		View view = createView(context);
		addView(view);

		mWindowManager.addView(this, mWmParams);
		mTimer = new Timer();
		// hide() runs last, so the window is attached but starts hidden until show() is called.
		hide();
	}

	/**
	 * Any exception from removeView is printed and swallowed, so destroy goes on to cancel the
	 * timer.
	 */
	private void removeFloatView()
	{
		try
		{
			mWindowManager.removeView(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets the view GONE and queues an immediate dim message, which acts only if mCanHide is set.
	 * It then cancels the repeating task. The message is handled later on the handler's looper,
	 * after this method returns.
	 */
	public void hide()
	{
		setVisibility(GONE);
		Message message = mTimerHandler.obtainMessage();
		message.what = HANDLER_TYPE_HIDE_LOGO;
		mTimerHandler.sendMessage(message);
		removeTimerTask();
	}

	/**
	 * 当前悬浮按钮是否能被隐藏
	 */
	private boolean mCanHide;

	/**
	 * Sets mCanHide and replaces any pending task, so only one repeating task exists at a time.
	 * The first handled message clears mCanHide, so later ticks do nothing until this method runs
	 * again.
	 */
	private void timerForHide()
	{
		mCanHide = true;
		if (mTimerTask != null)
		{
			try
			{
				mTimerTask.cancel();
				mTimerTask = null;
			}
			catch (Exception e)
			{

			}
		}
		// The task runs on the Timer thread. It only posts a message, and the view changes happen
		// in mTimerHandler.
		mTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = mTimerHandler.obtainMessage();
				message.what = HANDLER_TYPE_HIDE_LOGO;
				mTimerHandler.sendMessage(message);
			}
		};

		if (mCanHide)
		{
			// For example, releasing the button at 0 s dims it at 6 s. The ticks at 9 s, 12 s and
			// later find mCanHide false.
			mTimer.schedule(mTimerTask, 6000, 3000);
		}

	}

	private void removeTimerTask()
	{
		if (mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Refreshes the stored screen size after rotation. A right-snapped window is pinned to the new
	 * width, and a left one keeps its x. Both orientation branches apply the same rule, and y is
	 * never changed.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		mScreenWidth = screenWidth;
		mScreenHeight = metrics.heightPixels;

		int x = mWmParams.x;
		int y = mWmParams.y;
		switch (newConfig.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			if (mIsRight)
			{
				mWmParams.x = screenWidth;
				mWmParams.y = y;
			}
			else
			{
				mWmParams.x = x;
				mWmParams.y = y;
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			if (mIsRight)
			{
				mWmParams.x = screenWidth;
				mWmParams.y = y;
			}
			else
			{
				mWmParams.x = x;
				mWmParams.y = y;
			}
			break;
		}
		mWindowManager.updateViewLayout(this, mWmParams);
	}

	/**
	 * Every event cancels the hide task, so the button stays bright while it is being touched.
	 * Returning false leaves the event unconsumed, so the click listener on the same view still
	 * gets taps.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		removeTimerTask();
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// These are offsets inside the logo where the finger landed. They are subtracted from
			// raw screen coordinates so the window keeps the same grip point.
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext,"pw_float_bg"));
			mWmParams.alpha = 1.0f;
			mWindowManager.updateViewLayout(this, mWmParams);
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float moveX = event.getX();
			float moveY = event.getY();
			// 如果移动量大于3才移动
			if (Math.abs(mTouchStartX - moveX) > 3 || Math.abs(mTouchStartY - moveY) > 3)
			{
				mDragging = true;
				// 更新浮动窗口位置参数
				mWmParams.x = (int) (x - mTouchStartX);
				// For example, an offset of 20 and a raw x of 300 put the window's left edge at
				// 280.
				mWmParams.y = (int) (y - mTouchStartY);
				mWindowManager.updateViewLayout(this, mWmParams);
				mLlFloatMenu.setVisibility(GONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			//移动后判断
			if (mWmParams.x >= mScreenWidth / 2)
			{
				mWmParams.x = mScreenWidth;
				mIsRight = true;
			}
			else if (mWmParams.x < mScreenWidth / 2)
			{
				mIsRight = false;
				mWmParams.x = 0;
			}
			mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext,"pw_float_bg"));
			//贴边后重新计时隐藏浮标
			refreshFloatMenu(mIsRight);
			timerForHide();
			mWindowManager.updateViewLayout(this, mWmParams);

			mTouchStartX = mTouchStartY = 0;
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Aligns the logo and its frame to the snapped side. It converts 45 dp to pixels, which is 90
	 * px at density 2.0, and puts that margin on the gift button's right on the right side, or on
	 * the account button's left on the left side. Every other horizontal margin is set to 0.
	 */
	private void refreshFloatMenu(boolean isRight)
	{
		if (isRight)
		{
			FrameLayout.LayoutParams ivLayoutParams = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
			ivLayoutParams.gravity = Gravity.RIGHT;
			mIvFloatLogo.setLayoutParams(ivLayoutParams);
			FrameLayout.LayoutParams flLayoutparams = (FrameLayout.LayoutParams) mFlFloatLogo.getLayoutParams();
			flLayoutparams.gravity = Gravity.RIGHT;
			mFlFloatLogo.setLayoutParams(flLayoutparams);

			int margin0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics());

			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mContext.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams ltLayoutParams = (LinearLayout.LayoutParams) mBtnAccount.getLayoutParams();
			ltLayoutParams.rightMargin = margin0;
			ltLayoutParams.leftMargin = margin0;
			mBtnAccount.setLayoutParams(ltLayoutParams);
			LinearLayout.LayoutParams ltFeedbackParams = (LinearLayout.LayoutParams) mBtnFeedback.getLayoutParams();
			ltFeedbackParams.rightMargin = margin0;
			ltFeedbackParams.leftMargin = margin0;
			mBtnFeedback.setLayoutParams(ltFeedbackParams);

			LinearLayout.LayoutParams tvGiftParams = (LinearLayout.LayoutParams) mBtnGift.getLayoutParams();
			tvGiftParams.rightMargin = margin;
			tvGiftParams.leftMargin = margin0;
			mBtnGift.setLayoutParams(tvGiftParams);
		}
		else
		{
			FrameLayout.LayoutParams ivLayoutParams = (FrameLayout.LayoutParams) mIvFloatLogo.getLayoutParams();
			ivLayoutParams.setMargins(0, 0, 0, 0);
			ivLayoutParams.gravity = Gravity.LEFT;
			mIvFloatLogo.setLayoutParams(ivLayoutParams);
			FrameLayout.LayoutParams flLayoutParams = (FrameLayout.LayoutParams) mFlFloatLogo.getLayoutParams();
			flLayoutParams.gravity = Gravity.LEFT;
			mFlFloatLogo.setLayoutParams(flLayoutParams);

			int margin0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, mContext.getResources().getDisplayMetrics());

			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, mContext.getResources().getDisplayMetrics());

			LinearLayout.LayoutParams ltLayoutParams = (LinearLayout.LayoutParams) mBtnAccount.getLayoutParams();
			ltLayoutParams.rightMargin = margin0;
			ltLayoutParams.leftMargin = margin;
			mBtnAccount.setLayoutParams(ltLayoutParams);

			LinearLayout.LayoutParams ltFeedbackParams = (LinearLayout.LayoutParams) mBtnFeedback.getLayoutParams();
			ltFeedbackParams.rightMargin = margin0;
			ltFeedbackParams.leftMargin = margin0;
			mBtnFeedback.setLayoutParams(ltFeedbackParams);

			LinearLayout.LayoutParams tvGiftParams = (LinearLayout.LayoutParams) mBtnGift.getLayoutParams();
			tvGiftParams.rightMargin = margin0;
			tvGiftParams.leftMargin = margin0;
			mBtnGift.setLayoutParams(tvGiftParams);

		}
	}

	private Timer mTimer;
	private TimerTask mTimerTask;

	/**
	 * 在显示一定时间之后进行没操作则隐藏浮标
	 */
	final Handler mTimerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			if (what == HANDLER_TYPE_HIDE_LOGO)
			{
				if (mCanHide)
				{
					mCanHide = false;
					if (mIsRight)
					{
						mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext,"pw_image_float_right"));
					}
					else
					{
						mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext,"pw_image_float_left"));
					}
					mWmParams.alpha = 0.7f;
					mWindowManager.updateViewLayout(PW_FloatView.this, mWmParams);
					refreshFloatMenu(mIsRight);
					mLlFloatMenu.setVisibility(GONE);
				}
			}
			else if (what == HANDLER_TYPE_CANCEL_ANIM)
			{
				mShowLoader = false;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 是否第一次显示
	 */
	private boolean mShowLoader = true;

	/**
	 * Acts only when the view is not already visible. Only the first show resets the logo,
	 * restores full alpha and starts the hide countdown. It also schedules a 3 s message that
	 * clears mShowLoader, which is already false by then. Later shows just make the view visible.
	 */
	public void show()
	{
		if (getVisibility() != VISIBLE)
		{
			setVisibility(VISIBLE);
			if (mShowLoader)
			{
				mIvFloatLogo.setImageResource(PW_ResourceUtils.getDrawableId(mContext,"pw_float_bg"));
				mWmParams.alpha = 1.0f;
				mWindowManager.updateViewLayout(PW_FloatView.this, mWmParams);
				timerForHide();
				mShowLoader = false;

				mTimer.schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						mTimerHandler.sendEmptyMessage(HANDLER_TYPE_CANCEL_ANIM);
					}
				}, 3000);
			}
		}
	}

	/**
	 * Hides the view, removes the window, cancels the task and the Timer, and drops queued dim
	 * messages so mTimerHandler does not update the removed window. mTimer is null afterwards.
	 */
	public void destroy()
	{
		hide();
		removeFloatView();
		removeTimerTask();
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		try
		{
			mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Closes the menu, then starts PW_LoginExitActivity from the activity held by PW_MainService.
	 * mContext only supplies the intent's component package.
	 */
	private void openUserCenter()
	{
		mLlFloatMenu.setVisibility(GONE);
		Intent intent = new Intent(mContext, PW_LoginExitActivity.class);

		PW_MainService.getInstance().getActivity().startActivity(intent);
	}

	/**
	 * Both this method and openGiftCenter only close the menu.
	 */
	private void openFeedback()
	{
		mLlFloatMenu.setVisibility(GONE);
	}

	private void openGiftCenter()
	{
		mLlFloatMenu.setVisibility(GONE);
	}

}
