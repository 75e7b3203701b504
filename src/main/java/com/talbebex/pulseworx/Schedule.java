/*
 * Holds a named list of schedule entries and flags it as modified when an entry is added or
 * removed through its methods.
 */
package com.talbebex.pulseworx;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Schedule {

    public byte sid;
    public String name;
    public ArrayList<ScheduleEntry> entries;
    public boolean readonly;
    public boolean isModified;
    public Drawable entryIcon;

    public void removeEntryAtIndex(int index) {
        // An out-of-range index throws here, leaving isModified unchanged.
        entries.remove(index);
        isModified = true;
    }

    public void addEntry(ScheduleEntry entry) {
        entries.add(entry);
        isModified = true;
    }
}
