/*
 * Shows a points-shop screen with two PrizeListFragment pages in a ViewPager, kept in step with a
 * two-button RadioGroup. Swiping to a page checks the matching radio button, and checking a button
 * moves the pager to its page. Page index 0 matches menu01 and index 1 matches menu02; the order
 * the fragments are added to the list sets this.
 */
package com.zenvora.market2.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.zenvora.market2.R;
import com.zenvora.market2.adapter.NewImActivityAdapter;

import java.util.ArrayList;

public class ScoreShopActivity extends AsyncActivity {

    private RadioGroup menuGroup;
    private ViewPager mPager;
    /**
     * The list handed to the pager adapter; position in the list is the page index.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<BaseFragment>();
    /**
     * Set while onPageSelected is updating the radio group, so any nested onPageSelected call
     * during that update is skipped instead of changing the check again.
     */
    private boolean mBroadcasting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scoreshop);
        setTitle("积分商城");
        setLeft(R.drawable.slt_ic_back);
        initViews();

    }

    @Override
    public void onLeftClick(View v) {
        super.onLeftClick(v);
        onBackPressed();
    }

    private void initViews() {
        menuGroup = findViewById(R.id.menuGroup);
        mPager = findViewById(R.id.vp_content);

        //显示的Fragment
        PrizeListFragment newPrize = new PrizeListFragment();// 新奖品
        // Both pages use the same fragment class and differ only in the "null_string" label and
        // the "type" argument ("1" for the first page, "2" for the second).
        Bundle bd=new Bundle();
        bd.putString("null_string","最新奖品");
        bd.putString("type", "1");
        newPrize.setArguments(bd);

        PrizeListFragment hotPrize = new PrizeListFragment();// 热奖品
        Bundle bd1=new Bundle();
        bd1.putString("null_string","最热奖品");
        bd1.putString("type", "2");
        hotPrize.setArguments(bd1);


        if (fragments != null) {
            // Clearing first means running initViews again does not add duplicate pages.
            fragments.clear();
            fragments.add(newPrize);
            fragments.add(hotPrize);
        }

        final NewImActivityAdapter adapter = new NewImActivityAdapter(getSupportFragmentManager(), fragments);
        mPager.setAdapter(adapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!mBroadcasting) {
                    mBroadcasting = true;
                    // Only positions 0 and 1 exist; any other position leaves the radio group
                    // unchanged.
                    switch (position) {
                        case 0:
                            menuGroup.check(R.id.menu01);
                            break;
                        case 1:
                            menuGroup.check(R.id.menu02);
                            break;
                    }
                    mBroadcasting = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        menuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checked ids other than the two menu buttons leave the pager where it is.
                switch (checkedId) {
                    case R.id.menu01:
                        mPager.setCurrentItem(0);
                        break;
                    case R.id.menu02:
                        mPager.setCurrentItem(1);
                        break;
                }
            }
        });
    }
}
