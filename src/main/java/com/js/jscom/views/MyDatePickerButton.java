/*
 * A button that holds an optional date and time and shows it as text. A click opens a date dialog
 * seeded from the current value, or from now, and then a 24-hour time dialog. Confirming the time
 * stores the combined value through setDate, which refreshes the label. With no value, the label
 * is a click-to-set prompt.
 */
package com.js.jscom.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.js.jscom.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyDatePickerButton extends Button {
    public MyDatePickerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MyDatePickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyDatePickerButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Text given in XML is kept; only empty text is replaced, and since date is still null
        // here that is the prompt.
        if (TextUtils.isEmpty(getText())) {
            refreshText();
        }
        setOnClickListener(new DateClickListener());
    }

    private Date date;

    public class DateClickListener implements OnClickListener {

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // A fresh Calendar on each click, so cancelling either dialog leaves the stored date
            // unchanged.
            final Calendar calendar = Calendar.getInstance();
            if (date != null) {
                calendar.setTime(date);
            }
            new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                boolean showed = false;

                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The date is written on every call, but the showed flag lets this listener
                    // open only one time dialog.
                    calendar.set(year, month, dayOfMonth);
                    if (showed) return;
                    showed = true;
                    // The time dialog starts from the calendar's hour and minute in 24-hour mode;
                    // seconds and milliseconds are not reset and keep those of the seeding time.
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            setDate(calendar.getTime());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)
                    , calendar.get(Calendar.DATE)).show();
        }
    }

    public void setDate(Date date) {
        this.date = date;
        refreshText();
    }

    private void refreshText() {
        if (date == null) setText(R.string.Commons_ClickToSetDate);
        else setText(sdfH.format(date));
    }

    public Date getDate() {
        return date;
    }

    /**
     * Minute precision, so seconds kept in the stored Date are not shown.
     */
    private static final SimpleDateFormat sdfH = new SimpleDateFormat("yyyy-MM-dd HH:mm");

}
