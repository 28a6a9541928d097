package com.evrovan.medicinelib.datepicker.material;

/**
 * Contract to implement when customizing dates.
 * <p>
 * Decorators are used to customize how each day essentially is rendered.
 */
public interface DayViewDecorator {

    /**
     * Whether this decoration needs to be applied for the type of date
     *
     * @param day The described date must be decorated
     * @return true if this date needs to be decorated, false otherwise
     */
    boolean shouldDecorate(CalendarDay day);

    /**
     * Apply the decoration to the day view
     *
     * @param view View that needs to be decorated
     */
    void decorate(DayViewFacade view);
}
