/*
 * Lock-screen widget variant; CompNamesIdx finds its entry in the shared component arrays.
 */
package com.selvitix.organizer;

import java.util.Arrays;

public class OfficeWidgetProviderLockScreen  extends OfficeWidgetProvider
{
    public static final int CompNamesIdx = Arrays.asList(ComponentsNamesStrings).indexOf("OfficeWidgetProviderLockScreen");

}
