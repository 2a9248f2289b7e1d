/*
 * Swing button base that handles its own mouse events and leaves the painting of its ScalableShape
 * to subclasses. A plain left press or release is passed to one registered callback. A Ctrl+left
 * press toggles an edit mode that draws corner markers. Every instance is kept in a static list:
 * each press records the press point and makes every button cache its location, and each drag then
 * moves every button in edit mode by the same screen offset from that cached spot. setShape must
 * be called before size, rotation or paint methods are used.
 */
package com.elteria.glossyButtons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

public abstract class AbstractButton  extends JButton implements MouseInputListener, MouseWheelListener {
	
	public enum ButtonStateEnum {
		eFULL_ON,	
		eDIM,
		eOFF
	}	
		

	// Every button created, so that edit-mode drags move them all together
	
	private static Vector<AbstractButton> allInstances = new Vector<AbstractButton>();

	/**
	 * Toggled only by a Ctrl+left press; it controls the corner markers and whether drags move
	 * this button.
	 */
	private boolean isEditing = false;
	protected boolean isIlluminated = false;
	/**
	 * Set only by a plain left press outside edit mode, so mouseReleased reports a release only
	 * when the matching press was reported.
	 */
	protected boolean pressed = false;
	protected ScalableShape legendPath;

	protected Dimension prefSize;
	protected int rotation = 0;
	/**
	 * Every size and rotation query goes through this shape, so it must be set before those calls.
	 */
	protected ScalableShape sPath;

	
	public AbstractButton() {
		super();
		
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		setForeground(new Color(200, 255, 0));
		setBorderPainted(false);
		allInstances.add(this);
	}
	
	public double getNaturalWidth() {
		return sPath.rotatedNaturalWidth();
	}
	public double getNaturalHeight() {
		return sPath.rotatedNaturalHeight();
	}
	public void setShape(ScalableShape sPath) {
		this.sPath  = sPath;
	}

	/**
	 * The rotation is applied to the shape, which updates the rotated natural size that
	 * getPreferredSize uses.
	 */
	public void setRotation(int degrees) {
		sPath.rotate(degrees);
		rotation = degrees;
		repaint();
	}	

	/**
	 * The size is cached in prefSize so that getPreferredSize returns it instead of the size
	 * worked out from the shape.
	 */
	public void setPreferredSize(int w, int h) {
		Dimension pref = new Dimension(w, h);
		super.setPreferredSize(pref);
		prefSize = pref;
	}
	
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
		prefSize = preferredSize;
	}
	
	@Override
	public Dimension getPreferredSize() {
		// With no preferred size set, the size is one fifth of the shape's rotated natural size,
		// truncated to int before the division: 503.7 by 250 gives 100 by 50.
		if (prefSize != null)
			return prefSize;
		else
			return new Dimension((int)sPath.rotatedNaturalWidth()/5, (int)sPath.rotatedNaturalHeight()/5);
	}
	
	public  void setIlluminated(boolean isHigh) { 
		isIlluminated = isHigh;
		repaint();
	}
	
	public  boolean getIlluminated() {
		return isIlluminated;
	}	
	
	private final int selectionBoxSize = 5;
	public void paintComponent(Graphics g)  {
		Graphics2D g2 = (Graphics2D) g;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getBackground());
		
		// In edit mode a 5-pixel square is filled in each corner to mark the button as movable.
		if (isEditing)
		{
			g2.setColor(new Color(128,128,255));
			g2.fillRect(0, 0, selectionBoxSize, selectionBoxSize);
			g2.fillRect(0, getHeight()-selectionBoxSize, selectionBoxSize, selectionBoxSize);
			g2.fillRect(getWidth()-selectionBoxSize, 0, selectionBoxSize, selectionBoxSize);
			g2.fillRect(getWidth()-selectionBoxSize, getHeight()-selectionBoxSize, selectionBoxSize, selectionBoxSize);
		}
	}
	
	/** Call this method from paintComponent to get the button path stretched
	 *  to the size 'w' and offset 'x', 'y'
	 */
	protected  void fillShape(ScalableShape model, Graphics2D g2, double w, double h, double x, double y) {
		// The shapes are built anew on each call at the given size and offset.
		Shape[] shapes = model.constructShapes(w, h, x, y);
		for (Shape s : shapes)
			g2.fill(s);
	}

	protected  void drawShape(ScalableShape model, Graphics2D g2, double w, double h, double x, double y) {
		Shape[] shapes = model.constructShapes(w, h, x, y);
		for (Shape s : shapes)
			g2.draw(s);
	}

	
	/**
	 * Keeps the RGB of the colour and replaces only its alpha (0 to 255).
	 */
	protected static Color alphaColor(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		
	}
	
	/**
	 * Screen position of the last press; every drag delta is measured from it.
	 */
	private volatile int screenX = 0;
	private volatile int screenY = 0;

	/**
	 * This button's own location at the last press, and the base that dragComponent adds the delta
	 * to.
	 */
	private volatile int myX = 0;
	private volatile int myY = 0;
	
	

	
	/**
	 * Only one callback is held, and registering another replaces it.
	 */
	private ButtonPressReleaseCallback buttPressCallback;

	
	
	/** Registers a callback notified of both 'press' and 'release'
	 *  of a button.
	 */
	public void registerButtonPressReleaseCallback(ButtonPressReleaseCallback f)
	{
		buttPressCallback = f;
	}
	
	
	
	@Override
	public void mouseExited(MouseEvent evt) {
	}

	@Override
	public void mouseEntered(MouseEvent evt) {
	}



	@Override
	public void mouseClicked(MouseEvent evt) {
		
	}
	
	@Override
	public void mouseReleased(MouseEvent evt) {
		if (SwingUtilities.isLeftMouseButton(evt) && pressed)
		{
			if (buttPressCallback != null)
				buttPressCallback.buttonAction(false);
			pressed = false;
		}
	}
	
	@Override
	public void mousePressed(MouseEvent evt) {
		// A Ctrl+left press switches edit mode in both directions; a plain left press in edit mode
		// is not passed to the callback.
		if (isEditing)
		{
			if (SwingUtilities.isLeftMouseButton(evt) && evt.isControlDown())
			{
				isEditing = false;
				repaint();
			}
			else if (SwingUtilities.isLeftMouseButton(evt))
			{
				// drag window component
			}
		}
		else
		{
			if ((SwingUtilities.isLeftMouseButton(evt) && evt.isControlDown()))
			{
				isEditing = true;
				repaint();
			}
			else if (SwingUtilities.isLeftMouseButton(evt))
			{
				if (buttPressCallback != null)
					buttPressCallback.buttonAction(true);
				pressed = true;
			}
		}

		// Recorded on every press, whichever branch ran, so a drag always measures from the latest
		// press.
		screenX = evt.getXOnScreen();
		screenY = evt.getYOnScreen();
		

		
		
		// Every button caches its position at the same moment, so a single delta then moves the
		// whole group together.
		for (AbstractButton inst : allInstances)
			inst.cacheCurrentLocation();
		
		System.out.println("mouse down " + this.getBounds());

	}
	
	private void cacheCurrentLocation() {
		myX = this.getX();
		myY = this.getY();
	}
	
	/**
	 * Buttons not in edit mode ignore the delta and stay where they are.
	 */
	public void dragComponent(int deltaX, int deltaY) {
		if (isEditing)
			this.setLocation(myX + deltaX, myY + deltaY);	
	}
	
	public void mouseDragged(MouseEvent evt) {
		if (isEditing)
		{
			if (SwingUtilities.isLeftMouseButton(evt)) {
				// The delta is absolute from the press point: a press at (100,100) and a drag to
				// (130,90) put each editing button at its cached spot plus (30,-10), so successive
				// drag events do not add up.
				int deltaX = evt.getXOnScreen() - screenX;
				int deltaY = evt.getYOnScreen() - screenY;
				
				for (AbstractButton inst : allInstances)
					inst.dragComponent(deltaX, deltaY);
			}
		}
	}
	@Override
	public void mouseMoved(MouseEvent e) {
		
	}

	/**
	 * Drawn over the button by subclasses; null means no legend.
	 */
	public void setLegendPath(ScalableShape legendPath) {
		this.legendPath = legendPath;
	}
	
	public ScalableShape getLegendPath() {
		return this.legendPath;
	}
}
