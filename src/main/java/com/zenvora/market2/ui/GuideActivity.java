/*
 * Shows the intro texts from a string-array resource in a ViewPager, building one centred text
 * view per entry. On the enter button it stores the current version code in preferences, opens
 * MainActivity and finishes, so pressing back does not return to the guide.
 */
package com.zenvora.market2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvora.market2.App;
import com.zenvora.market2.R;
import com.zenvora.market2.util.SharedPreferencesHelper;

/**
 * 新版本第一次启动时的向导，几页介绍后进入主页。
 * 记下当前版本号，LogoActivity.checkIsFirst据此不再打开向导
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_guide);
        setTitle(getString(R.string.app_name));
        final String[] pages = getResources().getStringArray(R.array.util_guide_pages);
        ViewPager pager = findViewById(R.id.vp_guide);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(GuideActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(22);
                page.setTextColor(0xFF5AC65C);
                page.setText(pages[position]);
                // The pager expects instantiateItem to add the page to the container itself, and
                // destroyItem removes that same view again.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        findViewById(R.id.tv_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before MainActivity is started, so the guide is already marked as seen
                // for this version even if the process ends right afterwards.
                SharedPreferencesHelper.putInt("VersionCode", App.getVersionCode(), false);
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                // Finishing takes the guide off the back stack.
                finish();
            }
        });
    }
}
