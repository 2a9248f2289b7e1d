package com.elteria.glossyButtons;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/*
 * A shape described by drawing primitives in natural coordinates, which
 * can be rotated, scaled and turned into Shapes of any size.
 */
public class ScalableShape {
	private enum drawPrimType {eMove, eLine, eQuad, eClosePath, eElipse, eRect};
	
	private double rotation = 0.0;
	
	private class polarCoord {
		private double x, y;
		private double origTheta;
		private double theta, r;
		
		public polarCoord( double modlX, double modlY) {
			// Center the coordinates and scale them down by the longer
			// natural dimension, so they are independent of the size
			// the shape is drawn at.
			double ctrdX = modlX - ScalableShape.this.naturalWidth / 2;
			double ctrdY = modlY - ScalableShape.this.naturalHeight / 2;
			// Now scale down before converting to polar.
			x = ctrdX / (isLandscape ?
					ScalableShape.this.naturalWidth : ScalableShape.this.naturalHeight);
			y = ctrdY / (isLandscape ?
					ScalableShape.this.naturalWidth : ScalableShape.this.naturalHeight);
			// Save all the different ways of accessing this data.
			theta = Math.atan2(y,x);
			origTheta = theta;
			r = Math.hypot(x,y);
		}
		
		public double getX() {return x;};
		public double getY() {return y;};
		
		public void rotate(double deg) {
			// The angle is in radians and is added to the original angle, so each call replaces
			// the previous rotation instead of adding to it.
			theta  = deg + origTheta;
			// The point is rebuilt from r, so any earlier scale carries through the rotation.
			x = Math.cos(theta) * r;
			y = Math.sin(theta) * r;
		}
		
		public void scale(float scaler) {
			x *= scaler;
			y *= scaler;
			r *= scaler;
		}
	};	
	
    /**
     * The primitives used to construct the shapes. Move, line and quad
     * primitives add to a path; close path, ellipse and rectangle
     * primitives each complete one shape.
     */
    private class drawPrim {
	private polarCoord coord0, coord1;
	private drawPrimType t;
	
	public void rotate(double deg) {
		if (coord0 != null) coord0.rotate(deg);
		if (coord1 != null) coord1.rotate(deg);
	}
	
	public drawPrim(drawPrimType t) {
	    this.t = t;
	}

	public drawPrim(drawPrimType t, double x, double y) {
	    this.t = t;
	    coord0 = new polarCoord(x, y);
	}

	public drawPrim(drawPrimType t, double x1, double y1, double x2, double y2) {
	    this.t = t;
	    coord0 = new polarCoord(x1, y1);
	    coord1 = new polarCoord(x2, y2);
	}

	/**
	 * Scale up and draw the primitive. The coordinates are relative
	 * to the larger of the two dimensions.
	 * 
	 * @param gp the path that path primitives are added to.
	 * @param w the width of the element meant to hold this whole array.
	 * @param h the height of the element meant to hold this whole array.
	 * @param xOffset An offset to add so the shape knows where to go
	 * in the element. 
	 * @param yOffset
	 * @return the closed path for a close path primitive, the new shape
	 * for an ellipse or rectangle, and null otherwise.
	 */
	 public Shape draw(GeneralPath gp, double w, double h, double xOffset, double yOffset) {
	    // Preprocess out some constants:
	    double scaledDim = Math.max(w, h);
	    
	    // These are offsets to center the centered coordinates
	    // in the element.
	    double ctrX = w / 2 + xOffset;
	    // For w = 400, h = 200 and no offset, x = 0.25 lands at 0.25 * 400 + 200 = 300.
	    double ctrY = h / 2 + yOffset;
	    
	    switch (t) {
	    case eMove: 
	    	gp.moveTo(coord0.getX() * scaledDim + ctrX, coord0.getY() * scaledDim + ctrY);
	    	break;
	    case eLine:
	    	gp.lineTo(coord0.getX() * scaledDim + ctrX, coord0.getY() * scaledDim + ctrY);
	    	break;
	    case eQuad:
	    	gp.quadTo(coord0.getX() * scaledDim + ctrX, coord0.getY() * scaledDim + ctrY,
			              coord1.getX() * scaledDim + ctrX, coord1.getY() * scaledDim + ctrY);
	    	break;
	    case eClosePath:
	    	// A close path needs at least one move, line or quad before it; otherwise gp is null
	    	// and this throws a NullPointerException.
	    	gp.closePath();
	    	return gp;
	    case eElipse:
	    	// The first coordinate is one corner, the second the
	    	// opposite corner of the bounding box (in either order once rotated).
	    	Ellipse2D ellipse = new Ellipse2D.Double();
	    	// setFrameFromDiagonal orders the corners itself. Only the two corners are rotated, so
	    	// the ellipse stays axis-aligned.
	    	ellipse.setFrameFromDiagonal(coord0.getX() * scaledDim + ctrX, coord0.getY() * scaledDim + ctrY,
	    			coord1.getX() * scaledDim + ctrX, coord1.getY() * scaledDim + ctrY);
	    	return ellipse;
	    case eRect:
	    	Rectangle2D rect = new Rectangle2D.Double();
	    	rect.setFrameFromDiagonal(coord0.getX() * scaledDim + ctrX, coord0.getY() * scaledDim + ctrY,
	    			coord1.getX() * scaledDim + ctrX, coord1.getY() * scaledDim + ctrY);
	    	return rect;
	    }
	    return null;
	}
	
	public void scale(float scaler) {
		if( coord0 != null) {coord0.scale(scaler);}
		if( coord1 != null) {coord1.scale(scaler);}
	}
    }

    /**
     * The natural dimensions that the primitive coordinates are given in.
     */
    private double naturalWidth = 0.0;
    private double naturalHeight = 0.0;
    private boolean isLandscape;

    // This counts the shapes that the primitives depict so
    // that the array can be allocated once up top.
    private int numShapes = 0;

    // The vector of primitives to be drawn in order to complete this
    // image path. 
    private Vector<drawPrim> primList = new Vector<drawPrim>();

    /**
     * Add a moveTo primitive to the previously-defined primitive set.
     * 
     * @param x1 the x-coordinate of the point to move to.
     * @param y1 the y-coordinate of the point to move to, such that the
     * point is (x1, y1).
     */
    public void addMoveTo( double x1, double y1) {
	primList.add(new drawPrim(drawPrimType.eMove, x1, y1));
    }

    /**
     * Add a line from a given point drawn to a new end-point.
     * 
     * @param x1 the x-coordinate of the line's endpoint.
     * @param y1 the y-coordinate of the line's endpoint, such that the
     * point is (x1, y1).
     */
    public void addLineTo( double x1, double y1) {
	primList.add(new drawPrim(drawPrimType.eLine, x1, y1));
    }

    
    /**
     * Add a line drawn according to a quadratic Bezier curve.
     * 
     * @param x1 the x-coordinate of the quadratic curve's control point.
     * @param y1 the y-coordinate of the quadratic curve's control point.
     * @param x2 the x-coordinate of the quadratic curve's endpoint.
     * @param y2 the y-coordinate of the quadratic curve's endpoint.
     */
    public void addQuadTo( double x1, double y1, double x2, double y2) {
	primList.add(new drawPrim(drawPrimType.eQuad, x1, y1, x2, y2));
    }

    /**
     * Add an elipse into this path description.
     * @param x1 the x-coordinate of one of the elipses corners.
     * @param y1 the y-coordinate of one of the elipses corners.
     * @param width the total width of the elipse.
     * @param height the total height of the elipse.
     */
    public void addElipse( double x1, double y1, double width, double height) {
	// The size is stored as the opposite corner, so rotation and scaling move both corners alike.
	primList.add(new drawPrim(drawPrimType.eElipse, x1, y1, width+x1, height+y1));
	numShapes++;
    }

    /**
     * Add a closePath into this path description.
     */
    public void addClosePath() {
	primList.add(new drawPrim(drawPrimType.eClosePath));
	numShapes++;
    }

    /**
     * Add a rectangle into this path description.
     *
     * @param x1 the x-coordinate of one of the rectangle's corners.
     * @param y1 the y-coordinate of one of the rectangle's corners.
     * @param width the width of the rectangle.
     * @param height the height of the rectangle. 
     */
    public void addRectangle( double x1, double y1, double width, double height) {
	primList.add(new drawPrim(drawPrimType.eRect, x1, y1, width+x1, height+y1));
	numShapes++;
    }
    
    /**
     * The radians are kept so the rotated natural size and the aspect ratio follow the shape.
     */
    public ScalableShape rotate(int deg) {
    	// To keep track of what we define the shape to be.
    	rotation = Math.toRadians(deg);
   	 
    	// Rotate every primitive by the new angle.
    	for (drawPrim prim : primList) {
    		prim.rotate(rotation);
    	}
    	return this;   
    }
    
    /**
     * Scaling multiplies the stored coordinates, so repeated calls compound. It does not change
     * the natural size or the fitted bounds.
     */
    public ScalableShape scale(float scaler) {
    	 for (drawPrim prim : primList) {
    		 prim.scale(scaler);
    	 }
    	 return this;
     }

    /**
     * Construct the array of shapes from the primitives described
     * here. The shapes are not recomputed on the fly; after adding
     * primitives this method has to be run again.
     *
     * @param w the width of the element meant to hold this whole array.
     * @param h the height of the element meant to hold this whole array.
     * @param xOffset An offset to add so the shape knows where to go
     * in the element. 
     * @param yOffset
     * 
     * @return Shape[] with one entry per completed shape.
     */
    public Shape[] constructShapes(double w, double h, double xOffset, double yOffset) {
    	 // numShapes counts exactly the completing primitives, so shapeIdx fills the array without
    	 // running past its end.
    	 Shape[] shapes = new Shape[numShapes];
    	 GeneralPath gp = null;
    	 int shapeIdx = 0;

    	// Fit the given size to the natural aspect ratio so the image
    	// is not distorted.
         Point2D bounds = getBoundingSize(w, h);
         w = bounds.getX();
         h = bounds.getY();
         
    	 for (drawPrim prim : primList) {
    		 // An ellipse or rectangle ignores gp, so unclosed path primitives before it are
    		 // dropped when gp is reset. Path primitives after the last completing primitive never
    		 // reach the result.
    		 if( !(prim.t == drawPrimType.eMove) &&
    				 !(prim.t == drawPrimType.eLine) &&
    				 !(prim.t == drawPrimType.eQuad)) {
    			 // We are at a shape-completion primitive so store
        		 // this shape.
        		 shapes[shapeIdx++] = prim.draw(gp, w, h, xOffset, yOffset);
        		 // The path was added to the shapes, start a new one.
        		 gp = null;
        	} else {
        		if( gp == null) {
        			// With even-odd winding, overlapping subpaths in one path leave holes.
        			gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
        		}
        		prim.draw(gp, w, h, xOffset, yOffset);
        	}             		 
    	 }
	return shapes;
    }    
    
    public double rotatedNaturalWidth() {
    	// This is the width of the box around the natural rectangle after rotation. A 100 x 50
    	// shape at 90 degrees gives 50 wide and 100 high.
    	return Math.abs(Math.sin(rotation)) * naturalHeight +
    		         Math.abs(Math.cos(rotation)) * naturalWidth;
    }
    public double rotatedNaturalHeight() {
    	return Math.abs(Math.cos(rotation)) * naturalHeight + 
    			Math.abs(Math.sin(rotation)) * naturalWidth;
    }
    
    public double getAspectRatio() {
    	return rotatedNaturalWidth() / rotatedNaturalHeight();
    }
    
    public Point2D getBoundingSize(double w, double h) {
    	// Shrink one of the dimensions so the result has the natural
    	// aspect ratio and fits into w x h.
    	double aspect = getAspectRatio();
    	// With aspect 2 and a 300 x 200 box, 1.5 < 2, so h becomes 150.
    	if (aspect > w / h) {
    		h = w / aspect; // scale h down so it fits.
    	} else {
    		w = aspect * h; // scale w down so it fits.
    	}
    	return new Point2D.Double(w,h);
    }
    
    public double getNaturalWidth() {
    	return naturalWidth;
    }

    public double getNaturalHeight() {
    	return naturalHeight;
    }
    
    public ScalableShape(double naturalW, double naturalH) {
    	naturalWidth = naturalW;
    	naturalHeight = naturalH;
    	// This has to be set before any primitive is added, because every polarCoord reads it when
    	// it is built.
    	isLandscape = (naturalWidth > naturalHeight);
    }


}
