/*
 * Base for action editors that pick a profile variable from a spinner, limited to the types given
 * at construction. setUpChoices must run first: it passes the variables through
 * AbstractVariableSpinnerFragment.filterVariables and sortVariables and builds an adapter over the
 * result. A subclass then assigns variableSpinner before initViews, which installs the adapter and
 * preselects the variable the existing action refers to. Looking up a variable and reading the
 * selection are handled by static helpers on AbstractVariableSpinnerFragment.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.model.action.ProfileVariableAction;
import com.dalrovia.droidcontrol.profile.ProfileVariable;
import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;
import com.dalrovia.widget.ItemAdapter;

import java.util.EnumSet;
import java.util.List;

public abstract class VariableSpinnerFragment<A extends ProfileVariableAction> extends ActionCriterionFragment<A>
{
   /**
    * Filtered list shown by the adapter; spinner positions are indexes into it.
    */
   protected List<ProfileVariable> items;
   protected Spinner variableSpinner;
   private ItemAdapter<ProfileVariable> adapter;
   private final EnumSet<ProfileVariableType> allowedTypes;

   public VariableSpinnerFragment(EnumSet<ProfileVariableType> allowedTypes)
   {
      this.allowedTypes = allowedTypes;
   }

   public void setUpChoices(Context context, List<ProfileVariable> variables)
   {
      items = AbstractVariableSpinnerFragment.sortVariables(AbstractVariableSpinnerFragment.filterVariables(variables, allowedTypes));
      // Each row's TextView shows the variable's name.
      adapter = new ItemAdapter<ProfileVariable>(context, R.layout.spinner_item, items)
      {
         @Override
         protected void bindView(int pos, View view, ProfileVariable item)
         {
            ((TextView) view).setText(item.getName());
         }
      };
   }

   @Override
   public void initViews()
   {
      if (variableSpinner == null)
      {
         throw new IllegalStateException("subclass has to create selectVariableSpinner"); //$NON-NLS-1$
      }
      variableSpinner.setAdapter(adapter);
      if (action != null)
      {
         // If the referenced variable is not in the filtered list, indexOf gives -1 and the
         // spinner keeps its default position.
         int index = items.indexOf(findVariable(action.getProfileVariableReference()));
         if (index >= 0)
         {
            variableSpinner.setSelection(index);
         }
      }
   }

   protected boolean isSelectionInvalid()
   {
      // True only for an existing action whose referenced variable type is outside the allowed
      // set; with no action it is false.
      return action != null && !allowedTypes.contains(action.getProfileVariableReference().getType());
   }

   protected ProfileVariable findVariable(ProfileVariableReference reference)
   {
      return AbstractVariableSpinnerFragment.findVariable(reference, items);
   }

   protected ProfileVariableReference getSelectedVariableType()
   {
      return AbstractVariableSpinnerFragment.selectedReference(variableSpinner);
   }
}
