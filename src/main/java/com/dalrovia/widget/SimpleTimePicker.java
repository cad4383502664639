/*
 * Text field showing an hour and minute in the device's 12- or 24-hour style; touching it opens a
 * TimePickerDialog whose result is stored back and redisplayed. hour and minute are the state, and
 * the display pattern is chosen once, from the system setting, when the view is built.
 */
package com.dalrovia.widget;

import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SimpleTimePicker extends AppCompatEditText {
    private int hour;
    private int minute;
    private boolean is24Hour;
    private SimpleDateFormat timeFormat;

    public SimpleTimePicker(Context context) {
        super(context);
        init(context);
    }

    public SimpleTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleTimePicker(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SimpleTimePicker(final Context context, int hour, int minute) {
        super(context);
        initWithTime(context, hour, minute);
    }

    private void init(final Context context) {
        initWithTime(context,
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE));
    }

    private void initWithTime(final Context context, int initialHour, int initialMinute) {
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hour = initialHour;
        minute = initialMinute;
        
        is24Hour = DateFormat.is24HourFormat(context);
        // For 13:05 this shows "13:05", or "01:05 PM" in the 12-hour form with an English locale.
        String pattern = is24Hour ? "HH:mm" : "hh:mm a";
        timeFormat = new SimpleDateFormat(pattern, Locale.getDefault());

        final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                hour = hourOfDay;
                // The qualified name is needed because the parameter minute hides the field.
                SimpleTimePicker.this.minute = minute;
                updateText();
            }
        };

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The dialog opens on the first touch of a gesture; returning true for every event
                // consumes them all, so the text is never edited directly.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new TimePickerDialog(context, listener, hour, minute, is24Hour).show();
                }
                return true;
            }
        });

        updateText();
    }

    private void updateText() {
        // The date part is fixed and not shown by the pattern; the calendar is lenient, so an hour
        // of 25 is displayed as 01.
        setText(timeFormat.format(new GregorianCalendar(2000,1,1,hour, minute).getTime()));
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
        updateText();
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
        updateText();
    }
}
