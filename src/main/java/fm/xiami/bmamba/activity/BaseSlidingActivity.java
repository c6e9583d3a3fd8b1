/*
 * Makes a SlidingMenu the activity's root in onCreate. setContentView(int) and the two behind
 * setters then inflate layouts into the menu's content, left and right slots. Subclasses must call
 * super.onCreate before any of these setters, because they use mSlidingMenu.
 */
package fm.xiami.bmamba.activity;

import android.os.Bundle;

import com.slidingmenu.lib.SlidingMenu;

/**
 * A screen whose content lies in a SlidingMenu, above a left and a right panel.
 */
public class BaseSlidingActivity extends BaseActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout is inflated with a null parent, so its root's layout_ parameters are dropped.
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindLeftContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindRightContentView(int layoutResID) {
		mSlidingMenu.setSecondaryMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
