/*
 * Turns a day picked in a calendar view into epoch milliseconds at local midnight and passes it to
 * the parent activity's changeDate, or passes -1 when the all-days button is pressed. init must
 * set the parent before any tap, since both handlers call it. setDate parses a year-month-day
 * string and only logs the result.
 */
package com.valtelor.yiga.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.RelativeLayout;

import com.valtelor.yiga.R;
import com.valtelor.yiga.activities.MainActivity;
import com.valtelor.yiga.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarFragment extends Fragment {

    CalendarView cal;


    MainActivity parent;

    public CalendarFragment() {

    }

    public void init(MainActivity activity) {
        this.parent = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_calendar, container, false);

        cal = root.findViewById(R.id.calendarView);

        cal.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView calendarView, int y, int m, int d) {
                // CalendarView months are zero-based while MM expects 1 to 12, so January arrives
                // as 0 and is formatted as 1.
                m = m + 1;
                // Default locale and time zone apply, so the parsed Date is midnight local time on
                // the picked day; unpadded day and month still parse.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                try {
                    Date newDate = dateFormat.parse(d + "/" + m + "/" + y);
                    long millSeconds = newDate.getTime();
                    parent.changeDate(millSeconds);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        Button button = root.findViewById(R.id.allDaysButton);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is passed for the all-days choice in place of a day's milliseconds.
                parent.changeDate(-1L);
            }
        });

        return root;
    }


    public void setDate(String date) {
        if (date == null) {
            return;
        }

        // A string that does not match this year-month-day pattern throws ParseException, which
        // the catch below reports and otherwise ignores.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date newDate = dateFormat.parse(date);
            long millSeconds = newDate.getTime();

            Util.log("TIME " + millSeconds + "  " + date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
