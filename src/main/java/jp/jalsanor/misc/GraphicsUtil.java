/*
 * Computes the overlapping area of two rectangles, or an empty Rect when they do not overlap.
 */
package jp.jalsanor.misc;

import android.graphics.Rect;

public class GraphicsUtil {

	public static Rect getIntersection(Rect rect1, Rect rect2) {

		int xmin = Math.max(rect1.left, rect2.left);
		int xmax = Math.min(rect1.right, rect2.right);
		Rect intersection;

		// If the rectangles are separate on either axis, the result is Rect(0,0,0,0). Touching
		// edges are not separate: left edges 0..10 and 10..20 give xmin = xmax = 10, a zero-width
		// rect at x 10.
		if (xmin > xmax)
			intersection = new Rect();
		else {

			int ymin = Math.max(rect1.top, rect2.top);
			int ymax = Math.min(rect1.bottom, rect2.bottom);

			if (ymin > ymax)
				intersection = new Rect();
			else
				intersection = new Rect(xmin, ymin, xmax, ymax);
		}

		return intersection;
	}
}
