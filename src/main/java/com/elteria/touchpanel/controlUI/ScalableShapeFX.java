/*
 * Records a drawing as an ordered list of primitives given in a fixed natural coordinate space,
 * and rebuilds it as JavaFX shapes at any requested size. Each add call converts its points
 * straight away into offsets from the natural centre, divided by the larger natural dimension, so
 * drawing later needs only a scale and a centre. constructShapes first shrinks the requested box
 * to the natural aspect ratio and then walks the list in insertion order. Move, line and quad
 * steps accumulate in one even-odd Path, while close path, ellipse and rectangle each emit one
 * Shape and start a fresh path. The conversion reads the natural size, which the constructor
 * fixes.
 */
package com.elteria.touchpanel.controlUI;

import java.util.Vector;

import javafx.geometry.Point2D;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class ScalableShapeFX {
	private enum drawPrimType {eMove,eLine,eQuad,eClosePath,eElipse,eRect};
	private double rotation= 0; // in radians
	/**
	 * A point stored relative to the natural centre; with natural size 200x100 (landscape), model
	 * point (150,50) becomes (50,0)/200 = (0.25, 0).
	 */
	private class polarCoord{
		private double x,y; // in range -0.5 .. 0.5, relative to the larger natural dimension
		public polarCoord(double modlX, double modlY) {
			  double ctrdX=modlX-(naturalWidth/2.0d);
			  double ctrdY=modlY-(naturalHeight/2.0d);
			  this.x = ctrdX/(isLandscape ? naturalWidth : naturalHeight);
			  this.y = ctrdY/(isLandscape ? naturalWidth : naturalHeight);
		}
		public double getX() {
			return x;
		}
		public double getY() {
			return y;
		}
	}
	/**
	 * One recorded step: its kind plus zero, one or two converted points, where ellipse and
	 * rectangle keep opposite corners in coord0 and coord1.
	 */
	private class drawPrim{
		private polarCoord coord0;
		private polarCoord coord1;
		private drawPrimType t;
		
		public drawPrim( drawPrimType t ) {
			this.t = t;
		}
		public drawPrim( drawPrimType t, double modlX, double modlY)
		{
			this.t = t;
			coord0 = new polarCoord(modlX,modlY);
		}
		public drawPrim( drawPrimType t, double modlX1, double modlY1, double modlX2, double modlY2)
		{
			this.t = t;
			coord0 = new polarCoord(modlX1,modlY1);
			coord1 = new polarCoord(modlX2,modlY2);
		}
		
		/**
		 * Maps stored offsets back to pixels by multiplying by max(w,h) and adding the box centre;
		 * with w=400 and h=200 the point (0.25, 0) lands at (300, 100). Path steps append to gp
		 * and yield null, while the other kinds return the finished shape.
		 */
		public Shape draw(Path gp, double w, double h, double xOffset, double yOffset){
			double scaledDim=0.0d;
			switch( t ) {
			case eClosePath:
				gp.getElements().add( new ClosePath());
				return gp;
			case eElipse:
				scaledDim = Math.max(w,h);
				double ctrX = w/2.0d+xOffset,ctrY = h/2.0d+yOffset;
				double x1 = coord0.getX() * scaledDim + ctrX;
				double y1 = coord0.getY() * scaledDim + ctrY;
				// Each radius is half the scaled corner-to-corner distance, and the centre is the
				// first corner plus those radii.
				double rx = (coord1.getX() * scaledDim + ctrX - x1) / 2.0d, ry = (coord1.getY() * scaledDim + ctrY - y1) / 2.0d;
				return new Ellipse(x1 + rx, y1 + ry, rx, ry); // centre and radii of the box from x1,y1
			case eMove:
				scaledDim = Math.max(w,h);
				ctrX = w/2.0d+xOffset;
				ctrY = h/2.0d+yOffset;
				gp.getElements().add(new MoveTo( coord0.getX() * scaledDim + ctrX, coord0.getY() * scaledDim + ctrY ));
				break;
			case eLine:
				scaledDim = Math.max(w,h);
				ctrX = w/2.0d+xOffset;
				ctrY = h/2.0d+yOffset;
				gp.getElements().add( new LineTo( coord0.getX() * scaledDim + ctrX, coord0.getY() * scaledDim + ctrY ));
				break;
			case eQuad:
				scaledDim = Math.max(w,h);
				ctrX = w/2.0d+xOffset;
				ctrY = h/2.0d+yOffset;
				gp.getElements().add(new QuadCurveTo( coord0.getX() * scaledDim + ctrX, 
						coord0.getY() * scaledDim + ctrY,
						coord1.getX() * scaledDim + ctrX, 
						coord1.getY() * scaledDim + ctrY ));
				break;
			case eRect:
				scaledDim = Math.max(w,h);
				ctrX = w/2.0d+xOffset;
				ctrY = h/2.0d+yOffset;
				x1 = coord0.getX() * scaledDim + ctrX;
				y1 = coord0.getY() * scaledDim + ctrY;
				// Width and height are the scaled second corner minus the first.
				return new Rectangle(x1,y1,
						coord1.getX() * scaledDim + ctrX - x1,
						coord1.getY() * scaledDim + ctrY - y1);
			}
			return null;
		}
		
	}
	

	private double naturalWidth = 0.0d;
	private double naturalHeight = 0.0d;
	private boolean isLandscape;
	/**
	 * Counts only the primitives that yield a Shape, so constructShapes can size its array up
	 * front.
	 */
	private int numShapes = 0;
	private Vector<drawPrim> primList = new Vector<drawPrim>();
	// the shapes are specified in the natural width/height coordinate space
	public void addMoveTo(double modelX1, double modelY1) {
		primList.add(new drawPrim(drawPrimType.eMove,modelX1,modelY1));
	}
	public void addLineTo(double modelX1, double modelY1) {
		primList.add(new drawPrim(drawPrimType.eLine,modelX1,modelY1));
	}
	public void addQuadTo(double modelX1, double modelY1, 
			double modelX2, double modelY2) {
		primList.add(new drawPrim(drawPrimType.eQuad,modelX1,modelY1,modelX2,modelY2));
	}
	
	public void addElipse(double x, double y,double w, double h ) {
		// The second point is stored as the opposite corner, so draw works from two corners rather
		// than from a size.
		primList.add(new drawPrim(drawPrimType.eElipse,x,y,w+x,h+y));
		numShapes++; // tell it the number of actual node objects generated, move and line are part of a shape
	}
	
	public void addClosePath() {
		primList.add(new drawPrim(drawPrimType.eClosePath));
		numShapes++;
	}
	
	public void addRectangle(double x, double y,double w, double h ) {
		primList.add(new drawPrim(drawPrimType.eRect,x,y,w+x,h+y));
		numShapes++;
	}
	/**
	 * Returns one Shape per counted primitive, in insertion order.
	 */
	public Shape[] constructShapes(double w, double h) {
		Shape shapes[] = new Shape[numShapes];
		Path gp = null;
		int n = 0;
		// With rotation 0 the fitted box keeps the natural proportions, so max(w,h) in draw
		// matches the larger natural dimension used when the points were converted.
		Point2D bounds = getBoundingSize(w, h);
		w = bounds.getX();
		h = bounds.getY();
		for( drawPrim prim: primList ) {
			if( prim.t == drawPrimType.eMove
					|| prim.t == drawPrimType.eLine
					|| prim.t == drawPrimType.eQuad) {
				// The Path is created on the first path step after a shape was emitted, so
				// consecutive steps share one Path.
				if( gp == null ) {
					gp = new Path();
					gp.setFillRule(FillRule.EVEN_ODD);
				}
				
				prim.draw(gp, w, h,0,0);
			} else {
				shapes[n++] = prim.draw(gp, w, h,0,0);
				// Clearing gp makes the next move, line or quad begin a new Path rather than
				// extend the one just emitted.
				gp = null;
			}
		}
		return shapes;
	}
	/**
	 * Width of the natural box after rotation; at 0 it is naturalWidth, and at π/2 it is
	 * naturalHeight.
	 */
	public double rotatedNaturalWidth() {
		return Math.abs(Math.sin( rotation ) * naturalHeight + 
				Math.cos( rotation )* naturalWidth);
	}
	public double rotatedNaturalHeight() {
		return Math.abs(Math.cos(rotation)*naturalHeight+
				Math.sin(rotation)*naturalWidth);
	}
	public double getAspectRatio() {
	    return rotatedNaturalWidth()/rotatedNaturalHeight();
	}
	/**
	 * Shrinks one side of the requested box to match the aspect ratio; aspect 2 in a 400x400 box
	 * gives 400x200, and aspect 0.5 gives 200x400.
	 */
	public Point2D getBoundingSize(double w,double h) {
		double aspect = getAspectRatio();
		if( aspect > (w/h) ) {
			h = w/aspect;
		} else {
			w = aspect * h;
		}
		return new Point2D(w,h);
	}
	public double getNaturalWidth() { return naturalWidth; }
	public double getNaturalHeight() { return naturalHeight; }
	
	/**
	 * Orientation is decided once here; a square natural size counts as not landscape and divides
	 * by naturalHeight, which is equal anyway.
	 */
	public ScalableShapeFX(double naturalW, double naturalH) { 
		this.naturalWidth = naturalW; this.naturalHeight = naturalH;
		isLandscape = this.naturalWidth > this.naturalHeight;
	}
	
}
