/*
 * Shows a three-page swipeable introduction, built in code and placed into a frame from the guide
 * layout, with a separate image below it that shows which page is current. The adapter inflates
 * all three pages up front and hands out the same view objects each time. The scroll listener
 * keeps currentPage in step and calls turnToPage to swap the indicator image. startApp records
 * that the introduction was read, then opens the player if a stored user profile exists or the
 * login screen otherwise, and finishes this activity either way.
 */
package fm.xiami.bmamba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fm.xiami.api.db.OpenHelper;
import fm.xiami.bmamba.R;
import fm.xiami.bmamba.RadioApplication;
import fm.xiami.bmamba.data.Database;
import fm.xiami.bmamba.data.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class InterductionActivity extends BaseActivity {
	ImageView guideDir;
	
	/**
	 * Index of the page the indicator shows, 0 to 2; only the scroll listener changes it, by one
	 * step each time a drag crosses the half-width mark.
	 */
	int currentPage = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		FrameLayout container = (FrameLayout)findViewById(R.id.guide_container);
		guideDir = (ImageView) findViewById(R.id.guide_bottom);
		// Threshold for switching the indicator: half the display width in pixels, so on a
		// 720-pixel-wide screen the indicator flips once a drag passes 360 pixels.
		final int halfScreenWidth = getResources().getDisplayMetrics().widthPixels/2;
		
		ViewPager vp = new ViewPager(this);
		PagerAdapter adapter = new InterductionAdapter();
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the leftmost visible page, and positionOffsetPixels is how far the
				// next page has slid in. Moving forward from page 0, currentPage becomes 1 once
				// the offset reaches half width while it is still 0. Dragging back below half
				// width, with currentPage 1 > position 0, returns it to 0.
				if ( positionOffsetPixels < halfScreenWidth) {
					if (currentPage > position ) {
						currentPage--;
						turnToPage(currentPage);
					}
				}else if (currentPage == position){
					currentPage ++;
					turnToPage(currentPage);
				}
			}

			@Override
			public void onPageSelected(int position) {
				
			}
			
		});
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		vp.setLayoutParams(lp);
		container.addView(vp,lp);
	}

	/**
	 * Adapter over a fixed list of pre-built page views; the page view itself serves as the key
	 * object, which is why isViewFromObject compares by identity.
	 */
	private class InterductionAdapter extends PagerAdapter{
		List<View> pages = new ArrayList<View>();
		private InterductionAdapter() {
			super();
			initPages();
		}
		
		/**
		 * All three pages use the same layout and differ only in their two title strings and
		 * picture; only the third makes the start button visible. Called once from the
		 * constructor, so calling it again would append duplicate pages.
		 */
		public void initPages(){
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			View page1 = LinearLayout.inflate(InterductionActivity.this, R.layout.i_1, null);
			page1.setLayoutParams(lp);
			TextView textView = (TextView)page1.findViewById(R.id.guide_title_1);
			textView.setText(R.string.guide_1_title_1);
			textView = (TextView)page1.findViewById(R.id.guide_title_2);
			textView.setText(R.string.guide_1_title_2);
			View imageView = page1.findViewById(R.id.guide_pic);
			imageView.setBackgroundResource(R.drawable.guide_h_1);
			pages.add(page1);
			
			View page2 = LinearLayout.inflate(InterductionActivity.this, R.layout.i_1, null);
			page2.setLayoutParams(lp);
			textView = (TextView)page2.findViewById(R.id.guide_title_1);
			textView.setText(R.string.guide_2_title_1);
			textView = (TextView)page2.findViewById(R.id.guide_title_2);
			textView.setText(R.string.guide_2_title_2);
			imageView = page2.findViewById(R.id.guide_pic);
			imageView.setBackgroundResource(R.drawable.guide_h_2);
			pages.add(page2);
			
			View page3 = LinearLayout.inflate(InterductionActivity.this, R.layout.i_1, null);
			page3.setLayoutParams(lp);
			textView = (TextView)page3.findViewById(R.id.guide_title_1);
			textView.setText(R.string.guide_3_title_1);
			textView = (TextView)page3.findViewById(R.id.guide_title_2);
			textView.setText(R.string.guide_3_title_2);
			imageView = page3.findViewById(R.id.guide_pic);
			imageView.setBackgroundResource(R.drawable.guide_h_3);
			View start = page3.findViewById(R.id.guide_start_app);
			start.setVisibility(View.VISIBLE);
			pages.add(page3);
		}
		
		@Override
		public void startUpdate(View container) {
			
		}
		
		@Override
		public Parcelable saveState() {
			// Nothing to save: the pages are rebuilt by the constructor whenever a new adapter is
			// made.
			return null;
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}
		
		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == o;

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Returns the cached view rather than inflating a new one; destroyItem removes that
			// same view from the container, so it can be added again when the pager comes back to
			// it.
			View page = pages.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}
		
	}
	
	/**
	 * Indices outside 0 to 2 match no case and leave the indicator unchanged.
	 */
	public void turnToPage(int to){
		switch (to) {
		case 0:
			guideDir.setImageResource(R.drawable.guide_h_1_3);
			break;
		case 1:
			guideDir.setImageResource(R.drawable.guide_h_2_3);
			break;
		case 2:
			guideDir.setImageResource(R.drawable.guide_h_3_3);
			break;
		}
	}
	
	/**
	 * The View argument is not read. The introduction is marked as read before the next screen is
	 * chosen, so the flag is set whether or not a user profile exists.
	 */
	public void startApp(View v){
		OpenHelper helper = ((RadioApplication)getApplication()).getDbHelper();
		Database mDb = new Database(helper);
		mDb.markReadInterduction();
		UserProfile user = mDb.getUserProfile();
		if (user != null) {
			Intent intent = new Intent(this,PlayerActivity.class);
			// CLEAR_TOP: if a player activity already exists in the task, the activities above it
			// are cleared instead of another player being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}else{
			Intent i = new Intent(this,LoginActivity.class);
			startActivity(i);
			finish();
		}
	}
}
