package com.evririo.lockscreen.launcher;

/**
 * HomeButtonWizardManager calls it with false when a wizard dialog is cancelled.
 */
public abstract class LauncherChoiceListener {
    /**
     * @param b true if user has made a choice, false otherwise.
     */
    public abstract void onChoice(boolean b);
}
