// Stand-in for Balloon's ArrowConstraints: what the arrow position is measured against.
package com.skydoves.balloon;

public enum ArrowConstraints { ALIGN_ANCHOR }
