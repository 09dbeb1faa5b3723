/*
 * Widget variant matched as SIZE_4X1; CompNamesIdx gives its index into ComponentsNames.
 */
package com.selvitix.organizer;

import java.util.Arrays;

public class OfficeWidgetProvider_4x1 extends OfficeWidgetProvider
{
    public static final int CompNamesIdx = Arrays.asList(ComponentsNamesStrings).indexOf("OfficeWidgetProvider_4x1");

}
