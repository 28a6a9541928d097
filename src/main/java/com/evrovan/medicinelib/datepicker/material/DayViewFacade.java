package com.evrovan.medicinelib.datepicker.material;

/**
 * The view of one day as a {@link DayViewDecorator} is given it.
 */
public class DayViewFacade {
}
