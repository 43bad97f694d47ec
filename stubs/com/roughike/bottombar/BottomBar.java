package com.roughike.bottombar;

/**
 * Stand-in for the BottomBar library, which no package registry serves. OperationActivity only
 * declares a field of this type, so the class is empty.
 */
public class BottomBar {
}
