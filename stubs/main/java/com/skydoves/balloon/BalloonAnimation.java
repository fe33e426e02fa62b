// Stand-in for Balloon's BalloonAnimation: how the balloon appears and disappears.
package com.skydoves.balloon;

public enum BalloonAnimation { FADE }
