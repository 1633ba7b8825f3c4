/*
 * Common contract for no-connection rows: build wires the retry action.
 */
package ru.calvovel.android.flybook.ui.adapters.holders;

public interface NoConnectionHolder {
    public void build();
    public interface RetryCommand {
        public void execute();
    }
}
