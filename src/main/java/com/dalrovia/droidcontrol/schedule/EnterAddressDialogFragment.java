/*
 * Shows a dialog where the user either accepts a default server address or types an IPv4 address
 * as four separate octet fields plus a port, then hands the chosen host and port to an
 * AddressListener. Text watchers and key listeners on the octet fields clamp values and move focus
 * between fields. Every edit or radio change re-evaluates whether the Connect button is enabled.
 * On connect, the choice is stored in AppSettings, the dialog is dismissed and the listener is
 * called, and the next showing refills the fields from those settings. onCancel calls the listener
 * without a null check, so setListener must be called before Cancel can be pressed.
 */
package com.dalrovia.droidcontrol.schedule;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.connection2.NetUtil;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.util.StringUtils;

import java.net.InetAddress;
import java.util.Arrays;

public class EnterAddressDialogFragment extends DialogFragment
{
   /**
    * Callback that receives the outcome: the selected host and port, or a cancel.
    */
   public interface AddressListener
   {
      void onAddressSelected(String host, int port);
      void onCancel();
   }
   
   private AddressListener listener;
   
   private EditText ipAddressEditText1;
   private EditText ipAddressEditText2;
   private EditText ipAddressEditText3;
   private EditText ipAddressEditText4;
   /**
    * Holds the same four octet fields in left-to-right order, so index i is the i-th dotted part
    * when loading or validating.
    */
   private EditText[] ipAddressEditTexts;
   private EditText portEditText;
   private RadioButton enterAddressRadioButton;
   private Button connectButton;
   
   public void setListener(AddressListener listener)
   {
      this.listener = listener;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View rootView = inflater.inflate(R.layout.dialog_enter_address, container, false);
      ipAddressEditText1 = (EditText) rootView.findViewById(R.id.ip_address_edit_text_1);
      ipAddressEditText2 = (EditText) rootView.findViewById(R.id.ip_address_edit_text_2);
      ipAddressEditText3 = (EditText) rootView.findViewById(R.id.ip_address_edit_text_3);
      ipAddressEditText4 = (EditText) rootView.findViewById(R.id.ip_address_edit_text_4);
      ipAddressEditTexts = new EditText[] { ipAddressEditText1, ipAddressEditText2, ipAddressEditText3, ipAddressEditText4 };
      // Gives each field its own watcher and key listener; the final loop variable lets each
      // listener act on its own field.
      for (final EditText editText : ipAddressEditTexts)
      {
         editText.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               // A value above 255 is replaced with 255 and focus moves on, so typing "300" leaves
               // "255". A third digit within range, as in "192", also advances focus so the next
               // octet can be typed straight away. Text that does not parse, such as a lone "-",
               // is left alone.
               if (s.length() > 0)
               {
                  try
                  {
                     int value = Integer.parseInt(s.toString());
                     if (value < 0)
                     {
                        // setText fires this watcher again with the new text, and that nested call
                        // refreshes the button, which is why these branches return early.
                        editText.setText(String.valueOf(0));
                        return;
                     }
                     else if (value > 255)
                     {
                        editText.setText(String.valueOf(255));
                        focusNext(editText);
                        return;
                     }
                     else if (s.length() == 3)
                     {
                        focusNext(editText);
                     }
                  }
                  catch (NumberFormatException x)
                  {
                     // Ignore.
                  }
               }
               
               // Runs on every change, including clearing a field, so the button also tracks empty
               // fields.
               updateConnectButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
            
         });
         editText.setOnKeyListener(new View.OnKeyListener()
         {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
               // Only key-down is handled, so each press acts once. Returning true consumes the
               // key, which keeps a typed period out of the field.
               if (event.getAction() == KeyEvent.ACTION_DOWN)
               {
                 // Backspace in an already empty field steps back to the previous octet, so the
                 // user can keep deleting across fields.
                 if (keyCode == KeyEvent.KEYCODE_DEL && editText.getText().length() == 0)
                 {
                    focusPrevious(editText);
                    return true;
                 }
                 else if (keyCode == KeyEvent.KEYCODE_PERIOD) // .
                 {
                    focusNext(editText);
                    return true;
                 }
               }
               return false;
            }
         });
      }
      portEditText = (EditText) rootView.findViewById(R.id.port_edit_text);
      // This default port is shown until a saved port is loaded; connect pairs the same value with
      // the default address.
      portEditText.setText(String.valueOf(34812));
      portEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
         {
            // The Go key on the port field connects directly, but only when isAddressValid passes;
            // otherwise the event is left unhandled.
            if (actionId == EditorInfo.IME_ACTION_GO)
            {
               if (isAddressValid())
               {
                  connect();
                  return true;
               }
            }
            
            return false;
         }
      });
      enterAddressRadioButton = (RadioButton) rootView.findViewById(R.id.enter_address_radio_button);
      // Switching between the default and an entered address changes what isAddressValid requires.
      enterAddressRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            updateConnectButton();
         }
      });
      connectButton = (Button) rootView.findViewById(R.id.connect_button);
      connectButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            connect();
         }
      });
      Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            onCancel();
         }
      });
      
      getDialog().setTitle(R.string.enter_ecopilot_server_address);

      // These run last because setting octet text fires the watchers, which call
      // updateConnectButton and so need connectButton and enterAddressRadioButton to be found
      // already.
      loadSavedAddress();
      updateConnectButton();
      
      return rootView;
   }

   private void loadSavedAddress()
   {
      // The saved address is split on literal dots, and only a value with exactly four parts fills
      // the fields; otherwise they stay empty. A saved port of -1 means none was stored, so the
      // default stays.
      String savedAddress = AppSettings.getEcoPilotEnteredServerAddress();
      if (savedAddress != null)
      {
         String[] ips = savedAddress.split("\\."); //$NON-NLS-1$
         if (ips.length == 4)
         {
            for (int i = 0; i < 4; i++)
            {
               ipAddressEditTexts[i].setText(ips[i]);
            }
         }
      }
      int savedPort = AppSettings.getEcoPilotEnteredServerPort();
      if (savedPort != -1)
      {
         portEditText.setText(String.valueOf(savedPort));
      }
   }
   
   protected void focusPrevious(View view)
   {
      // Focus order comes from the layout's left and right neighbours; at either end focusSearch
      // may return null and focus stays where it is.
      View previous = view.focusSearch(View.FOCUS_LEFT);
      if (previous != null)
      {
         previous.requestFocus();
      }
   }

   protected void focusNext(View view)
   {
      View next = view.focusSearch(View.FOCUS_RIGHT);
      if (next != null)
      {
         next.requestFocus();
      }
   }

   private void updateConnectButton()
   {
      connectButton.setEnabled(isAddressValid());
   }

   private boolean isAddressValid()
   {
      // With the default address chosen nothing needs typing, so the address counts as valid.
      // Otherwise every octet field must be non-empty and parse as an integer.
      if (!enterAddressRadioButton.isChecked())
      {
         return true;
      }
      for (EditText editText : ipAddressEditTexts)
      {
         String s = editText.getText().toString();
         if (s.isEmpty())
         {
            return false;
         }
         try
         {
            int i = Integer.parseInt(s);
            if (i < 0 && i > 255)
            {
               return false;
            }
         }
         catch (NumberFormatException x)
         {
            return false;
         }
      }
      
      return true;
   }
   
   /**
    * Dismisses the dialog first, then notifies the listener.
    */
   private void onCancel()
   {
      dismiss();
      listener.onCancel();
   }

   private void connect()
   {
      // In default mode the host is the device's local address with any leading slash removed,
      // paired with the default port. In entered mode the four octets are joined with dots and the
      // port field is parsed, and a port that does not parse ends the call with the dialog still
      // open.
      boolean defaultAddress = !enterAddressRadioButton.isChecked();
      String host = null;
      int port = 0;
      if (defaultAddress)
      {
         InetAddress localAddress = NetUtil.getLocalAddress();
         if (localAddress != null)
         {
            host = localAddress.getHostAddress();
            if (host.startsWith("/")) //$NON-NLS-1$
            {
               host = host.substring(1);
            }
            port = 34812;
         }
      }
      else
      {
         host = joinAddress();
         try
         {
            port = Integer.parseInt(portEditText.getText().toString());
         }
         catch (NumberFormatException x)
         {
            return;
         }
      }
      // The result is stored before dismissing so that loadSavedAddress shows it the next time the
      // dialog opens.
      AppSettings.setEcoPilotEnteredServerAddress(host);
      AppSettings.setEcoPilotEnteredServerPort(port);
      dismiss();
      if (listener != null)
      {
         listener.onAddressSelected(host, port);
      }
   }
   
   private String joinAddress()
   {
      // Joins the texts of the four fields in order, with "." between them.
      return StringUtils.join(Arrays.asList(ipAddressEditText1.getText().toString(),
                                            ipAddressEditText2.getText().toString(),
                                            ipAddressEditText3.getText().toString(),
                                            ipAddressEditText4.getText().toString()), ".");  //$NON-NLS-1$
   }
}
