/*
 * A month-view calendar widget built in code: a header with previous and next buttons and a
 * year-month title, a row of seven weekday labels, and a seven-column grid of 42 date cells.
 * setMonth stores the shown year, the 0-based month and the weekday offset of its first day, and
 * DateAdapter reads these to map each grid position to a date. The buttons go through onClick to
 * setMonth. An optional lower bound from setFirstMonth greys out the previous button, highlighted
 * dates kept in a list tint their cells, and cell taps reach a DateListener along with the tapped
 * date.
 */
package cn.norvofen.gira.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class SimpleCalendar extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Heights are in dp and are converted with dp2px when the layouts are built.
     */
    public final static int HEIGHT_BUTTONS = 48;
    public final static int HEIGHT_DAY_LAYOUT = 40;
    public final static int HEIGHT_MIN_DATE_GRID = 40;

    public final static int COLOR_DAY_DEFAULT_TEXT = 0xFFFFFFFF;
    public final static int COLOR_DAY_DEFAULT_BACKGROUND = 0xFF363636;
    public final static int COLOR_DATE_DEFAULT_TEXT = 0xFF000000;
    public final static int COLOR_DATE_DEFAULT_BACKGROUND = 0xFF87CEEB;
    public final static int COLOR_DATE_OUT_OF_MONTH_BACKGROUND = 0xFFCBCBCB;
    public final static int COLOR_DATE_HIGHLIGHT_BACKGROUND = 0xFFFFA500;
    public final static int COLOR_DATE_TODAY_TEXT = 0xFFFF0000;

    /**
     * Fixed view ids: the RelativeLayout BELOW rules refer to them, and onClick uses them to tell
     * the two buttons apart.
     */
    private final static int ID_DAYS = 71201;
    private final static int ID_DATES = 71202;
    private final static int ID_PREV_MONTH = 71203;
    private final static int ID_NEXT_MONTH = 71204;

    /**
     * The labels begin with Sunday, which matches offset, where Sunday is column 0.
     */
    private final static String DAYS_CHINESE[] = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
    private TextView tvMonth;
    private LinearLayout llDays;
    private GridView gvDates;
    private DateAdapter dateAdapter;
    private Button btnPrevMonth, btnNextMonth;

    /**
     * month is 0-based, as in Calendar.MONTH. offset is the grid column, 0 to 6, where day 1 of
     * the shown month falls.
     */
    private int month, year;
    private int offset;

    /**
     * The earliest allowed month, held as midnight of its first day. null means there is no limit.
     */
    private Calendar firstMonth = null;

    public SimpleCalendar(Context context) {
        super(context);

        btnPrevMonth = new Button(context);
        btnPrevMonth.setId(ID_PREV_MONTH);
        RelativeLayout.LayoutParams lpPrevMonth = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp2px(HEIGHT_BUTTONS));
        lpPrevMonth.leftMargin = dp2px(20);
        btnPrevMonth.setText("<");
        btnPrevMonth.setPadding(dp2px(20), 0, dp2px(20), 0);
        btnPrevMonth.setTextColor(COLOR_DATE_DEFAULT_TEXT);
        btnPrevMonth.setTypeface(Typeface.DEFAULT_BOLD);
        btnPrevMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Removes the button's default background so only its text shows.
        btnPrevMonth.setBackgroundDrawable(null);
        btnPrevMonth.setOnClickListener(this);
        addView(btnPrevMonth, lpPrevMonth);

        btnNextMonth = new Button(context);
        btnNextMonth.setId(ID_NEXT_MONTH);
        RelativeLayout.LayoutParams lpNextMonth = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp2px(HEIGHT_BUTTONS));
        lpNextMonth.addRule(ALIGN_PARENT_RIGHT);
        lpNextMonth.rightMargin = dp2px(20);
        btnNextMonth.setText(">");
        btnNextMonth.setPadding(dp2px(20), 0, dp2px(20), 0);
        btnNextMonth.setTextColor(COLOR_DATE_DEFAULT_TEXT);
        btnNextMonth.setTypeface(Typeface.DEFAULT_BOLD);
        btnNextMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        btnNextMonth.setBackgroundDrawable(null);
        btnNextMonth.setOnClickListener(this);
        addView(btnNextMonth, lpNextMonth);

        // 年月
        tvMonth = new TextView(context);
        RelativeLayout.LayoutParams lpMonth = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp2px(HEIGHT_BUTTONS));
        lpMonth.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvMonth.setGravity(Gravity.CENTER);
        tvMonth.setTypeface(Typeface.DEFAULT_BOLD);
        tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        addView(tvMonth, lpMonth);

        llDays = new LinearLayout(context);
        llDays.setId(ID_DAYS);
        RelativeLayout.LayoutParams lpDays = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp2px(HEIGHT_DAY_LAYOUT));
        // The weekday row sits below the previous-month button, so the header's height comes from
        // HEIGHT_BUTTONS.
        lpDays.addRule(RelativeLayout.BELOW, ID_PREV_MONTH);
        addView(llDays, lpDays);

        for (int i = 0; i < 7; i++) {
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            llp.weight = 1.0f;
            llp.bottomMargin = dp2px(1);
            llp.topMargin = dp2px(1);
            // The first label gets no left margin, so the 1dp gaps fall only between columns and
            // match the grid's spacing.
            if (i != 0) {
                llp.leftMargin = dp2px(1);
            }
            tv.setText(DAYS_CHINESE[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundColor(COLOR_DAY_DEFAULT_BACKGROUND);
            tv.setTextColor(COLOR_DAY_DEFAULT_TEXT);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            llDays.addView(tv, llp);
        }

        gvDates = new GridView(context);
        gvDates.setId(ID_DATES);
        RelativeLayout.LayoutParams lpDates = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lpDates.addRule(BELOW, ID_DAYS);
        gvDates.setHorizontalSpacing(dp2px(1));
        gvDates.setVerticalSpacing(dp2px(1));
        addView(gvDates, lpDates);

        gvDates.setNumColumns(7);
        dateAdapter = new DateAdapter();
        gvDates.setAdapter(dateAdapter);

        gvDates.setOnItemClickListener(this);

        // The widget starts on the current month.
        Calendar cal = Calendar.getInstance();
        setMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
    }

    /**
     * Expects a 0-based month. The day is set to 1 so DAY_OF_WEEK reads the month's first day.
     * Sunday gives 1, so offset ranges from 0 to 6. For example, a month starting on a Wednesday
     * gives DAY_OF_WEEK 4 and offset 3. The title shows month + 1.
     */
    public void setMonth(int year, int month) {
        this.year = year;
        this.month = month;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        offset = cal.get(Calendar.DAY_OF_WEEK) - 1;

        tvMonth.setText(String.valueOf(year) + " - " + (month + 1));

        // The previous button is re-evaluated only when a bound exists, by comparing the month
        // before the shown one with firstMonth. cal keeps the current time of day while firstMonth
        // is at midnight. So showing the bound month disables the button, and showing the month
        // after it enables it.
        if (firstMonth != null) {
            cal.add(Calendar.MONTH, -1);
            if (cal.before(firstMonth)) {
                btnPrevMonth.setEnabled(false);
                btnPrevMonth.setTextColor(Color.GRAY);
            } else {
                btnPrevMonth.setEnabled(true);
                btnPrevMonth.setTextColor(COLOR_DATE_DEFAULT_TEXT);
            }
        }

        dateAdapter.notifyDataSetChanged();
    }

    /**
     * year and month are the bound's values and shadow the fields, while this.year and this.month
     * are the shown month. If the month before the shown one is earlier than the bound, the shown
     * month is at or before it. In that case the view jumps to the bound through setMonth, which
     * also disables the previous button.
     */
    public void setFirstMonth(int year, int month) {
        firstMonth = Calendar.getInstance();
        firstMonth.set(Calendar.YEAR, year);
        firstMonth.set(Calendar.MONTH, month);
        firstMonth.set(Calendar.DAY_OF_MONTH, 1);
        firstMonth.set(Calendar.HOUR_OF_DAY, 0);
        firstMonth.set(Calendar.MINUTE, 0);
        firstMonth.set(Calendar.SECOND, 0);
        firstMonth.set(Calendar.MILLISECOND, 0);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, this.year);
        cal.set(Calendar.MONTH, this.month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        if (cal.before(firstMonth)) {
            setMonth(year, month);
        }
    }

    /**
     * Each stored date also carries the current time of day, so lookups compare only the year,
     * month and day fields.
     */
    private ArrayList<Calendar> highlightDates = new ArrayList<Calendar>();

    /**
     * Adding a date already present, or removing one that is absent, changes nothing and skips the
     * redraw. Adding never stores duplicates, so removing the first match clears the date
     * completely.
     */
    public void setHighlight(int year, int month, int date, boolean highlight) {
        boolean needUpdate = false;
        if (highlight) {
            needUpdate = true;
            for (Calendar cal : highlightDates) {
                if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == date) {
                    needUpdate = false;
                    break;
                }
            }
            if (needUpdate) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, date);
                highlightDates.add(cal);
            }
        } else {
            Calendar oldCal = null;
            for (Calendar cal : highlightDates) {
                if (cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == date) {
                    needUpdate = true;
                    oldCal = cal;
                    break;
                }
            }
            if (needUpdate) {
                highlightDates.remove(oldCal);
            }
        }
        if (needUpdate) {
            dateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans highlightDates linearly; it runs for every visible cell on each redraw.
     */
    public boolean isHighlight(int year, int month, int date) {
        boolean ret = false;
        for (Calendar cal : highlightDates) {
            if (year == cal.get(Calendar.YEAR) && month == cal.get(Calendar.MONTH) && date == cal.get(Calendar.DAY_OF_MONTH)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private DateListener dateListener = null;

    public void setDateListener(DateListener dateListener) {
        this.dateListener = dateListener;
    }

    /**
     * Caches the cell's label; the cell view is itself that TextView.
     */
    private static class AdapterViewHolder {
        TextView tvDateLabel;
    }

    private class DateAdapter extends BaseAdapter {
        // six weeks of seven days
        @Override
        public int getCount() {
            // The worst case, offset 6 plus a 31-day month, fills 37 cells, so every day of the
            // shown month fits. The remaining cells show the next month.
            return 42;
        }

        @Override
        public Object getItem(int position) {
            // Builds a fresh Calendar on each call by counting from day 1 of the shown month, and
            // lenient day arithmetic crosses month edges. With offset 3, position 0 falls three
            // days before day 1, in the previous month, and position 3 is day 1.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.DAY_OF_MONTH, position - offset);
            return cal;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is set up once here; recycled cells reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = new TextView(getContext());
                AdapterViewHolder holder = new AdapterViewHolder();
                holder.tvDateLabel = (TextView) convertView;
                holder.tvDateLabel.setGravity(Gravity.CENTER);
                holder.tvDateLabel.setMinHeight(dp2px(HEIGHT_MIN_DATE_GRID));
                holder.tvDateLabel.setTypeface(Typeface.DEFAULT_BOLD);
                holder.tvDateLabel.setTextColor(COLOR_DATE_DEFAULT_TEXT);
                convertView.setTag(holder);
            }
            AdapterViewHolder holder = (AdapterViewHolder) convertView.getTag();

            Calendar cal = (Calendar) getItem(position);

            holder.tvDateLabel.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));

            // A highlight wins over the month colour. Otherwise, cells outside the shown month get
            // the grey out-of-month background.
            if (isHighlight(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))) {
                convertView.setBackgroundColor(COLOR_DATE_HIGHLIGHT_BACKGROUND);
            } else if (cal.get(Calendar.MONTH) == month) {
                convertView.setBackgroundColor(COLOR_DATE_DEFAULT_BACKGROUND);
            } else {
                convertView.setBackgroundColor(COLOR_DATE_OUT_OF_MONTH_BACKGROUND);
            }

            // The text colour is set on both branches because a recycled view may still carry
            // today's red from an earlier position.
            Calendar today = Calendar.getInstance();
            if (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && today.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                    && today.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                holder.tvDateLabel.setTextColor(COLOR_DATE_TODAY_TEXT);
            } else {
                holder.tvDateLabel.setTextColor(COLOR_DATE_DEFAULT_TEXT);
            }
            return convertView;
        }
    }

    /**
     * Rounds to the nearest pixel: 20dp at density 2.625 gives 52.5 + 0.5 = 53.
     */
    public int dp2px(float dpValue) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return (int) (dpValue * metrics.density + 0.5f);
    }

    public interface DateListener {
        /**
         * Receives the tapped cell's date as a new Calendar from getItem, together with the grid's
         * own callback arguments.
         */
        public void onDateClicked(SimpleCalendar calendar, AdapterView<?> parent, View view, int position, long id, Calendar cal);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem recomputes the date from the position and the current offset, so the result
        // follows the month being shown.
        Calendar cal = (Calendar) dateAdapter.getItem(position);
        if (dateListener != null) {
            dateListener.onDateClicked(this, parent, view, position, id, cal);
        }
    }

    @Override
    public void onClick(View v) {
        // Steps from day 1 so that adding a month cannot overflow into the month after. Calendar
        // normalises the year, so month 11 plus one becomes month 0 of the next year. A click from
        // any other view sets the same month again.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (v.getId() == ID_PREV_MONTH) {
            cal.add(Calendar.MONTH, -1);
        } else if (v.getId() == ID_NEXT_MONTH) {
            cal.add(Calendar.MONTH, 1);
        }
        setMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
    }
}
