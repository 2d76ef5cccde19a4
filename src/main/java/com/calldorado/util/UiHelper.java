package com.calldorado.util;

/**
 * Holder of UI helpers for the SDK's screens built in code; BlockActivity creates one before it
 * sets its ripple backgrounds (which come from ViewUtils).
 */
public class UiHelper {
}
