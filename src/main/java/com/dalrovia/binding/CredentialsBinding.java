/*
 * Binds a credentials layout to a Credentials object. The constructor resolves ten views into
 * public fields, setCredentials stores the model and raises a dirty bit, and executeBindings later
 * copies the username and password into the two text fields. Pending work is tracked in the
 * dirtyFlags bitmask under the instance lock, so setters and the rebind pass may run on different
 * threads. Use bind to attach it to an inflated view whose tag marks it as this layout.
 */
package com.dalrovia.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.license.Credentials;

public class CredentialsBinding extends ViewDataBinding
{

    public CredentialsBinding(DataBindingComponent bindingcomponent, View rootView)
    {
        super(bindingcomponent, rootView, 0);
        // Slots 0 to 3 are found by their binding tags and slots 4 to 9 through viewsWithIds; the
        // casts below rely on those slot numbers matching the layout.
        Object aobj[] = mapBindings(bindingcomponent, rootView, 10, includes, viewsWithIds);
        backButton = (Button)aobj[5];
        nextButton = (Button)aobj[6];
        buttonPanel = (LinearLayout)aobj[4];
        credentialsErrorMessage = (TextView)aobj[7];
        credentialsView = (TableLayout)aobj[8];
        usernameField = (EditText)aobj[2];
        usernameField.setTag(null);
        this.rootView = (RelativeLayout)aobj[0];
        this.rootView.setTag(null);
        passwordField = (EditText)aobj[3];
        passwordField.setTag(null);
        resetPasswordText = (TextView)aobj[9];
        flipper = (ViewFlipper)aobj[1];
        flipper.setTag(null);
        setRootTag(rootView);
        markAllDirty();
    }

    public void markAllDirty()
    {
        synchronized (this)
        {
            // Bit 2 requests a full rebind; it replaces any pending flags rather than adding to
            // them.
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings()
    {
        synchronized (this)
        {
            boolean flag = dirtyFlags != 0L;
            return flag;
        }
    }

    public void setCredentials(Credentials c1)
    {
        credentials = c1;
        synchronized (this)
        {
            // Bit 1 marks the credentials as changed; ORing keeps a pending full rebind.
            dirtyFlags = dirtyFlags | 1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings()
    {
        long l;
        String s = null;
        String s1;
        synchronized (this)
        {
            // Flags are copied and cleared under the lock, so a change that arrives during the
            // pass sets a fresh bit for the next pass.
            l = dirtyFlags;
            dirtyFlags = 0L;
        }
        Credentials c1 = credentials;
        // Mask 3 covers both bits; when the model is null the fields are still written, with null,
        // which empties them.
        if ((3L & l) == 0L || c1 == null)
        {
            s1 = null;
        } else
        {
            String s2 = c1.getUsername();
            s = c1.getPassword();
            s1 = s2;
        }
        if ((3L & l) != 0L)
        {
            usernameField.setText(s1);
            passwordField.setText(s);
        }
    }

    public static CredentialsBinding bind(View view, DataBindingComponent bindingcomponent)
    {
        // Only a view tagged as this layout is accepted; any other tag, or none, throws.
        if (!"layout/credentials_0".equals(view.getTag()))
        {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CredentialsBinding(bindingcomponent, view);
    }

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds;
    public final Button backButton;
    public final TextView credentialsErrorMessage;
    public final TableLayout credentialsView;
    private Credentials credentials;
    private long dirtyFlags = -1L;
    public final ViewFlipper flipper;
    public final LinearLayout buttonPanel;
    public final Button nextButton;
    public final EditText passwordField;
    public final TextView resetPasswordText;
    public final EditText usernameField;
    private final RelativeLayout rootView;

    static 
    {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.button_panel, 4);
        viewsWithIds.put(R.id.button_back, 5);
        viewsWithIds.put(R.id.button_next, 6);
        viewsWithIds.put(R.id.credentials_error_message, 7);
        viewsWithIds.put(R.id.credentials_view, 8);
        viewsWithIds.put(R.id.reset_password_text, 9);
    }
}
