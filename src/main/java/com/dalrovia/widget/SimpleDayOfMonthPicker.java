/*
 * Read-only text field holding a day and month with no year. Tapping it opens a date dialog
 * confined to the year 2000, with its year view hidden where it can be found; the chosen date
 * becomes a DayOfMonth and is shown formatted without a year. Months are zero-based, as in
 * Calendar.
 */
package com.dalrovia.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.dalrovia.droidcontrol.criteria.DayOfMonth;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SimpleDayOfMonthPicker extends AppCompatEditText {
    private DayOfMonth dayOfMonth;

    public SimpleDayOfMonthPicker(Context context) {
        super(context);
        init(context);
    }

    public SimpleDayOfMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleDayOfMonthPicker(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        // Not focusable, so tapping does not bring up the keyboard; the click listener opens the
        // dialog instead.
        setFocusable(false);

        final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                setDayOfMonth(new DayOfMonth(dayOfMonth, monthOfYear));
            }
        };

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Year 2000 is a leap year, so February 29 can be shown and picked. dayOfMonth is
                // set by init before it returns, so it is not null here.
                new DayOfMonthDialog(context, listener, 2000, dayOfMonth.getMonth(), dayOfMonth.getDay()).show();
            }
        });

        Calendar calendar = Calendar.getInstance();
        // Starts at today's day and month; 14 March gives DayOfMonth(14, 2).
        setDayOfMonth(new DayOfMonth(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH)));
    }

    public DayOfMonth getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(DayOfMonth value) {
        dayOfMonth = value;
        updateText();
    }

    private void updateText() {
        int month = dayOfMonth.getMonth();
        int day = dayOfMonth.getDay();
        // Formatting a concrete date in 2000 and dropping the year lets the locale decide the
        // order of day and month.
        long time = new GregorianCalendar(2000, month, day,0,0).getTimeInMillis();
        setText(DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
    }

    private final static class DayOfMonthDialog extends DatePickerDialog {
        public DayOfMonthDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getIdentifier returns 0 when the platform has no such id, and findViewById may
            // return null; in either case the year stays visible.
            int yearEditTextId = getContext().getResources().getIdentifier("android:id/year", null, null);
            if (yearEditTextId != 0) {
                View yearEditText = findViewById(yearEditTextId);
                if (yearEditText != null) {
                    yearEditText.setVisibility(View.GONE);
                }
            }
            DatePicker datePicker = getDatePicker();
            // The range 1 January to 31 December 23:59 of 2000 keeps the picker inside that single
            // year.
            datePicker.setMinDate(new GregorianCalendar(2000, 00, 1,0,0).getTimeInMillis());
            datePicker.setMaxDate(new GregorianCalendar(2000, 11, 31,23,59).getTimeInMillis());
        }
    }
}
