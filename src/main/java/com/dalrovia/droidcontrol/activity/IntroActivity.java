/*
 * Hosts a swipeable set of intro pages. An IntroPagerAdapter supplies the pages to the ViewPager,
 * and a circle indicator follows the current page. Creating the screen also clears the first-start
 * setting.
 */
package com.dalrovia.droidcontrol.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.util.UiUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);

        FragmentManager fm = getSupportFragmentManager();

        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(this, fm);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(introPagerAdapter);
        // The indicator reads the pager's adapter, so it is bound only after setAdapter has run.
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(
                R.id.indicator);
        titleIndicator.setViewPager(pager);

        // Cleared on every creation of this activity, including recreation after a rotation, not
        // just the first one.
        AppSettings.setFirstStart(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.enableOverflowMenuButton(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
