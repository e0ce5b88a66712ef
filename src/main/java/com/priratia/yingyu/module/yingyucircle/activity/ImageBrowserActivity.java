/*
 * Shows a swipeable full-screen gallery of images whose identifiers arrive in the launching
 * intent, with a page counter and an optional download button. onCreate must run initViews,
 * initEvents and init in that order, because init sets text on the counter and an adapter on the
 * pager, both found by initViews. init reads the list, the start position and a type flag from the
 * extras, then sizes the counter and builds the adapter. onPageSelected keeps the counter in step
 * with swipes. Tapping the pager or the outer layout closes the screen, and Back closes it with a
 * zoom-out animation.
 */
package com.priratia.yingyu.module.yingyucircle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priratia.yingyu.R;
import com.priratia.yingyu.customview.ScrollViewPager;
import com.priratia.yingyu.tool.ToolImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览
 */
public class ImageBrowserActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private ImageLoader imageLoader;

	/**
	 * SVP_Pager 用来显示图片的
	 */
	private ScrollViewPager mSvpPager;
	/**
	 * PTV_Page 现实当前第几页
	 */
	private TextView mPtvPage;
	/**
	 * IV_Download下载按钮
	 */
	private ImageView mIvDownload;

	private ImageBrowserAdapter mAdapter;
	private List<String> imageids = new ArrayList<String>() ;
	
	private int mPosition;

	private RelativeLayout relativeLayout;
	
	/**
	 * Denominator of the page counter, fixed once in init and used both for display and as the
	 * modulus in onPageSelected.
	 */
	private int mTotal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imagebrowser);
		initViews();
		initEvents();
		init();
	}

	/**
	 * 初始化布局View
	 */
	protected void initViews() {
		mSvpPager = (ScrollViewPager) findViewById(R.id.imagebrowser_svp_pager);
		mPtvPage = (TextView) findViewById(R.id.imagebrowser_ptv_page);
		mIvDownload = (ImageView) findViewById(R.id.imagebrowser_iv_download);
		relativeLayout = (RelativeLayout)findViewById(R.id.sildingFinishLayout);
		relativeLayout.setOnClickListener(this);
	}

	/**
	 * 布局中View的点击事件
	 */
	protected void initEvents() {
		mSvpPager.setOnPageChangeListener(this);
		mIvDownload.setOnClickListener(this);
		/**
		 * 点击返回
		 */
		mSvpPager.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println(" 点我");
				finish();
			}
		});
	}

	private void init() {
		imageLoader = ToolImage.initImageLoader(getApplicationContext());
		// The download button is hidden for every launch, so its click listener never fires in
		// practice.
		mIvDownload.setVisibility(View.GONE);

		imageids = getIntent().getStringArrayListExtra("IMAGE_LIST");
		// The extras must carry IMAGE_POSITION and IMAGE_TYPE as Integers; the casts unbox them
		// directly.
		mPosition = (Integer) getIntent().getExtras().get("IMAGE_POSITION");
		int type = (Integer) getIntent().getExtras().get("IMAGE_TYPE");
		if(type == 0){
			mTotal = imageids.size();
			mPtvPage.setText((mPosition + 1) + "/" + mTotal);
			mAdapter = new ImageBrowserAdapter(getApplicationContext(), imageLoader, imageids,0);
		}else{
			// For any non-zero type the counter uses one less than the list size, e.g. 5 entries
			// show "1/4", and the adapter is built in mode 1.
			mTotal = imageids.size() - 1;
			mPtvPage.setText((mPosition + 1) + "/" + mTotal);
			mAdapter = new ImageBrowserAdapter(getApplicationContext(), imageLoader, imageids,1);
		}
		
		mSvpPager.setAdapter(mAdapter);
		// Jumps without animation so the first visible page is the requested one rather than a
		// scroll from page 0.
		mSvpPager.setCurrentItem(mPosition, false);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		/**这个position表示当前图片是所有图片中的第几个**/
		mPosition = position;
		// The modulo wraps positions past mTotal back into range: with mTotal 4, position 5 shows
		// 5 % 4 + 1 = "2/4".
		mPtvPage.setText((mPosition % mTotal + 1) + "/" + mTotal);
	}

	/**
	 * 各种点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sildingFinishLayout://点击整个图片浏览页面
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 点击返回，缩小图片
	 */
	@Override
	public void onBackPressed() {
		finish();
		// Runs after finish so the zoom_exit animation replaces the default closing transition.
		overridePendingTransition(0, R.anim.zoom_exit);
	}

}
