/*
 * Checks ScalableShape output: the next-legend chevron's orientation and bar placement, and that a
 * set scale survives rotate.
 */
package com.elteria.glossyButtons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class ScalableShapeTest {

	@Test
	void nextLegendPointsRightWithTheBarAtTheRight() {
		Shape[] shapes = ScalableShapeFactory.createShapePath(ScalableShapeFactory.ShapesE.eNEXT_LEGEND).constructShapes(366, 196, 0, 0);
		Rectangle2D chevron = shapes[1].getBounds2D();
		// A point just inside the chevron's top-left bound lies in the shape only when that side
		// is flat rather than a tip.
		assertTrue(shapes[1].contains(chevron.getMinX() + 2, chevron.getMinY() + 2)); // flat side on the left
		assertEquals(chevron.getMaxX(), shapes[2].getBounds2D().getMinX(), 1e-3); // bar at the tip
	}

	@Test
	void rotationKeepsTheScale() {
		ScalableShape shape = new ScalableShape(100, 100);
		shape.addRectangle(0, 0, 100, 100);
		// A 100-unit square at scale 0.5 drawn into 100x100 must still be 50 wide after rotate(0).
		assertEquals(50, shape.scale(0.5f).rotate(0).constructShapes(100, 100, 0, 0)[0].getBounds2D().getWidth(), 1e-6);
	}
}
