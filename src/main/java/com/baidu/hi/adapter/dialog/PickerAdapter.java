/*
 * Declares an empty class with no fields or methods.
 */
package com.baidu.hi.adapter.dialog;

public class PickerAdapter {
}
