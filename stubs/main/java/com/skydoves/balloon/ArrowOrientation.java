// Stand-in for Balloon's ArrowOrientation: the side of the balloon the arrow is on (TOP: balloon below its anchor).
package com.skydoves.balloon;

public enum ArrowOrientation { TOP }
