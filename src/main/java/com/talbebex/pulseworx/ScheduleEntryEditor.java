/*
 * Edits one entry of a schedule in place and shows its settings as a column of buttons. Each
 * button opens one of several pickers that share one frame; the opener stores a callback in a
 * field, and the picker's listener calls it. Each callback writes the choice into the entry, sets
 * isEntryModified and calls showEntry, which rebuilds every button label from the entry's fields.
 * onCreate builds the device and suspend lists first, because showEntry reads them on its first
 * call. If the server connection is lost, the activity finishes and returns a flag to its caller.
 */
package com.talbebex.pulseworx;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.ArrayList;

/**
 * The activity is itself the listener for the date, time and number pickers, so each show method
 * only stores a callback and the listener methods below pass each change on to it.
 */
public class ScheduleEntryEditor extends FragmentActivity implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, NumberPicker.OnValueChangeListener, Spinner.SpinnerTimeoutCallback, PWXConnectListener
{
    PWXApplication _app;
    /**
     * The entry is taken from the shared schedule's list, so every edit here lands directly in
     * that object. isEntryModified is how the change is signalled.
     */
    Schedule schedule;
    ScheduleEntry entry;

    private Button daysButton, dayButton, timesButton, timeButton, varyButton, varianceButton,
            actionButton, deviceButton, suspendButton;
    private ListView listPicker;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private NumberPicker numPicker;
    private LinearLayout daysPicker;
    private FrameLayout pickerFrame;

    /**
     * Row positions are tied to the switch cases in the days handler and in showEntry: rows 0-2
     * are fixed weekday masks, row 3 is a custom mask and row 4 is a single date.
     */
    private String[] daysItems = new String[] {"Everyday", "Monday - Friday", "Saturday and Sunday", "These Weekdays", "This Date"};
    /**
     * A row's position is the entry's timeType, and showEntry indexes this array with timeType
     * directly, so timeType must stay within 0-6.
     */
    private String[] timesItems = new String[] {"At this time", "Sunset plus", "At Sunset", "Sunset minus", "Sunrise plus", "At Sunrise", "Sunrise minus"};
    private String[] varyItems = new String[] {"Same time each day", "Vary each day within" };
    /**
     * Row i stands for (i+1)*5 minutes; the handlers turn minutes into a row with (value-5)/5 and
     * turn a row into minutes with (option+1)*5.
     */
    private String[] deltaItems = new String[] {"5 Min", "10 Min", "15 Min", "20 Min", "25 Min", "30 Min", "35 Min", "40 Min", "45 Min", "50 Min", "55 Min", "60 Min"};
    /**
     * Indexed directly by entry.command in showEntry, so command must stay within 0-3.
     */
    private String[] actionItems = new String[] { "Activate", "Deactivate", "Goto 100%", "Goto 0%" };
    private String[] hourItems = new String[] {"00", "01", "02", "03", "04",
            "05", "06", "07", "08", "09", "10", "11", "12"};
    private String[] minuteItems = new String[60];
    private String[] ampmItems = new String[] {"AM", "PM"};

    private String[] monthItems = new String[] { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
    private int[] daysPerMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /**
     * Each field holds the pending action for its picker. Only optionSelectedCallback is cleared
     * after it is used; the others are replaced the next time their picker opens.
     */
    private OnOptionSelected optionSelectedCallback;
    private OnDateSelected dateSelectedCallback;
    private OnTimeSelected timeSelectedCallback;
    private OnNumberSelected numSelectedCallback;
    private OnDaysSelected daysSelectedCallback;

    private interface OnOptionSelected {
        public void optionSelected(int index);
    }
    private interface OnDateSelected {
        public void dateSelected(int month, int day);
    }
    private interface OnTimeSelected {
        public void timeSelected(int hour, int minute, int dayTime);
    }
    private interface OnNumberSelected {
        public void numberSelected(int number);
    }
    private interface OnDaysSelected {
        public void daysSelected(byte days);
    }

    /**
     * Names which child of the picker frame showPicker makes visible.
     */
    enum Pickers {
        NONE, LIST, DATE, DAYS, TIME, NUMBER
    }

    /**
     * These are parallel arrays: list row i shows linkNames[i] and stands for link number
     * linkNameMap[i]. The suspend pair has one more row at the end, "- none -", which maps to
     * 0xFF.
     */
    String[]     linkNames;
    Integer[]    linkNameMap;
    String[]     suspendNames;
    Integer[]    suspendNameMap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_entry_editor);

        _app = (PWXApplication)getApplication();

        Intent intent = getIntent();
        // A missing extra defaults to index 0, the first schedule or entry.
        int schedIndex = intent.getIntExtra("schedIndex", 0);
        int entryIndex = intent.getIntExtra("entryIndex", 0);

        schedule = PWXApplication.schedules[schedIndex];
        entry = schedule.entries.get(entryIndex);
        entry.isAuxEntry = false;

        setTitle("Schedule Entry Editor");

        daysButton = (Button)findViewById(R.id.buttonDays);
        dayButton = (Button)findViewById(R.id.buttonSpecificDays);
        timesButton = (Button)findViewById(R.id.buttonTimes);
        timeButton = (Button)findViewById(R.id.buttonSpecificTimes);
        varyButton = (Button)findViewById(R.id.buttonVaryTime);
        varianceButton = (Button)findViewById(R.id.buttonVariance);
        actionButton = (Button)findViewById(R.id.buttonAction);
        deviceButton = (Button)findViewById(R.id.buttonActionTarget);
        suspendButton = (Button)findViewById(R.id.buttonSuspend);

        listPicker = (ListView)findViewById(R.id.listPicker);
        datePicker = (DatePicker)findViewById(R.id.datePicker);
        timePicker = (TimePicker)findViewById(R.id.timePicker);
        numPicker = (NumberPicker)findViewById(R.id.numberPicker);
        daysPicker = (LinearLayout)findViewById(R.id.daysPicker);

        // In date mode (dateType 0), date1 holds a month from 1 to 12 and date2 a day. Otherwise
        // date1 is a weekday bitmask, so this button opens the checkbox picker instead.
        dayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (entry.dateType == 0) {
                    showDatePicker(entry.date1, entry.date2, new OnDateSelected() {
                        @Override
                        public void dateSelected(int mm, int dd) {
                            // DatePicker months count from zero, so 1 is added: picking March
                            // passes mm=2 and stores 3.
                            entry.date1 = mm + 1;
                            entry.date2 = dd;
                            entry.isEntryModified = true;
                            showEntry();
                        }
                    });
                } else {
                    showDaysPicker((byte)entry.date1, new OnDaysSelected() {
                        @Override
                        public void daysSelected(byte days) {
                            entry.date1 = days;
                            entry.isEntryModified = true;
                            showEntry();
                        }

                    });
                }
            }
        });

        daysButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Maps the entry's current state to the list row to highlight. For example, date1
                // 62 selects row 1, and any mask that is not one of the three fixed ones,
                // including 0, selects row 3.
                int selected;

                if (entry.dateType == 0) { // date
                    selected = 4;
                } else { // days
                    switch (entry.date1) {
                        case 62 /* b0111110 */:  // Monday - Friday
                            selected = 1;
                            break;
                        case 65 /* b1000001 */:  // Weekends
                            selected = 2;
                            break;
                        case 127 /* b1111111 */: // Everyday
                            selected = 0;
                            break;
                        default:                 // These Weekdays
                            selected = 3;
                            break;
                    }
                }

                // show days options
                showOptionSelector(daysItems, selected, new OnOptionSelected(){
                    @Override
                    public void optionSelected(int option) {
                        switch (option) {
                            case 0: // everyday
                                entry.dateType = 1;
                                entry.date1 = 127;
                                break;
                            case 1: // Mon-Fri
                                entry.dateType = 1;
                                entry.date1 = 62;
                                break;
                            case 2: // Sat and Sun
                                entry.dateType = 1;
                                entry.date1 = 65;
                                break;
                            case 3: // These Weekdays
                                entry.dateType = 1;
                                entry.date1 = 0;
                                break;
                            case 4: // Date
                                entry.dateType = 0;
                                entry.date1 = 1;
                                entry.date2 = 15;
                                break;
                        }
                        entry.isEntryModified = true;

                        showEntry();
                    }
                });

            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // What this button edits depends on timeType: type 0 edits a clock time, the four
                // offset types edit a minute offset held in time1, and the two "at" types have
                // nothing to edit.
                switch (entry.timeType) {

                    case 0: // time
                        showTimePicker(entry.time1, entry.time2, new OnTimeSelected(){
                            @Override
                            public void timeSelected(int hour, int minute, int dayTime) {
                                if (dayTime != 0) {
                                    hour += 12;
                                }

                                entry.time1 = hour;
                                entry.time2 = minute;
                                entry.isEntryModified = true;

                                showEntry();
                            }
                        });
                        break;
                    case 1: // sunset plus
                    case 3: // sunset minus
                    case 4: // sunrise plus
                    case 6: // sunrise minus
                        // Turns the stored offset into a row: 15 minutes gives (15-5)/5 = 2, the
                        // "15 Min" row.
                        int selected = (entry.time1 - 5)/5;
                        showOptionSelector(deltaItems, selected, new OnOptionSelected(){
                            @Override
                            public void optionSelected(int option) {
                                // Row 2 is stored as (2+1)*5 = 15 minutes.
                                entry.time1 = (option+1)*5;
                                entry.isEntryModified = true;
                                showEntry();
                            }
                        });
                        break;
                    // showEntry hides this button for these two types, so normally no click
                    // reaches this case.
                    case 2: // at sunset
                    case 5: // at sunrise
                        // nothing to do
                        break;
                }
            }
        });

        timesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The timeType value is itself the row in timesItems, so it is passed straight in
                // as the highlighted row.
                showOptionSelector(timesItems, entry.timeType, new OnOptionSelected(){
                    @Override
                    public void optionSelected(int timeType) {
                        // Only the type changes, but a switch to a fixed time starts at noon, the
                        // default, since a minute offset in time1 is no hour.
                        if (timeType == 0 && entry.timeType != 0) { entry.time1 = 12; entry.time2 = 0; }
                        entry.timeType = timeType;
                        entry.isEntryModified = true;

                        showEntry();
                    }
                });
            }
        });
        varyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A vary of 0 means a fixed time; any nonzero value highlights the "vary" row.
                int selected = entry.vary == 0 ? 0 : 1;

                showOptionSelector(varyItems, selected, new OnOptionSelected(){
                    @Override
                    public void optionSelected(int vary) {
                        // The row number is stored as vary, so choosing "Vary each day within"
                        // stores 1. showEntry raises that to 5 and shows "5 Min" until a variance
                        // is picked.
                        entry.vary = vary;
                        entry.isEntryModified = true;
                        showEntry();
                    }
                });
            }
        });
        varianceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For example, a vary of 30 highlights row (30-5)/5 = 5, the "30 Min" row.
                int selected = (entry.vary - 5)/5;

                showOptionSelector(deltaItems, selected, new OnOptionSelected(){
                    @Override
                    public void optionSelected(int option) {
                        entry.vary = (option+1)*5;
                        entry.isEntryModified = true;
                        showEntry();
                    }
                });
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The command number is used directly as the row.
                showOptionSelector(actionItems, entry.command, new OnOptionSelected(){
                    @Override
                    public void optionSelected(int command) {
                        entry.command = command;
                        entry.isEntryModified = true;

                        showEntry();
                    }
                });
            }
        });
        deviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored link is turned into a list row, and & 0xFF turns the byte row into a
                // non-negative int. A link that is not in the list falls back to row 0.
                showOptionSelector(linkNames, indexForLink((byte)entry.eventLink) & 0xFF, new OnOptionSelected(){
                    @Override
                    public void optionSelected(int option) {
                        // Converts the chosen row back into a link number through linkNameMap.
                        entry.eventLink = linkForIndex((byte)option);
                        entry.isEntryModified = true;

                        showEntry();
                    }
                });
            }
        });
        suspendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A suspend link that is not in the list maps to the last row, "- none -".
                showOptionSelector(suspendNames, indexForSuspend((byte)entry.eventSuspendLink) & 0xFF, new OnOptionSelected(){
                    @Override
                    public void optionSelected(int option) {
                        entry.eventSuspendLink = suspendForIndex((byte)option);
                        // byteValue of 0xFF is -1, so this mask makes choosing "- none -" store
                        // 255 rather than -1.
                        entry.eventSuspendLink = (entry.eventSuspendLink & 0xFF);
                        entry.isEntryModified = true;

                        showEntry();
                    }
                });
            }
        });

        pickerFrame = (FrameLayout)findViewById(R.id.picker);

        // A tap passes its row to the pending callback and then clears it, so a tap with no
        // selector open does nothing. After that the pickers are hidden.
        listPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (optionSelectedCallback != null) {
                    optionSelectedCallback.optionSelected(position);
                    optionSelectedCallback = null;

                    showPicker(Pickers.NONE);
                }
            }
        });

        // Both lists have to exist before the first showEntry call below, which reads linkNames
        // and suspendNames.
        generateDeviceList(true);    // for suspend
        generateDeviceList(false);   // for activation

        // Starts with no picker child visible, then fills every button label from the entry.
        showPicker(Pickers.NONE);
        showEntry();
    }

    /**
     * Hides the current picker first, then builds a new adapter each time so the given row is
     * highlighted. It scrolls to that row, stores the callback and shows the list.
     */
    private void showOptionSelector(String[] options, int selected, OnOptionSelected callback) {
        showPicker(Pickers.NONE);

        OptionPickerListAdapter adapter = new OptionPickerListAdapter(this, R.layout.option_picker_list_entry, options, selected);
        listPicker.setAdapter(adapter);
        listPicker.setSelection(selected);
        optionSelectedCallback = callback;

        showPicker(Pickers.LIST);
    }
    private void showDatePicker(int month, int day, OnDateSelected callback) {
        // The year is fixed at 2016, a leap year, so February 29 can be picked. month-1 converts
        // the stored 1-12 month into DatePicker's zero-based month.
        datePicker.init(2016, month-1, day, this);
        // Hides the picker's year field, which it finds through the platform's internal "year"
        // view id.
        datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android")).setVisibility(View.GONE);
        dateSelectedCallback = callback;

        showPicker(Pickers.DATE);
    }

    /**
     * Each checkbox toggles its own bit directly in entry.date1 and refreshes the labels: Sunday
     * is bit 64, Monday bit 32, and so on down to Saturday at bit 1.
     */
    private void showDaysPicker(byte days, OnDaysSelected callback) {
        CheckBox sunCheckBox, monCheckBox, tueCheckBox, wedCheckBox, thuCheckBox, friCheckBox, satCheckBox;

        sunCheckBox = (CheckBox)findViewById(R.id.checkBoxSun);
        monCheckBox = (CheckBox)findViewById(R.id.checkBoxMon);
        tueCheckBox = (CheckBox)findViewById(R.id.checkBoxTue);
        wedCheckBox = (CheckBox)findViewById(R.id.checkBoxWed);
        thuCheckBox = (CheckBox)findViewById(R.id.checkBoxThu);
        friCheckBox = (CheckBox)findViewById(R.id.checkBoxFri);
        satCheckBox = (CheckBox)findViewById(R.id.checkBoxSat);

        sunCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // For example, ticking Sunday on the Mon-Fri mask 62 gives 62 | 64 = 126.
                    entry.date1 |= 64;
                } else {
                    entry.date1 &= ~64;
                }
                entry.isEntryModified = true;
                showEntry();
            }
        });
        monCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    entry.date1 |= 32;
                } else {
                    entry.date1 &= ~32;
                }
                entry.isEntryModified = true;
                showEntry();
            }
        });
        tueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    entry.date1 |= 16;
                } else {
                    entry.date1 &= ~16;
                }
                entry.isEntryModified = true;
                showEntry();
            }
        });
        wedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    entry.date1 |= 8;
                } else {
                    entry.date1 &= ~8;
                }
                entry.isEntryModified = true;
                showEntry();
            }
        });
        thuCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    entry.date1 |= 4;
                } else {
                    entry.date1 &= ~4;
                }
                entry.isEntryModified = true;
                showEntry();
            }
        });
        friCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    entry.date1 |= 2;
                } else {
                    entry.date1 &= ~2;
                }
                entry.isEntryModified = true;
                showEntry();
            }
        });
        satCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    entry.date1 |= 1;
                } else {
                    entry.date1 &= ~1;
                }
                entry.isEntryModified = true;
                showEntry();
            }
        });

        // Sets each box from the current mask; the listeners above are already attached when this
        // happens.
        sunCheckBox.setChecked((entry.date1 & 64) != 0);
        monCheckBox.setChecked((entry.date1 & 32) != 0);
        tueCheckBox.setChecked((entry.date1 & 16) != 0);
        wedCheckBox.setChecked((entry.date1 & 8) != 0);
        thuCheckBox.setChecked((entry.date1 & 4) != 0);
        friCheckBox.setChecked((entry.date1 & 2) != 0);
        satCheckBox.setChecked((entry.date1 & 1) != 0);

        daysSelectedCallback = callback;

        showPicker(Pickers.DAYS);
    }

    /**
     * The picker starts from the entry's time1 and time2 and shows a 12-hour clock. Each change is
     * passed on through onTimeChanged at once, with no confirm step.
     */
    private void showTimePicker(int hour, int minute, OnTimeSelected callback) {

        timePicker.setCurrentHour(entry.time1);
        timePicker.setCurrentMinute(entry.time2);
        timePicker.setIs24HourView(false);
        timePicker.setOnTimeChangedListener(this);

        timeSelectedCallback = callback;

        showPicker(Pickers.TIME);
    }
    private void showNumberPicker(int number, OnNumberSelected callback) {

        numPicker.setMinValue(5);
        numPicker.setMaxValue(60);
        numPicker.setValue(number);
        numPicker.setOnValueChangedListener(this);

        numSelectedCallback = callback;

        showPicker(Pickers.NUMBER);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day){
        if (dateSelectedCallback != null) {
            dateSelectedCallback.dateSelected(month, day);
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        if (timeSelectedCallback != null) {
            timeSelectedCallback.timeSelected(hour, minute, 0);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.d("PWX", String.format("num %d, %d", oldVal, newVal));

        if (numSelectedCallback != null) {
            numSelectedCallback.numberSelected(oldVal*5);
        }
    }

    @Override
    public void PWXServerStatus(final PWXConnectListener.ConnectStatus status) {
        switch (status) {
            case DISCONNECTED:
            case CONNECT_FAILED:
            case NO_NETWORK:
                Intent okIntent = getIntent();
                okIntent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
                setResult(Activity.RESULT_OK, okIntent);
                finish();
                break;
        }
    }

    /**
     * Picker
     */

    protected void showPicker(Pickers view) {
        pickerFrame.setVisibility(View.INVISIBLE);
        listPicker.setVisibility(View.INVISIBLE);
        datePicker.setVisibility(View.INVISIBLE);
        timePicker.setVisibility(View.INVISIBLE);
        numPicker.setVisibility(View.INVISIBLE);
        daysPicker.setVisibility(View.INVISIBLE);

        switch (view) {
            case NONE:
                break;
            case LIST:
                listPicker.setVisibility(View.VISIBLE);
                break;
            case DAYS:
                daysPicker.setVisibility(View.VISIBLE);
                break;
            case DATE:
                datePicker.setVisibility(View.VISIBLE);
                break;
            case TIME:
                timePicker.setVisibility(View.VISIBLE);
                break;
            case NUMBER:
                numPicker.setVisibility(View.VISIBLE);
                break;

        }

        pickerFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds every label from the entry's fields after any change. It indexes arrays with those
     * fields without checking them, so timeType, command and date-mode date1 must already be in
     * range.
     */
    void showEntry() {
        String daysButtonString;
        String dayButtonString = "";
        String timeButtonString = "";
        String tempString;

        if (entry.dateType == 1) { // days
            // update days button text and hide date button

            switch (entry.date1) {
                // These are the same masks the days handler writes: 127 for every day, 62 for
                // weekdays and 65 for weekends.
                case 0x7F:  // all
                    daysButtonString = daysItems[0];
                    dayButton.setVisibility(View.INVISIBLE);
                    break;
                case 0x3E:  // mon-fri
                    daysButtonString = daysItems[1];
                    dayButton.setVisibility(View.INVISIBLE);
                    break;
                case 0x41:  // sat-sun
                    daysButtonString = daysItems[2];
                    dayButton.setVisibility(View.INVISIBLE);
                    break;
                default:    // selected days
                    // Builds the label in Sunday-first order. Each later day is added with a
                    // leading space, so mask 21 (16+4+1) gives " Tu Th Sa".
                    if ((entry.date1 & 64) != 0) dayButtonString = "Su";
                    if ((entry.date1 & 32) != 0) dayButtonString = String.format("%s M", dayButtonString);
                    if ((entry.date1 & 16) != 0) dayButtonString = String.format("%s Tu", dayButtonString);
                    if ((entry.date1 & 8)  != 0) dayButtonString = String.format("%s W", dayButtonString);
                    if ((entry.date1 & 4)  != 0) dayButtonString = String.format("%s Th", dayButtonString);
                    if ((entry.date1 & 2)  != 0) dayButtonString = String.format("%s F", dayButtonString);
                    if ((entry.date1 & 1)  != 0) dayButtonString = String.format("%s Sa", dayButtonString);

                    // An empty mask, as left by choosing "These Weekdays", shows a prompt instead
                    // of a blank button.
                    if (dayButtonString.length() == 0) dayButtonString = "choose days";

                    daysButtonString = daysItems[3];
                    dayButton.setText(dayButtonString);
                    dayButton.setVisibility(View.VISIBLE);
                    break;
            }
        } else { // date
            // update date button text
            daysButtonString = daysItems[4];

            // date1 holds the month from 1 to 12, and %2d pads the day: March 5 shows as "March
            // 5".
            dayButtonString = String.format("%s %2d", monthItems[entry.date1-1], entry.date2);

            dayButton.setText(dayButtonString);
            dayButton.setVisibility(View.VISIBLE);
        }

        daysButton.setText(daysButtonString);

        int deltaTime;

        switch (entry.timeType) {
            case 0: // specific time
                // time1 is a 0-23 hour: 13 shows "1:05 PM", 12 shows "12:05 PM", 0 shows "12:05 AM".
                timeButtonString = String.format("%d:%02d %s", entry.time1 > 12 ? entry.time1-12 : entry.time1 == 0 ? 12 : entry.time1, entry.time2, entry.time1 >= 12 ? "PM" : "AM");

                timeButton.setVisibility(View.VISIBLE);
                break;
            case 5: // at sunrise
            case 2: // at sunset
                timeButton.setVisibility(View.INVISIBLE);
                break;
            case 4: // sunrise plus
            case 1: // sunset plus
            case 6: // sunrise minus
            case 3: // sunset minus
                // The offset is clamped to 5-60 and then rounded up to a 5-minute row: 15 gives
                // (15-1)/5 = 2, "15 Min"; 17 gives 3, "20 Min"; 3 is raised to 5, giving row 0.
                deltaTime = entry.time1;
                if (deltaTime > 60) deltaTime = 60;
                if (deltaTime < 5) deltaTime = 5;

                timeButtonString = deltaItems[(deltaTime-1)/5];
                timeButton.setVisibility(View.VISIBLE);
                break;
            default:
                timeButtonString = daysButtonString;
                break;
        }

        timeButton.setText(timeButtonString);


        // times button
        timesButton.setText(timesItems[entry.timeType]);

        // vary button and varianceButton
        if (entry.vary != 0) {
            String varianceButtonString;

            varyButton.setText(varyItems[1]);

            // Uses the same clamping and rounding as the offset above: a vary of 1 shows "5 Min".
            deltaTime = entry.vary;

            if (deltaTime > 60) deltaTime = 60;
            if (deltaTime < 5) deltaTime = 5;

            varianceButtonString = deltaItems[(deltaTime-1)/5];

            varianceButton.setText(varianceButtonString);
            varianceButton.setVisibility(View.VISIBLE);
        } else {
            varyButton.setText(varyItems[0]);
            varianceButton.setVisibility(View.INVISIBLE);
        }

        actionButton.setText(actionItems[entry.command]);
        // Only the low byte of eventLink takes part in the lookup.
        deviceButton.setText(linkNameForLink((byte)(entry.eventLink & 0x00FF)));
        suspendButton.setText(suspendNameForLink((byte)entry.eventSuspendLink));
    }

    /**
     * Scans all 256 link slots and keeps the in-use ones in ascending link order, so the link
     * arrays from the application must have at least 256 elements. The suspend variant adds "-
     * none -" at the end, mapped to 0xFF.
     */
    void generateDeviceList(boolean suspendList) {

        String[] links = _app.getLinkNames();
        boolean[] inUse = _app.getLinkInUse();
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Integer> linkNumbers = new ArrayList<Integer>();
        for (int i=0; i < 256; i++)
        {
            if (inUse[i])
            {
                items.add(links[i]);
                linkNumbers.add(i);
            }
        }

        if (suspendList) {
            items.add("- none -");
            linkNumbers.add(0xFF);

            suspendNames = items.toArray(new String[items.size()]);
            suspendNameMap = linkNumbers.toArray(new Integer[linkNumbers.size()]);

        } else {
            linkNames = items.toArray(new String[items.size()]);
            linkNameMap = linkNumbers.toArray(new Integer[linkNumbers.size()]);
        }
    }

    /**
     * List positions travel as bytes, so each is masked back to 0-255 before it indexes an array:
     * position 200 arrives as -56.
     */
    byte linkForIndex(byte index) {
        // Turns a list row into its link number through linkNameMap; links above 127 come back as
        // negative bytes.
        return (linkNameMap[index & 0xFF].byteValue());
    }
    /**
     * Both sides are compared as signed bytes, so link 200 matches its stored Integer 200, since
     * both are -56 as bytes. A link that is not found returns row 0.
     */
    byte indexForLink(byte link) {
        for (int i=0; i < linkNameMap.length; i++) {
            if (linkNameMap[i].byteValue() == link) return (byte)i;
        }
        return (0);
    }

    /**
     * Looks up the name shown for a link, going through its row.
     */
    String linkNameForLink(byte link) {
        byte index = indexForLink(link);
        return linkNames[index & 0xFF];
    }

    /**
     * Maps a suspend list row to its link number; the "- none -" row yields 0xFF, which as a byte
     * is -1.
     */
    byte suspendForIndex(byte index) {
        if (index == 0xFF) {
            index = (byte)(suspendNameMap.length - 1);
        }
        return (suspendNameMap[index & 0xFF].byteValue());
    }
    /**
     * A link that is not found maps to the last row, "- none -". A stored 255 cast to byte is -1,
     * the same as byteValue of 0xFF, so it matches that row directly.
     */
    byte indexForSuspend(byte link) {
        for (int i=0; i < suspendNameMap.length; i++) {
            if (suspendNameMap[i].byteValue() == link) return (byte)i;
        }
        return ((byte)(suspendNameMap.length - 1));
    }
    /**
     * Looks up the name shown for a suspend link; unknown links show "- none -".
     */
    String suspendNameForLink(byte link) {
        byte index = indexForSuspend(link);
        if (index == 0xFF) {
            index = (byte)(suspendNames.length - 1);
        }
        return suspendNames[index & 0xFF];
    }

    @Override
    public void SpinnerTimeout(PWXBase object) {

    }
}
