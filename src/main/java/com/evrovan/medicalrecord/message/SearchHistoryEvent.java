package com.evrovan.medicalrecord.message;

/**
 * Posted after a search history was reloaded in the background; the screen then refreshes its list.
 */
public class SearchHistoryEvent {
}
