/*
 * Lets the purchase helper ask its host activity to refresh options.
 */
package com.selvitix.organizer;

public interface ICheckOption {
    public void checkOptions();
}
