/*
 * Describes one panel element for the JavaFX layer: its section, LED id, shape, rotation and
 * placement. The first two constructors place it by a point and leave the rectangle and image name
 * null; the third places an image in a rectangle and leaves the point null, so code reading a
 * descriptor must check which form it has. Only the event and scale can change after construction.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;

import javafx.geometry.Point2D;
import javafx.scene.shape.Rectangle;

public class MPButtonDescFX
{
	public final MPSectionEnum section;
	public final LedIDEnum id;  
	public final ScalableShapeFactoryFX.ShapesE butShape;
	public final Point2D naturalLocation;
	public final int rotation;
	public final Rectangle rect;
	public final String buttonImgName;
	
	/**
	 * Stays null when the first constructor is used.
	 */
	public EventIDEnum buttonEvent = null;
	
	/**
	 * Starts at 0.1 for every descriptor, since no constructor sets it.
	 */
	public Double scale = 0.1;
	
	public MPButtonDescFX(MPSectionEnum section, LedIDEnum id, ScalableShapeFactoryFX.ShapesE butShape, Point2D naturalLocation, int rotation)
	{
		this.section = section;
		this.id = id;
		this.butShape = butShape;
		this.naturalLocation = naturalLocation;
		this.rotation = rotation;
		this.rect = null;
		this.buttonImgName = null;

	}
	
	public MPButtonDescFX(MPSectionEnum section, LedIDEnum id, ScalableShapeFactoryFX.ShapesE butShape, Point2D naturalLocation, int rotation, EventIDEnum buttonEvent)
	{
		this.section = section;
		this.id = id;
		this.butShape = butShape;
		this.naturalLocation = naturalLocation;
		this.rotation = rotation;
		this.buttonEvent = buttonEvent;
		this.rect = null;
		this.buttonImgName = null;
	}

	public MPButtonDescFX(MPSectionEnum section, LedIDEnum id, ScalableShapeFactoryFX.ShapesE legendShape, Rectangle imageLocation, String imageName, int legendRotation, EventIDEnum buttonEvent)
	{
		this.section = section;
		this.id = id;
		this.butShape = legendShape;
		this.naturalLocation = null;
		this.rotation = legendRotation;
		this.buttonEvent = buttonEvent;
		this.rect = imageLocation;
		this.buttonImgName = imageName;
	}
}
