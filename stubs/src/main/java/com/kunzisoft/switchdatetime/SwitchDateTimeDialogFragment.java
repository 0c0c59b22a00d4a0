// Stand-in for the SwitchDateTime library, written for this app: a dialog fragment with the
// platform date and time pickers that reports the picked date and time to a listener.
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.fragment.app.DialogFragment;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SwitchDateTimeDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_POSITIVE = "positiveButton";
    private static final String KEY_NEGATIVE = "negativeButton";

    private final Calendar defaultDateTime = Calendar.getInstance();
    private boolean startAtCalendar;
    private boolean is24Hours;
    private SimpleDateFormat dayAndMonthFormat;
    private OnButtonClickListener listener;

    public static SwitchDateTimeDialogFragment newInstance(String title, String positiveButton,
            String negativeButton) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_POSITIVE, positiveButton);
        args.putString(KEY_NEGATIVE, negativeButton);
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Puts the date picker above the time picker. */
    public void startAtCalendarView() {
        startAtCalendar = true;
    }

    public void set24HoursMode(boolean is24Hours) {
        this.is24Hours = is24Hours;
    }

    public void setDefaultDateTime(Date date) {
        defaultDateTime.setTime(date);
    }

    /** Sets the format of the date header; it may only hold day and month parts. */
    public void setSimpleDateMonthAndDayFormat(SimpleDateFormat format)
            throws SimpleDateMonthAndDayFormatException {
        String letters = format.toPattern().replaceAll("'[^']*'", "");
        for (char c : letters.toCharArray()) {
            if (Character.isLetter(c) && "dEML".indexOf(c) < 0) {
                throw new SimpleDateMonthAndDayFormatException(
                        "Pattern " + format.toPattern() + " must only hold day and month parts");
            }
        }
        dayAndMonthFormat = format;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();

        final TextView header = new TextView(context);
        final DatePicker datePicker = new DatePicker(context);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24Hours);
        timePicker.setHour(defaultDateTime.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(defaultDateTime.get(Calendar.MINUTE));
        datePicker.init(defaultDateTime.get(Calendar.YEAR), defaultDateTime.get(Calendar.MONTH),
                defaultDateTime.get(Calendar.DAY_OF_MONTH),
                (view, year, month, day) -> showHeader(header, pickedDate(datePicker, timePicker)));
        showHeader(header, defaultDateTime.getTime());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(header);
        // Both pickers are shown at once, one above the other, unlike SwitchDateTime, which shows
        // one view at a time and offers a button to switch between the date and the time.
        layout.addView(startAtCalendar ? datePicker : timePicker);
        layout.addView(startAtCalendar ? timePicker : datePicker);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        return new AlertDialog.Builder(context)
                .setTitle(args.getString(KEY_TITLE))
                .setView(scrollView)
                .setPositiveButton(args.getString(KEY_POSITIVE), (dialog, which) -> {
                    if (listener != null) {
                        listener.onPositiveButtonClick(pickedDate(datePicker, timePicker));
                    }
                })
                .setNegativeButton(args.getString(KEY_NEGATIVE), (dialog, which) -> {
                    if (listener != null) {
                        listener.onNegativeButtonClick(pickedDate(datePicker, timePicker));
                    }
                })
                .create();
    }

    private void showHeader(TextView header, Date date) {
        if (dayAndMonthFormat == null) {
            header.setVisibility(View.GONE);
        } else {
            header.setText(dayAndMonthFormat.format(date));
        }
    }

    private static Date pickedDate(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute());
        return calendar.getTime();
    }

    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    public static class SimpleDateMonthAndDayFormatException extends Exception {
        public SimpleDateMonthAndDayFormatException(String message) {
            super(message);
        }
    }
}
