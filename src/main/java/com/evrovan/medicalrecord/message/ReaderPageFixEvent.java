package com.evrovan.medicalrecord.message;

/**
 * A page's text menu opened: the reader hides its own menus.
 */
public class ReaderPageFixEvent {
}
