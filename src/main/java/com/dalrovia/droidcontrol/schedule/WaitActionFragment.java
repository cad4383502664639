/*
 * Edits a wait action whose delay is kept in milliseconds but entered as a whole number of
 * milliseconds, seconds or minutes, chosen by spinner positions 0, 1 and 2. A text watcher limits
 * the typed number for the current unit. initViews converts a stored delay back into the largest
 * unit that divides it evenly. buildWaitAction multiplies the typed number by that unit's factor,
 * and isValid guards it because it throws on text that is not an integer.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.model.action.WaitAction;

public class WaitActionFragment extends ActionCriterionFragment
{
   private EditText delayEditText;
   private Spinner timeUnitSpinner;
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View rootView = inflater.inflate(R.layout.action_wait, container, false);
      delayEditText = (EditText) rootView.findViewById(R.id.delay_edit_text);
      delayEditText.addTextChangedListener(new TextWatcher()
      {
         // Set while the watcher rewrites the text, because s.replace fires afterTextChanged
         // again; the nested call then skips clamping.
         private boolean editing = false;
         
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
         }
         
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }
         
         @Override
         public void afterTextChanged(Editable s)
         {
            // Save follows isValid, which refuses empty or unparseable text.
            notifyActivity();
            // Empty text is left as is so the user can clear the field. Limits are at least 1 and
            // at most 10000 ms, 600 s or 60 min, so typing 90 with minutes selected becomes 60.
            // Text that is not an integer, including a number too long for int, is left untouched.
            if (!editing && s.length() != 0)
            {
               editing = true;
               try
               {
                  int value = Integer.parseInt(s.toString());
                  if (value < 1)
                  {
                     s.replace(0, s.length(), String.valueOf(1));
                  }
                  else if (timeUnitSpinner.getSelectedItemPosition() == 0 && value > 10000)
                  {
                     s.replace(0, s.length(), String.valueOf(10000));
                  }
                  else if (timeUnitSpinner.getSelectedItemPosition() == 1 && value > 600)
                  {
                     s.replace(0, s.length(), String.valueOf(600));
                  }
                  else if (timeUnitSpinner.getSelectedItemPosition() == 2 && value > 60)
                  {
                     s.replace(0, s.length(), String.valueOf(60));
                  }
               }
               catch (NumberFormatException x)
               {
                  // Ignore.
               }
               finally
               {
                  editing = false;
               }
            }
         }
      });
      timeUnitSpinner = (Spinner) rootView.findViewById(R.id.time_unit_spinner);
      // This order fixes positions 0, 1 and 2 as ms, s and min for the watcher, initViews and
      // buildWaitAction; quantity 2 picks each unit's plural label.
      String[] units =
      {
         getResources().getQuantityString(R.plurals.milliseconds, 2),
         getResources().getQuantityString(R.plurals.seconds, 2),
         getResources().getQuantityString(R.plurals.minutes, 2),
      };
      ArrayAdapter<String> timeUnitAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, units);
      timeUnitAdapter.setDropDownViewResource(R.layout.spinner_item);
      timeUnitSpinner.setAdapter(timeUnitAdapter);
      
      return rootView;
   }

   @Override
   public void initViews()
   {
      if (action != null)
      {
         int value = ((WaitAction) action).getDelay();
         // Tries minutes, then seconds, then milliseconds: 120000 becomes 2 minutes, 5000 becomes
         // 5 seconds, and 1500 stays 1500 ms. A delay of 0 divides evenly by 60000 and shows as 0
         // minutes.
         if ((value % 60000) == 0)
         {
            delayEditText.setText(String.valueOf(((WaitAction) action).getDelay() / 60000));
            timeUnitSpinner.setSelection(2);
         }
         else if ((value % 1000) == 0)
         {
            delayEditText.setText(String.valueOf(((WaitAction) action).getDelay() / 1000));
            timeUnitSpinner.setSelection(1);
         }
         else
         {
            delayEditText.setText(String.valueOf(value));
            timeUnitSpinner.setSelection(0);
         }
      }
      else
      {
         // A new action starts at 1 minute.
         delayEditText.setText(String.valueOf(1));
         timeUnitSpinner.setSelection(2);
      }
   }

   public WaitAction buildWaitAction()
   {
      // Throws NumberFormatException on non-integer text, so callers check isValid first. The
      // largest value the watcher allows, 60 minutes, gives 3600000 ms.
      int value = Integer.parseInt(delayEditText.getText().toString());
      int delay;
      int position = timeUnitSpinner.getSelectedItemPosition();
      switch (position)
      {
      case 1:
         delay = value * 1000;
         break;
      case 2:
         delay = value * 60000;
         break;
      default:
         delay = value;
         break;
      }
      
      return new WaitAction(delay);
   }
   
   @Override
   public boolean isValid()
   {
      try
      {
         // Only checks that the text parses; the range is kept by the watcher.
         Integer.parseInt(delayEditText.getText().toString());
         return true;
      }
      catch (NumberFormatException e)
      {
         return false;
      }
   }

   @Override
   public Action buildAction()
   {
      return buildWaitAction();
   }
}
