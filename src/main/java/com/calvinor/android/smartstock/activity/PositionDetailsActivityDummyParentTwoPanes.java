/*
 * Subclass of PositionDetailsActivity that adds no members of its own.
 */
package com.calvinor.android.smartstock.activity;

 public class PositionDetailsActivityDummyParentTwoPanes extends PositionDetailsActivity {
  }
