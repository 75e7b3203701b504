/*
 * Lets the user edit one schedule entry, chosen from the application's static schedule table by
 * the "schedIndex" and "entryIndex" intent extras. Every setting has a button. A click opens a
 * picker in a shared frame, which is a list, a date picker, weekday checkboxes or a time picker.
 * The picker's callback writes straight into the entry's fields, sets isEntryModified and calls
 * showEntry, which redraws every button from the entry. Device and suspend choices come from the
 * application's link names and are mapped between list rows and link numbers. A lost server
 * connection finishes the activity with a flag in the result intent.
 */
package com.talbebex.pulseworx;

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

public class ScheduleEntryEditor extends FragmentActivity
    implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, NumberPicker.OnValueChangeListener,
        Spinner.SpinnerTimeoutCallback, PWXConnectListener {

    /**
     * Paired controls: daysButton, timesButton and varyButton pick a mode, while dayButton,
     * timeButton and varianceButton edit that mode's detail. showEntry hides the detail buttons
     * when a mode has no detail.
     */
    private Button daysButton, dayButton, timesButton, timeButton, varyButton, varianceButton;
    private Button actionButton, deviceButton, suspendButton;

    /**
     * Row order matters: the daysButton handler maps rows 0 to 2 to the preset weekday masks 127,
     * 62 and 65, row 3 to a custom mask and row 4 to a single date.
     */
    private String []daysItems = {"Everyday", "Monday - Friday", "Saturday and Sunday", "These Weekdays", "This Date"};
    /**
     * The selected row is stored directly as entry.timeType. Rows 1, 3, 4 and 6 carry a minute
     * offset, and rows 2 and 5 carry none.
     */
    private String []timesItems = {"At this time", "Sunset plus", "At Sunset", "Sunset minus", "Sunrise plus", "At Sunrise", "Sunrise minus" };
    private String []varyItems = {"Same time each day", "Vary each day within" };
    /**
     * Row i stands for (i+1)*5 minutes, from 5 to 60. It is shared by the time offset and the
     * daily variance.
     */
    private String []deltaItems = {"5 Min", "10 Min", "15 Min", "20 Min", "25 Min", "30 Min", "35 Min", "40 Min", "45 Min", "50 Min", "55 Min", "60 Min" };
    private String []actionItems = {"Activate", "Deactivate", "Goto 100%", "Goto 0%" };

    private String []hourItems = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
    private String []minuteItems = new String[60];
    private String []ampmItems = {"AM", "PM" };

    private String []monthItems = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
    private int[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Parallel arrays built by generateDeviceList: row i of a list shows the name at index i, and
     * the map at index i holds that row's link number. The suspend pair ends with a "- none -" row
     * mapped to 255.
     */
    String []linkNames, suspendNames;
    Integer []linkNameMap, suspendNameMap;

    private FrameLayout pickerFrame;
    private ListView listPicker;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private NumberPicker numPicker;
    private LinearLayout daysPicker;

    /**
     * Only the callback of the picker last opened is acted on. The list callback is cleared after
     * one pick, and the others stay set.
     */
    private OnOptionSelected optionSelectedCallback;
    private OnDateSelected dateSelectedCallback;
    private OnDaysSelected daysSelectedCallback;
    private OnTimeSelected timeSelectedCallback;
    private OnNumberSelected numSelectedCallback;

    PWXApplication _app;
    ScheduleEntry entry;
    Schedule schedule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_entry_editor);
        _app = (PWXApplication) getApplication();

        Intent intent = getIntent();

        // A missing extra defaults to 0, which selects the first schedule or entry.
        int schedIndex = intent.getIntExtra("schedIndex", 0);
        int entryIndex = intent.getIntExtra("entryIndex", 0);

        schedule = PWXApplication.schedules[schedIndex];
        entry = schedule.entries.get(entryIndex);

        // be really sure that this is false...
        entry.isAuxEntry = false;

        this.setTitle("Schedule Entry Editor");

        daysButton = (Button) findViewById(R.id.buttonDays);
        dayButton = (Button) findViewById(R.id.buttonSpecificDays);
        timesButton = (Button) findViewById(R.id.buttonTimes);
        timeButton = (Button) findViewById(R.id.buttonSpecificTimes);
        varyButton = (Button) findViewById(R.id.buttonVaryTime);
        varianceButton = (Button) findViewById(R.id.buttonVariance);
        actionButton = (Button) findViewById(R.id.buttonAction);
        deviceButton = (Button) findViewById(R.id.buttonActionTarget);
        suspendButton = (Button) findViewById(R.id.buttonSuspend);

        listPicker = (ListView) findViewById(R.id.listPicker);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        numPicker = (NumberPicker) findViewById(R.id.numberPicker);
        daysPicker = (LinearLayout) findViewById(R.id.daysPicker);

        // For a single date (dateType 0), date1 is the month from 1 to 12 and date2 is the day.
        // Otherwise date1 is a weekday bit mask, edited with the checkboxes.
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entry.dateType==0)  {
                    showDatePicker(entry.date1, entry.date2, new OnDateSelected() {
                        @Override
                        public void dateSelected(int mon, int day) {
                            // The date picker reports months from 0, so one is added here. For
                            // example, March arrives as 2 and is stored as 3.
                            entry.date1 = mon + 1;
                            entry.date2 = day;
                            entry.isEntryModified = true;
                            showEntry();
                        }
                    });
                } else {
                    showDaysPicker((byte) entry.date1, new OnDaysSelected() {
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
            public void onClick(View view) {
                int selRow;

                // Finds the row to highlight. 127 sets all seven weekday bits, 62 (0x3E) sets
                // Monday to Friday, and 65 (0x41) sets Sunday and Saturday. Any other mask,
                // including 0, is shown as "These Weekdays".
                if (entry.dateType==0) selRow=4;
                else {
                    switch (entry.date1) {
                        case 127:
                            selRow = 0;
                            break;

                        case 62:
                            selRow = 1;
                            break;

                        case 65:
                            selRow = 2;
                            break;

                        default:
                            selRow = 3;
                            break;
                    }
                }
                showOptionSelector(daysItems, selRow, new OnOptionSelected() {
                    @Override
                    public void optionSelected(int index) {
                        // Choosing "These Weekdays" clears the mask to 0, so showEntry shows
                        // "choose days" until a checkbox is ticked. Choosing "This Date" starts at
                        // date1 = 1 and date2 = 15, which shows "January 15".
                        switch(index) {
                            case 0:
                                entry.dateType = 1;
                                entry.date1 = 127;
                                break;
                            case 1:
                                entry.dateType = 1;
                                entry.date1 = 62;
                                break;
                            case 2:
                                entry.dateType = 1;
                                entry.date1 = 65;
                                break;
                            case 3:
                                entry.dateType = 1;
                                entry.date1 = 0;
                                break;
                            case 4:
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
            public void onClick(View view) {
                switch(entry.timeType) {
                    case 0:
                        showTimePicker(entry.time1, entry.time2, new OnTimeSelected() {
                            @Override
                            public void timeSelected(int hh, int mm, int pm) {
                                // onTimeChanged always passes pm as 0, so the hour stored is the
                                // picker's own hour of day.
                                entry.time1 = pm!=0 ? (hh + 12) : hh;
                                entry.time2 = mm;
                                entry.isEntryModified = true;
                                showEntry();
                            }
                        });
                        break;

                    case 1: case 3: case 4: case 6:
                        int n = entry.time1;
                        // Clamps the stored offset into the list's 5 to 60 minute range before
                        // picking a row, so a value such as 0 opens on "5 Min".
                        if (n > 60) n=60;
                        if (n<5) n=5;
                        // This is the inverse of the rule below, and the row the button shows. For
                        // example, time1 = 15 gives row (15-1)/5 = 2, "15 Min", and picking row 2
                        // stores (2+1)*5 = 15.
                        showOptionSelector(deltaItems, (n-1)/5, new OnOptionSelected() {
                            @Override
                            public void optionSelected(int index) {
                                entry.time1 = (index + 1)*5;
                                entry.isEntryModified = true;
                                showEntry();
                            }
                        });
                        break;
                }
            }
        });

        timesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionSelector(timesItems, entry.timeType, new OnOptionSelected() {
                    @Override
                    public void optionSelected(int index) {
                        entry.timeType = index;
                        entry.isEntryModified = true;
                        showEntry();
                    }
                });
            }
        });

        varyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any nonzero vary means "Vary each day within". Picking that row stores 1, which
                // showEntry clamps to 5 and shows as "5 Min".
                showOptionSelector(varyItems, entry.vary==0 ? 0 : 1, new OnOptionSelected() {
                    @Override
                    public void optionSelected(int index) {
                        entry.vary = index;
                        entry.isEntryModified = true;
                        showEntry();
                    }
                });
            }
        });

        varianceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row (vary-5)/5, so vary = 20 opens on row 3, "20 Min". Java truncates toward
                // zero, so vary = 1 gives -4/5 = 0, the first row.
                showOptionSelector(deltaItems, (entry.vary-5)/5, new OnOptionSelected() {
                    @Override
                    public void optionSelected(int index) {
                        entry.vary = (index + 1)*5;
                        entry.isEntryModified = true;
                        showEntry();
                    }
                });
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command is stored as the row index of actionItems, from 0 to 3.
                showOptionSelector(actionItems, entry.command, new OnOptionSelected() {
                    @Override
                    public void optionSelected(int index) {
                        entry.command = index;
                        entry.isEntryModified = true;
                        showEntry();
                    }
                });
            }
        });

        deviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link number is turned into its row in linkNames. The "& 0xff" reads the byte
                // row as unsigned so rows above 127 stay positive. A link not in the list opens on
                // row 0.
                showOptionSelector(linkNames, indexForLink((byte) entry.eventLink) & 0xff, new OnOptionSelected() {
                    @Override
                    public void optionSelected(int index) {
                        entry.eventLink = linkForIndex((byte) index);
                        entry.isEntryModified = true;
                        showEntry();
                    }
                });
            }
        });

        suspendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionSelector(suspendNames, indexForSuspend((byte) entry.eventSuspendLink) & 0xff, new OnOptionSelected() {
                    @Override
                    public void optionSelected(int index) {
                        entry.eventSuspendLink = suspendForIndex((byte) index);
                        // suspendForIndex returns a signed byte, so link 255 ("- none -") would be
                        // stored as -1. The mask keeps the stored value between 0 and 255.
                        entry.eventSuspendLink &= 0xFF;
                        entry.isEntryModified = true;
                        showEntry();
                    }
                });
            }
        });

        pickerFrame = (FrameLayout) findViewById(R.id.picker);
        listPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The callback is run once and then cleared, so further taps on the list do
                // nothing until showOptionSelector installs a new one. The picker frame is then
                // emptied.
                if(optionSelectedCallback !=null) {
                    optionSelectedCallback.optionSelected(position);
                    optionSelectedCallback = null;
                    showPicker(Pickers.NONE);
                }
            }
        });

        // Both device lists must exist before showEntry, which looks up the names of the current
        // link and suspend link. The call with true fills the suspend arrays, and the call with
        // false fills the link arrays.
        generateDeviceList(true);
        generateDeviceList(false);

        showPicker(Pickers.NONE);
        showEntry();
    }

    private interface OnOptionSelected {
        public void optionSelected(int index);
    }

    private interface OnDaysSelected {
        public void daysSelected(byte days);
    }

    /**
     * Empties the frame, loads the items with curSel passed to the adapter, scrolls the list to
     * that row and stores the callback for the item-click listener.
     */
    private void showOptionSelector(String []items, int curSel, OnOptionSelected callback) {
        showPicker(Pickers.NONE);
        OptionPickerListAdapter adapter = new OptionPickerListAdapter( this, R.layout.option_picker_list_entry, items, curSel);
        listPicker.setAdapter(adapter);
        listPicker.setSelection(curSel);
        optionSelectedCallback = callback;
        showPicker(Pickers.LIST);
    }

    private interface OnDateSelected {
        public void dateSelected(int month, int day);
    }

    private void showDatePicker(int mon, int day, OnDateSelected callback) {
        // The year is fixed and then hidden, so only the month (converted back to 0-based) and the
        // day are chosen. The activity is the change listener, so each change reaches the stored
        // callback at once.
        datePicker.init(2016, mon-1, day, this);
        // Looks up the platform's internal "year" view id to hide that spinner.
        datePicker.findViewById(Resources.getSystem().getIdentifier("year", "id", "android")).setVisibility(View.GONE);
        dateSelectedCallback = callback;
        showPicker(Pickers.DATE);
    }

    private void showDaysPicker(byte days, OnDaysSelected callback) {
        CheckBox su = (CheckBox) findViewById(R.id.checkBoxSun);
        CheckBox mo = (CheckBox) findViewById(R.id.checkBoxMon);
        CheckBox tu = (CheckBox) findViewById(R.id.checkBoxTue);
        CheckBox we = (CheckBox) findViewById(R.id.checkBoxWed);
        CheckBox th = (CheckBox) findViewById(R.id.checkBoxThu);
        CheckBox fr = (CheckBox) findViewById(R.id.checkBoxFri);
        CheckBox sa = (CheckBox) findViewById(R.id.checkBoxSat);

        // Each checkbox toggles one bit of entry.date1 directly: Sunday is 0x40, Monday 0x20 and
        // so on down to Saturday at 0x01.
        su.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) entry.date1 |= 0x40;
                else entry.date1 &= ~(0x40);
                entry.isEntryModified = true;
                showEntry();
            }
        });
        mo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) entry.date1 |= 0x20;
                else entry.date1 &= ~0x20;
                entry.isEntryModified = true;
                showEntry();
            }
        });
        tu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) entry.date1 |= 0x10;
                else entry.date1 &= ~0x10;
                entry.isEntryModified = true;
                showEntry();
            }
        });
        we.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) entry.date1 |= 0x08;
                else entry.date1 &= ~0x08;
                entry.isEntryModified = true;
                showEntry();
            }
        });
        th.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) entry.date1 |= 0x04;
                else entry.date1 &= ~0x04;
                entry.isEntryModified = true;
                showEntry();
            }
        });
        fr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) entry.date1 |= 0x02;
                else entry.date1 &= ~0x02;
                entry.isEntryModified = true;
                showEntry();
            }
        });
        sa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) entry.date1 |= 0x01;
                else entry.date1 &= ~0x01;
                entry.isEntryModified = true;
                showEntry();
            }
        });

        // The listeners are attached before these calls, so any checkbox whose state changes here
        // fires its listener. The listener writes back the same bit it reads and also sets
        // isEntryModified.
        su.setChecked((entry.date1 & 0x40) != 0 );
        mo.setChecked((entry.date1 & 0x20) != 0 );
        tu.setChecked((entry.date1 & 0x10) != 0 );
        we.setChecked((entry.date1 & 0x08) != 0 );
        th.setChecked((entry.date1 & 0x04) != 0 );
        fr.setChecked((entry.date1 & 0x02) != 0 );
        sa.setChecked((entry.date1 & 0x01) != 0 );

        daysSelectedCallback = callback;
        showPicker(Pickers.DAYS);
    }

    private interface OnTimeSelected {
        public void timeSelected(int hour, int minute, int pm);
    }

    private void showTimePicker(int hh, int mm, OnTimeSelected callback) {
        // The hour and minute come from the entry rather than the parameters. The picker shows
        // AM/PM but reports and stores the hour of day from 0 to 23.
        timePicker.setCurrentHour(entry.time1);
        timePicker.setCurrentMinute(entry.time2);
        timePicker.setIs24HourView(false);
        timePicker.setOnTimeChangedListener(this);
        timeSelectedCallback=callback;
        showPicker(Pickers.TIME);
    }

    private interface OnNumberSelected {
        public void numberSelected(int number);
    }

    private void showNumberPicker(int mm, OnNumberSelected callback) {
        // Limits the picker to 5 through 60 and registers the activity, so onValueChange receives
        // every change.
        numPicker.setMinValue(5);
        numPicker.setMaxValue(60);
        numPicker.setValue(mm);
        numPicker.setOnValueChangedListener(this);
        numSelectedCallback = callback;
        showPicker(Pickers.NUMBER);
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
        // Runs on every scroll of the date picker, and the date picker is only closed when another
        // picker opens. Each intermediate date is therefore written to the entry.
        if (dateSelectedCallback!=null) {
            dateSelectedCallback.dateSelected(m, d);
        }
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hh, int mm) {
        if (timeSelectedCallback!=null) {
            timeSelectedCallback.timeSelected(hh, mm, 0);
        }
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // Logs the old and new values under the tag "PWX", then passes the old value multiplied by
        // five to the pending number callback.
        Log.d("PWX", String.format("num %d, %d", oldVal, newVal));

        if (numSelectedCallback!=null) {
            numSelectedCallback.numberSelected(oldVal*5);
        }
    }

    @Override
    public void PWXServerStatus(PWXConnectListener.ConnectStatus status) {
        // Only connection failure, loss of network and disconnect end the editor. The extra in the
        // returned intent lets the caller react, and other statuses are ignored.
        switch(status) {
            case CONNECT_FAILED:
            case NO_NETWORK:
            case DISCONNECTED:
                Intent intent = getIntent();
                intent.putExtra("com.talbebex.pulseworx.mainDisconnect", "true");
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void SpinnerTimeout(PWXBase obj) {
    }

    /**
     * Selects which child of the picker frame showPicker reveals. NONE reveals none.
     */
    enum Pickers {
        NONE, LIST, DATE, DAYS, TIME, NUMBER
    };

    protected void showPicker(Pickers picker) {

        // All children are hidden first, so at most one picker is visible after the switch.
        pickerFrame.setVisibility(View.INVISIBLE);
        listPicker.setVisibility(View.INVISIBLE);
        datePicker.setVisibility(View.INVISIBLE);
        timePicker.setVisibility(View.INVISIBLE);
        numPicker.setVisibility(View.INVISIBLE);
        daysPicker.setVisibility(View.INVISIBLE);

        switch(picker) {
            case LIST:
                listPicker.setVisibility(View.VISIBLE);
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

            case DAYS:
                daysPicker.setVisibility(View.VISIBLE);
                break;
        }

        // The frame itself is always made visible, even for NONE, in which case it is shown empty.
        pickerFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the text and visibility of every button from the entry's current fields. It is
     * called after each edit, so the buttons always show the entry rather than the picker.
     */
    void showEntry() {
        String butMsg;

        // dateType 1 means a weekday mask. The three preset masks show their preset name and hide
        // dayButton, and any other mask lists its days on dayButton.
        if (entry.dateType==1) {
            switch (entry.date1) {
                default:
                    // weekday bits: 0x40 = Sunday ... 0x01 = Saturday
                    butMsg = "";
                    // Each day present is appended after a space. For example, mask 0x22 (Monday
                    // and Friday) builds " M" and then " M F", with a leading space because Sunday
                    // is absent.
                    if ((entry.date1 & 0x40) != 0) butMsg = "Su";
                    if ((entry.date1 & 0x20) != 0) butMsg = String.format("%s M", butMsg);
                    if ((entry.date1 & 0x10) != 0) butMsg = String.format("%s Tu", butMsg);
                    if ((entry.date1 & 0x08) != 0) butMsg = String.format("%s W", butMsg);
                    if ((entry.date1 & 0x04) != 0) butMsg = String.format("%s Th", butMsg);
                    if ((entry.date1 & 0x02) != 0) butMsg = String.format("%s F", butMsg);
                    if ((entry.date1 & 0x01) != 0) butMsg = String.format("%s Sa", butMsg);

                    if (butMsg.length()==0) butMsg = "choose days";
                    dayButton.setText(butMsg);
                    dayButton.setVisibility(View.VISIBLE);
                    butMsg = "These Weekdays";
                    break;

                case 127:
                    butMsg = daysItems[0];
                    dayButton.setVisibility(View.INVISIBLE);
                    break;

                case 62:
                    butMsg = daysItems[1];
                    dayButton.setVisibility(View.INVISIBLE);
                    break;

                case 65:
                    butMsg = daysItems[2];
                    dayButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }
        else {

            // The day is padded to two places, so date1 = 3 and date2 = 5 show "March  5". date1
            // must be between 1 and 12 to index monthItems.
            butMsg = String.format("%s %2d", monthItems[entry.date1 - 1], entry.date2);
            dayButton.setText(butMsg);
            dayButton.setVisibility(View.VISIBLE);
            butMsg = daysItems[4];
        }

        daysButton.setText(butMsg);

        switch (entry.timeType) {
            case 0:
                int h;

                // time1 runs 0 to 23. For example, 13 shows "1:xx PM", 12 shows "12:xx PM", and 0
                // shows "12:xx AM".
                if (entry.time1 > 12) h = entry.time1 - 12;
                else h = entry.time1 == 0 ? 12 : entry.time1;
                butMsg = String.format("%d:%02d %s", h, entry.time2, entry.time1 >= 12 ? "PM" : "AM");

                timeButton.setVisibility(View.VISIBLE);

                break;

            case 1: case 3: case 4: case 6:
                // Same clamp and rounding as the picker. For example, time1 = 7 gives (7-1)/5 = 1,
                // "10 Min".
                int n = entry.time1;
                if (n > 60) n=60;
                if (n<5) n=5;
                butMsg = deltaItems[(n-1)/5];

                timeButton.setVisibility(View.VISIBLE);
                break;

            // At Sunset and At Sunrise carry no offset, so the detail button is hidden and
            // blanked.
            case 2: case 5:
                timeButton.setVisibility(View.INVISIBLE);
                butMsg = "";
                break;

            default:
                break;
        }

        timeButton.setText(butMsg);
        timesButton.setText( timesItems[entry.timeType] );

        // vary is either 0 for no variance or a minute count. A value of 63 clamps to 60 and shows
        // row 11, "60 Min".
        if (entry.vary!=0) {
            varyButton.setText(varyItems[1]);

            int n = entry.vary;
            if (n > 60) n=60;
            if (n<5) n=5;
            butMsg = deltaItems[(n-1)/5];

            varianceButton.setText(butMsg);
            varianceButton.setVisibility(View.VISIBLE);
        } else {
            varyButton.setText(varyItems[0]);
            varianceButton.setVisibility(View.INVISIBLE);
        }


        // event action
        actionButton.setText(actionItems[entry.command]);
        // Both link fields are narrowed to a byte, because the lookup compares bytes. Link 255
        // therefore matches the map entry 255, since both become -1.
        deviceButton.setText(linkNameForLink((byte) (entry.eventLink&255)));

        suspendButton.setText(suspendNameForLink((byte)entry.eventSuspendLink));
    }

    /**
     * Walks all 256 link slots and keeps those in use, in slot order. The application's name and
     * in-use arrays are expected to hold at least 256 entries.
     */
    void generateDeviceList(boolean addNone) {
        String[] names = _app.getLinkNames();
        boolean[] used = _app.getLinkInUse();
        ArrayList<String> linkNames = new ArrayList<String>();
        ArrayList<Integer>linkNameMap = new ArrayList<Integer>();

        for (int i=0; i<256; i++) {
            if (used[i]) {
                linkNames.add( names[i]);
                linkNameMap.add(Integer.valueOf(i));
            }
        }

        // The "none" row goes last, so its row index equals the map length minus one, which
        // indexForSuspend falls back to.
        if (addNone) {
            linkNames.add("- none -");
            linkNameMap.add(255);

            suspendNames = linkNames.toArray(new String[linkNames.size()]);
            suspendNameMap = linkNameMap.toArray(new Integer[linkNameMap.size()]);
        }
        else {
            // The local lists share the fields' names, so "this." is needed to assign the fields.
            this.linkNames = linkNames.toArray(new String[linkNames.size()]);
            this.linkNameMap = linkNameMap.toArray(new Integer[linkNameMap.size()]);
        }
    }

    // Rows past 127 come as negative bytes, so the index is read unsigned.
    byte linkForIndex(byte index) {
        return linkNameMap[index & 0xff].byteValue();
    }

    /**
     * Linear search by byte value. It returns the first matching row, or row 0 when the link is
     * not in the list.
     */
    byte indexForLink(byte link) {
        for (int i=0; i<linkNameMap.length; i++) {
            if (linkNameMap[i].byteValue()==link) return (byte) i;
        }

        return 0;
    }

    /**
     * Because indexForLink falls back to row 0, an unknown link is shown as the first device name.
     */
    String linkNameForLink(byte link) {

        byte i = indexForLink(link);
        return linkNames[i & 0xff];
    }

    /**
     * Maps a suspend row to its link number. The "- none -" row yields 255, returned as the byte
     * -1.
     */
    byte suspendForIndex(byte index) {
        if (index==255) index = (byte) (suspendNameMap.length-1);
        return suspendNameMap[index & 0xff].byteValue();
    }

    /**
     * An unknown link falls back to the last row, which is "- none -".
     */
    byte indexForSuspend(byte link) {
        for (int i=0; i<suspendNameMap.length; i++) {
            if (suspendNameMap[i].byteValue()==link) return (byte) i;
        }

        return (byte)(suspendNameMap.length-1);
    }

    /**
     * Returns the suspend name for a link, using the same row search as the suspend button. An
     * unmatched link shows "- none -".
     */
    String suspendNameForLink(byte link) {

        byte i = indexForSuspend(link);
        if (i==255) i = (byte) (suspendNames.length-1);
        return suspendNames[i & 0xff];
    }
}
