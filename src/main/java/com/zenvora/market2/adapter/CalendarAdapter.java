/*
 * Works the month out once in the constructor, as year, zero-based month, blank cells before day 1
 * and number of days; getCount and getView turn these into grid cells. Position p shows day p -
 * offset + 1, and cells before day 1 stay blank. Each drawn day scans the whole data list through
 * isChecked and parses every entry's time again.
 */
package com.zenvora.market2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Month grid of the check-in screen (7 columns, weeks start on Sunday). The month shown is the
 * current one moved by jumpYear/jumpMonth; days whose date appears under "checktime" in the data
 * (Unix seconds or "yyyy-MM-dd...") are marked as checked in, today is bold.
 */
public class CalendarAdapter extends BaseAdapter {

    private Context mContext;
    private Resources mRes;
    private List<Map<String, Object>> mData;
    private int mYear, mMonth, mToday;
    /** Blank cells before day 1. */
    private int mFirstOffset;
    private int mDays;

    public CalendarAdapter(Context context, Resources res, List<Map<String, Object>> data, int jumpMonth,
                           int jumpYear, int currentYear, int currentMonth, int currentDay) {
        mContext = context;
        mRes = res;
        mData = data;
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar normalizes months out of range: currentMonth 1 with jumpMonth -1 gives month
        // index -1, which becomes December of the previous year.
        c.set(currentYear + jumpYear, currentMonth - 1 + jumpMonth, 1);
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        // Only the unshifted month gets a bold day, because -1 never equals a real day number.
        mToday = (jumpMonth == 0 && jumpYear == 0) ? currentDay : -1;
        // DAY_OF_WEEK is 1 for Sunday, so a month that starts on a Wednesday (4) gets 3 blank
        // cells.
        mFirstOffset = c.get(Calendar.DAY_OF_WEEK) - 1;
        mDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @Override
    public int getCount() {
        // The grid has no trailing blanks: a 31-day month starting on a Wednesday has 3 + 31 = 34
        // cells.
        return mFirstOffset + mDays;
    }

    @Override
    public Object getItem(int position) {
        // Blank leading cells give 0 or a negative number.
        return position - mFirstOffset + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(mContext);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (40 * mRes.getDisplayMetrics().density)));
        }
        int day = position - mFirstOffset + 1;
        tv.setText(day > 0 ? String.valueOf(day) : "");
        tv.setTypeface(day == mToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        boolean checked = day > 0 && isChecked(day);
        // An orange fill with white text marks a checked-in day; every other cell is reset to
        // transparent with gray text.
        tv.setBackgroundColor(checked ? 0xFFFF8800 : Color.TRANSPARENT);
        tv.setTextColor(checked ? Color.WHITE : Color.DKGRAY);
        return tv;
    }

    private boolean isChecked(int day) {
        Calendar c = Calendar.getInstance();
        for (Map<String, Object> map : mData) {
            // A missing key gives the text "null", which fails the digit test and the date parse,
            // so that entry is skipped.
            String time = String.valueOf(map.get("checktime"));
            try {
                // An all-digit value is Unix seconds, hence the times 1000. Other values are
                // parsed from their start, so any text after the date is ignored.
                if (time.matches("\\d+"))
                    c.setTimeInMillis(Long.parseLong(time) * 1000);
                else
                    c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(time));
            } catch (ParseException e) {
                continue;
            }
            // Calendar.MONTH is zero-based on both sides, which matches mMonth.
            if (c.get(Calendar.YEAR) == mYear && c.get(Calendar.MONTH) == mMonth
                    && c.get(Calendar.DAY_OF_MONTH) == day)
                return true;
        }
        return false;
    }
}
