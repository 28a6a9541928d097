package com.evrovan.medicinelib.datepicker.material;

/**
 * Index available {@linkplain CalendarDay} objects.
 */
interface DateRangeIndex {


    /**
     *
     * @return number of available days
     */
    int getCount();

    /**
     * Find out where a day may be located
     *
     * @param day item to find
     * @return index of day
     */
    int indexOf(CalendarDay day);

    /**
     * Get day item at position
     *
     * @param position position in range to find day
     * @return the item at position
     */
    CalendarDay getItem(int position);
}
