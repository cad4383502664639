/*
 * Edits a criterion on a value-display control in one of two modes: comparing the displayed number
 * against a typed value with an operator, or matching one of the control's display texts by index.
 * The mode depends on whether the selected control has display texts. It is recorded only as the
 * visibility of the two layouts, which buildValueDisplayCriterion and hasSelection read back.
 * initAdapters must run before the view is created, because bindSpinner installs the adapters it
 * makes and setDisplayMode notifies the mapping adapter. An existing criterion restores the mode,
 * operator, value or index, and the retrigger option; otherwise defaults are shown.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.AppLocale;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlType;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig.DisplayText;
import com.dalrovia.droidcontrol.criteria.ComparisonOperator;
import com.dalrovia.droidcontrol.criteria.Criterion;
import com.dalrovia.droidcontrol.criteria.ValueDisplayValueCriterion;
import com.dalrovia.droidcontrol.schedule.adapter.CenteredValueAdapter;
import com.dalrovia.droidcontrol.schedule.adapter.ComparisonOperatorAdapter;
import com.dalrovia.droidcontrol.schedule.adapter.EvaluateOptionAdapter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueDisplayCriterionFragment extends ConditionControlSpinnerFragment
{
   private static final Logger LOG = LoggerFactory.getLogger("ValueDisplayValueCriterionDetailsFragment"); //$NON-NLS-1$
   
   // == Constants ==
   private static final EnumSet<ControlType> criterionTypes = EnumSet.of(ControlType.VALUE_DISPLAY);
   
   // == Fields ==
   private Spinner operatorSpinner;
   private EditText valueEditText;
   private Spinner mappingSpinner;
   private Spinner retriggerableSpinner;
   private LinearLayout comparisonOperatorLayout;
   private LinearLayout mappingLayout;
   
   private ComparisonOperatorAdapter operatorAdapter;
   private CenteredValueAdapter      mappingAdapter;
   private SpinnerAdapter            retriggerableAdapter;
   
   /**
    * Backing list of the mapping adapter; setDisplayMode refills it in place so the adapter keeps
    * seeing the same list object.
    */
   private final ArrayList<DisplayText> displayTexts = new ArrayList<ValueDisplayConfig.DisplayText>();

   
   // == Public methods ==
   
   @Override
   public Criterion buildCriterion()
   {
      return buildValueDisplayCriterion();
   }
   
   /**
    * Build a value display criterion object from the values provided by this view.
    * @return
    *    the criterion object
    * @postconditon $result != null
    * @invariant $none
    */
   public ValueDisplayValueCriterion buildValueDisplayCriterion()
   {
      final String controlId = getSelectedControl().getId();
      
      // Position 1 of the evaluate-option spinner means retriggerable, and bindSpinner writes the
      // same mapping back.
      boolean retriggerable = retriggerableSpinner.getSelectedItemPosition() == 1;
      
      final ValueDisplayValueCriterion criterion;
      
      // Comparison operator layout visible?
      if (comparisonOperatorLayout.getVisibility() == View.VISIBLE)
      {
         // Yes. Create a criterion with a numeric value.
         ComparisonOperator operator = (ComparisonOperator) operatorSpinner.getSelectedItem();
         // Commas become dots before parsing with US rules, so "20,50" from a comma-decimal locale
         // and "20.50" both give 20.5. Empty or unparseable text is logged and the value stays 0.
         NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
         double numericValue = 0;
         try
         {
            numericValue = numberFormat.parse(valueEditText.getText().toString().replace(',', '.')).doubleValue();
         }
         catch (ParseException e)
         {
            LOG.error("Error parsing double.", e); //$NON-NLS-1$
         }
         criterion = new ValueDisplayValueCriterion(controlId, selectedValue, retriggerable, operator, numericValue);
      }
      // No. Create a criterion with a mapping index.
      else
      {
         // In mapping mode the spinner position is the index into the control's display texts.
         int mappingIndex = mappingSpinner.getSelectedItemPosition();
         criterion = new ValueDisplayValueCriterion(controlId, selectedValue, retriggerable, mappingIndex);
      }
      
      return criterion;
   }
   
   @Override
   public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View rootView = inflater.inflate(R.layout.criterion_value_display_value, container, false);
      comparisonOperatorLayout = (LinearLayout) rootView.findViewById(R.id.comparison_operator_layout);
      mappingLayout = (LinearLayout) rootView.findViewById(R.id.mapping_layout);
      spinner = (Spinner) rootView.findViewById(R.id.selected_value_display_spinner);
      spinner.setOnItemSelectedListener(itemSelectedListener);
      
      operatorSpinner = (Spinner) rootView.findViewById(R.id.operator_spinner);
      valueEditText = (EditText) rootView.findViewById(R.id.value_edit_text);
      mappingSpinner = (Spinner) rootView.findViewById(R.id.mapping_spinner);
      retriggerableSpinner = (Spinner) rootView.findViewById(R.id.retriggerable_spinner);
      
      final TextView lastDescription = (TextView) rootView.findViewById(R.id.last_description);
      
      // Hides the description row when the layout gives it no text.
      if (lastDescription.getText().length() == 0)
      {
         lastDescription.setVisibility(View.GONE);
      }

      
      bindSpinner();
      
      return rootView;
   }
   
   /**
    * Bind control list to spinner and initialize spinner values and external fields from criterion.
    * @invariant $none
    */
   @Override
   public void bindSpinner()
   {
      // Runs first so the control spinner is bound before the selected control is read below.
      super.bindSpinner();
      
      // These adapters come from initAdapters; if it has not run they are null and the spinners
      // stay empty.
      operatorSpinner.setAdapter(operatorAdapter);
      mappingSpinner.setAdapter(mappingAdapter);
      retriggerableSpinner.setAdapter(retriggerableAdapter);
      
      final ValueDisplayConfig control = (ValueDisplayConfig) getSelectedControl();
      
      if (criterion != null)
      {
         switch(((ValueDisplayValueCriterion) criterion).getSubtype())
         {
         case COMPARISON_OPERATOR:
            setDisplayMode(false, control); 
            // The spinner position is taken as the enum ordinal, so the operator adapter's item
            // order must match ComparisonOperator's declaration order.
            operatorSpinner.setSelection(((ValueDisplayValueCriterion) criterion).getOperator().ordinal());
            // Shows two decimals in the app locale, so 20.5 becomes "20,50" under a comma-decimal
            // locale; building converts the comma back.
            valueEditText.setText(String.format(AppLocale.getInstance().getLocale(), "%.2f", ((ValueDisplayValueCriterion) criterion).getValue())); //$NON-NLS-1$
            break;
         case MAPPING_INDEX:
            setDisplayMode(true, control); 
            mappingSpinner.setSelection(((ValueDisplayValueCriterion) criterion).getMappingIndex());
            break;
         }
         retriggerableSpinner.setSelection(((ValueDisplayValueCriterion) criterion).isRetriggerable() ? 1 : 0);
      }
      else
      {
         // With no criterion, mapping mode is used only if the selected control exists and has at
         // least one display text. A null control gives comparison mode, with the default value 20
         // shown as "20.00" in a dot-decimal locale and retrigger off.
         List<DisplayText> controlDisplayTexts = control == null ? null : control.getDisplayTexts();
         setDisplayMode(controlDisplayTexts != null && !controlDisplayTexts.isEmpty(), control);
         valueEditText.setText(String.format(AppLocale.getInstance().getLocale(), "%.2f", Double.valueOf((20)))); //$NON-NLS-1$
         retriggerableSpinner.setSelection(0);
      }
   }
   
   /**
    * Populate the control spinner of this view.
    * @param context
    *    the context to use for creating the view
    * @param profile
    *    the current profile
    * @pre $none
    * @invariant $none
    */
   public void initAdapters(Context context, Profile profile)
   {
      // Passes criterionTypes, which holds only VALUE_DISPLAY, to the base setup; the casts to
      // ValueDisplayConfig in this class depend on the listed controls being of that type.
      super.setup(context, profile, criterionTypes);
      
      operatorAdapter = new ComparisonOperatorAdapter(context);
      // The mapping adapter is built on displayTexts itself, which is why that list is never
      // reassigned.
      mappingAdapter = new CenteredValueAdapter(context, displayTexts);
      retriggerableAdapter = new EvaluateOptionAdapter(context);
   }

   @Override
   public boolean hasSelection()
   {
      boolean hasSelection = false;

      if (super.hasSelection())
      {
         // Before the view exists there is no edit text, and the result stays false. Value text is
         // required only in comparison operator mode, and the default "20.00" meets that.
         if (valueEditText != null)
         {
            // check value edit text
            String value = valueEditText.getText().toString();
            boolean valueDefined = value != null && !value.isEmpty();
            
            if (comparisonOperatorLayout.getVisibility() == View.VISIBLE)
            {
               // A position of -1 means no item is selected.
               hasSelection = valueDefined && operatorSpinner.getSelectedItemPosition() >= 0;
            }
            else
            {
               hasSelection = mappingSpinner.getSelectedItemPosition() >= 0;
            }
         }
      }
      
      return hasSelection;
   }
   
   @Override
   protected String getTitleArgument()
   {
      return getString(R.string.value_display);
   }
   
   @Override
   public void onControlSelected(ControlConfig control, String value)
   {
      super.onControlSelected(control, value);
      // Applies the same rule as for a new criterion: a control with display texts switches to
      // mapping mode, otherwise comparison mode.
      ValueDisplayConfig valueDisplay = (ValueDisplayConfig) control;
      List<DisplayText> controlDisplayTexts = valueDisplay.getDisplayTexts();
      setDisplayMode(controlDisplayTexts != null && !controlDisplayTexts.isEmpty(), valueDisplay);
   }
   
   /**
    * Set text mapping mode or comparison operator mode and adjust the layout.
    * @param mode
    *    {@code true}: text mapping mode, {@code false}: comparison operator mode
    * @param valueDisplay
    *    the current display text control, optional, may be {@code null}
    * @pre $valueDisplay != null || !mode
    * @invariant $none
    */
   private void setDisplayMode(boolean mode, ValueDisplayConfig valueDisplay)
   {
      // Exactly one of the two layouts is visible after this call, and later code reads that
      // visibility as the mode.
      comparisonOperatorLayout.setVisibility(mode ? View.GONE : View.VISIBLE);
      mappingLayout.setVisibility(mode ? View.VISIBLE : View.GONE);
      
      if (mode)
      {
         // Only mapping mode reloads the texts, replacing the previous control's entries, so
         // valueDisplay must be non-null here.
         displayTexts.clear();
         displayTexts.addAll(valueDisplay.getDisplayTexts());
         mappingAdapter.notifyDataSetChanged();
      }
   }
}
