/*
 * Shows a single teaser page by putting an IntroFragment, built from fixed title, text, image and
 * link resources, into the layout's container, and closes when the home item is pressed.
 */
package com.dalrovia.droidcontrol.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.dalrovia.aycontrol.R;
import com.dalrovia.util.UiUtils;

public class EcoPilotTeaserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ecopilot_teaser_activity);

        FragmentManager fm = getSupportFragmentManager();

        // replace rather than add removes any fragment already in the container, so the teaser is
        // the only fragment shown there.
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.ecobutler_teaser_fragment_container, IntroFragment.newInstance(
                R.string.intro_teaser_ecopilot_title,
                R.string.intro_teaser_ecopilot_text,
                R.drawable.intro_ecopilot,
                R.string.intro_url_ecopilot,
                true));
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.enableOverflowMenuButton(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        // The home (up) item only finishes this activity and returns to whatever launched it;
        // every other item goes to the base class.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
