/*
 * ORMLite entity holding one trigger's display cycle: how many displays it has had and when the
 * current cycle began, with trigger as the primary key. The two value setters set a transient
 * dirty flag only when the value actually changes. The flag stays set until clearDirtyFlag, so
 * unchanged state can be recognised before saving.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class PersistentState implements KeepClass {
    @DatabaseField(id = true)
    private String trigger;
    @DatabaseField
    private int displayCount;
    @DatabaseField
    private Date firstRetrievalInCycle;
    /**
     * Not a database column; both constructors and a row freshly loaded by ORMLite start with this
     * flag false.
     */
    private transient boolean isDirty;

    /**
     * No-argument constructor that ORMLite uses to create objects from rows.
     */
    public PersistentState() {
    }

    /**
     * Assigns the fields directly, so a new object starts clean even with non-default values.
     */
    public PersistentState(@NonNull String trigger, int displayCount, Date firstRetrievalInCycle) {
        this.trigger = trigger;
        this.displayCount = displayCount;
        this.firstRetrievalInCycle = firstRetrievalInCycle;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public Date getFirstRetrievalInCycle() {
        return firstRetrievalInCycle;
    }

    public void setFirstRetrievalInCycle(@Nullable Date firstOpeningInCycle) {
        // Objects.equal treats two nulls as equal, so setting null over an already null date
        // doesn't mark the state dirty.
        this.isDirty |= !Objects.equal(firstOpeningInCycle, this.firstRetrievalInCycle);
        this.firstRetrievalInCycle = firstOpeningInCycle;
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public void setDisplayCount(int displayCount) {
        // The |= keeps the flag once it is set; for example, changing 3 to 4 and back to 3 still
        // leaves the state dirty.
        this.isDirty |= displayCount != this.displayCount;
        this.displayCount = displayCount;
    }

    @Override
    public String toString() {
        return "{" +
                "trigger='" + trigger + '\'' +
                ", displayCount=" + displayCount +
                ", firstRetrievalInCycle=" + firstRetrievalInCycle +
                ", isDirty=" + isDirty +
                '}';
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void clearDirtyFlag() {
        isDirty = false;
    }
}
