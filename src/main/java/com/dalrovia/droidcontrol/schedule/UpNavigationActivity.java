/*
 * Base activity whose toolbar Up (home) item finishes the activity; every other menu item is
 * passed on to the superclass.
 */
package com.dalrovia.droidcontrol.schedule;

import android.view.MenuItem;

public abstract class UpNavigationActivity extends android.support.v7.app.AppCompatActivity
{
   /**
    * Pressing the Up button finishes this activity.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
      case android.R.id.home:
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
