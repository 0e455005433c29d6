/*
 * Shows a dialog for choosing a start time and an end time, each set with an hour wheel, a
 * half-hour minute wheel and an AM/PM wheel. newInstance() stores the hour bounds in the
 * arguments, and onCreate() reads and checks them. onCreateView() wires the buttons and calls
 * setupPickers(), which fills both hour wheels with 24-hour values from minHour to maxHour under
 * 12-hour labels. Each hour wheel and its AM/PM wheel update each other through paired listeners.
 * The caller sets the button text and click listener before the view is created, then reads the
 * times through the getters.
 */
package com.garberen.android.ui.views;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import com.garberen.canvas.R;

import java.util.Locale;

public class TimeRangePickerDialog extends DialogFragment {
  private int initialStartHour;
  private int initialEndHour;
  private int minHour;
  private int maxHour;
  private NumberPicker startHourPicker;
  private NumberPicker startMinutePicker;
  private NumberPicker endHourPicker;
  private NumberPicker endMinutePicker;
  private NumberPicker endAmPmPicker;
  private NumberPicker startAmPmPicker;
  private String buttonText = "Done";
  private View.OnClickListener positiveClickListener = null;

  /**
   * Hours use a 24-hour scale where 24 stands for midnight at the end of the day. They are only
   * stored here and are checked later in onCreate().
   */
  public static TimeRangePickerDialog newInstance(int initialStartHour, int initialEndHour, int minHour, int maxHour) {
    TimeRangePickerDialog fragment = new TimeRangePickerDialog();
    Bundle bundle = new Bundle();
    bundle.putInt("INITIAL_START_HOUR", initialStartHour);
    bundle.putInt("INITIAL_END_HOUR", initialEndHour);
    bundle.putInt("MIN_HOUR", minHour);
    bundle.putInt("MAX_HOUR", maxHour);
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.initialStartHour = getArguments().getInt("INITIAL_START_HOUR", 13);
    this.initialEndHour = getArguments().getInt("INITIAL_END_HOUR", 14);
    this.minHour = getArguments().getInt("MIN_HOUR", 0);
    this.maxHour = getArguments().getInt("MAX_HOUR", 24);

    // Together the checks keep minHour in 0-23, maxHour in 1-24, the start hour from minHour to 23
    // and the end hour from 1 to maxHour, so a bad combination fails as the fragment is created.
    if (minHour < 0 || minHour > 23)
      throw new IllegalStateException("minHour must be within 0-23, was " + String.valueOf(minHour));
    if (maxHour < 1 || maxHour > 24)
      throw new IllegalStateException("maxHour must be within 1-24, was " + String.valueOf(maxHour));
    if (initialStartHour < minHour || initialStartHour > 23)
      throw new IllegalStateException("minHour (" + String.valueOf(minHour) + ") <= initialStartHour (" + String.valueOf(initialStartHour) + ") <= 23");
    if (initialEndHour < 1 || initialEndHour > maxHour)
      throw new IllegalStateException("1 < initialEndHour (" + String.valueOf(initialEndHour) + ") <= maxHour (" + String.valueOf(maxHour) + ")");

    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MDDialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_time_range_picker_dialog, container, false);
    Button negative = rootView.findViewById(R.id.negative_button);
    Button positive = rootView.findViewById(R.id.positive_button);
    negative.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // The field is read once, here, so setPositiveClickListener() must run before the view is
    // created; otherwise the positive button gets no listener.
    positive.setOnClickListener(positiveClickListener);
    if (!TextUtils.isEmpty(buttonText))
      positive.setText(buttonText);

    startHourPicker = rootView.findViewById(R.id.start_time_hour_picker);
    startMinutePicker = rootView.findViewById(R.id.start_time_minute_picker);
    startAmPmPicker = rootView.findViewById(R.id.start_time_am_pm_picker);
    endHourPicker = rootView.findViewById(R.id.end_time_hour_picker);
    endMinutePicker = rootView.findViewById(R.id.end_time_minute_picker);
    endAmPmPicker = rootView.findViewById(R.id.end_time_am_pm_picker);
    // Without wrapping, scrolling stops at minHour and maxHour instead of jumping from the last
    // hour back to the first.
    startHourPicker.setWrapSelectorWheel(false);
    endHourPicker.setWrapSelectorWheel(false);

    setupPickers();
    return rootView;
  }

  @Override
  public void onResume() {
    // The window is resized to wrap its content each time the dialog resumes, before the base
    // class runs.
    WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    getDialog().getWindow().setAttributes(params);
    super.onResume();
  }

  /**
   * Builds the listener for an AM/PM wheel: when the user flips it, the linked hour wheel moves 12
   * hours the same way and is then clamped. With minHour 8 and maxHour 20, flipping 9 AM to PM
   * gives 21, clamped to 20 (8 PM); flipping 2 PM to AM gives 2, raised to 8 (8 AM).
   */
  private NumberPicker.OnValueChangeListener createHourListener(final NumberPicker hourPicker) {
    return new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int old, int val) {
        int hour = hourPicker.getValue();
        // picker shows values from [0, 24]; switching AM/PM shifts the hour by 12, 0 and 24 become 12
        if (val == 0)
          hour = (hour==0)?12:hour-12;
        else
          hour = (hour==24)?12:hour+12;

        if (minHour > hour)
          hour = minHour;
        if (hour > maxHour)
          hour = maxHour;
        hourPicker.setValue(hour);
        // a clamped hour may fall on the other side of noon, so the AM/PM picker follows it
        picker.setValue((hour < 12 || hour == 24) ? 0 : 1);
      }
    };
  }

  /**
   * Builds the listener for an hour wheel: it looks only at the new hour and sets the linked AM/PM
   * wheel, so hours 0-11 and 24 select AM and hours 12-23 select PM.
   */
  private NumberPicker.OnValueChangeListener createAmPmListener(final NumberPicker amPmPicker) {
    return new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker picker, int old, int val) {
        // picker shows values from [0, 24]. values < 12 and 24 are am, other values >= 12 are pm
        if (val < 12 || val == 24)
          amPmPicker.setValue(0);
        else
          amPmPicker.setValue(1);
      }
    };
  }

  private void setupPickers() {
    // One label is needed per hour value from minHour to maxHour, since labels match picker values
    // by position. With minHour 8 and maxHour 20 that is 13 labels: 08 through 12, then 01 through
    // 08. Hours 0, 12 and 24 all read 12.
    String[] hours = new String[maxHour - minHour + 1];
    for (int i=0; i<hours.length; ++i) {
      int hourVal = minHour + i;
      if (hourVal > 12)
        hourVal -= 12;
      hours[i] = String.format(Locale.US, "%02d", (hourVal==0)?12:hourVal);
    }
    String[] minutes = { "00", "30" };
    String[] ampm = { "AM", "PM" };

    // Blocking descendant focus keeps each wheel's inner text field from taking focus, so values
    // change only by scrolling.
    startHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    startMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    startAmPmPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    startHourPicker.setMinValue(minHour);
    startHourPicker.setMaxValue(maxHour);
    startMinutePicker.setMinValue(0);
    startMinutePicker.setMaxValue(1);
    startAmPmPicker.setMinValue(0);
    startAmPmPicker.setMaxValue(1);

    startHourPicker.setDisplayedValues(hours);
    startMinutePicker.setDisplayedValues(minutes);
    startAmPmPicker.setDisplayedValues(ampm);

    // keep the AM/PM picker in sync whenever the start hour changes
    startHourPicker.setOnValueChangedListener(createAmPmListener(startAmPmPicker));
    // inverse AM/PM picker changes start hour, kept within minHour and maxHour
    startAmPmPicker.setOnValueChangedListener(createHourListener(startHourPicker));

    // Setting a value from code does not call the change listener set above, so the AM/PM wheel is
    // set by hand here. It is left on AM otherwise, and since a start hour is at most 23, the 24
    // case cannot occur.
    startHourPicker.setValue(initialStartHour);
    if (initialStartHour >= 12)
      startAmPmPicker.setValue(1);

    // end
    endHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    endMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    endAmPmPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    endHourPicker.setMinValue(minHour);
    endHourPicker.setMaxValue(maxHour);
    endMinutePicker.setMinValue(0);
    endMinutePicker.setMaxValue(1);
    endAmPmPicker.setMinValue(0);
    endAmPmPicker.setMaxValue(1);

    endHourPicker.setDisplayedValues(hours);
    endMinutePicker.setDisplayedValues(minutes);
    endAmPmPicker.setDisplayedValues(ampm);

    endHourPicker.setOnValueChangedListener(createAmPmListener(endAmPmPicker));
    endAmPmPicker.setOnValueChangedListener(createHourListener(endHourPicker));

    endHourPicker.setValue(initialEndHour);
    if (initialEndHour >= 12)
      endAmPmPicker.setValue(1);
    // An end of 24 is midnight, so the PM set just above is put back to AM, matching what the hour
    // listener would choose.
    if (initialEndHour == 24)
      endAmPmPicker.setValue(0);
  }

  /**
   * Returns a 24-hour value from minHour to maxHour, where 24 means midnight. The pickers exist
   * only after onCreateView(), so the getters are meant for use once the dialog is shown.
   */
  public int getStartHour() {
    return startHourPicker.getValue();
  }

  /**
   * The minute wheel has two positions, 0 and 1, which stand for 0 and 30 minutes.
   */
  public int getStartMinute() {
    return (startMinutePicker.getValue() == 0) ? 0 : 30;
  }

  public int getEndHour() {
    return endHourPicker.getValue();
  }

  public int getEndMinute() {
    return (endMinutePicker.getValue() == 0) ? 0 : 30;
  }

  /**
   * The text is read in onCreateView(), so this must be called before the dialog is shown. Null or
   * empty text keeps the layout's own label.
   */
  public void setButtonText(String text) {
    this.buttonText = text;
  }

  public void setPositiveClickListener(View.OnClickListener positiveClickListener) {
    this.positiveClickListener = positiveClickListener;
  }
}
