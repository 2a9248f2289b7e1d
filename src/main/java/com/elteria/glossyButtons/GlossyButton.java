/*
 * Paints a glossy button in one of two ways. When an image name is set, it loads a PNG for the
 * normal, illuminated or pressed state, scales it to the component and reuses it until the
 * component size changes. Otherwise it draws vectors from the shape: the bounds are inset, then a
 * drop shadow, a gradient body with an inner highlight, an optional specular highlight, the text,
 * a border and the legend are drawn. A press moves everything except the shadow down. The
 * highlight setters take fractions of the body width, height or smaller side.
 */
package com.elteria.glossyButtons;

import com.elteria.utils.UIUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GlossyButton extends  AbstractButton {
	
	

	/**
	 * A value of 0.9 makes the inner highlight 90% of the body size; its offset of 0.05 is a
	 * fraction of the smaller side.
	 */
	private double innerHighlightScale = 0.9;
    private double innerHighlightOffset = 0.05f;
    /**
     * Size of the specular highlight as a fraction of the body size; its X and Y offsets are
     * fractions of width and height.
     */
    private double SpecularHightlightScale = 0.55f;
    private double SpecularHighlightOffsetX = 0.1f;
    private double SpecularHighlightOffsetY = 0.1f;
    private boolean SpecularHighlightOn = true;
    /**
     * False places the brighter colour at the lower right and the darker one at the upper left;
     * true swaps them.
     */
    private boolean gradientULtoLR = false;
    
    public double getInnerHighlightScale() {
		return innerHighlightScale;
	}
	public double getInnerHighlightOffset() {
		return innerHighlightOffset;
	}
	public double getSpecularHightlightScale() {
		return SpecularHightlightScale;
	}
	public double getSpecularHighlightOffsetX() {
		return SpecularHighlightOffsetX;
	}
	public double getSpecularHighlightOffsetY() {
		return SpecularHighlightOffsetY;
	}
	public boolean getSpecularHighlightOn() {
		return SpecularHighlightOn;
	}
	public boolean getGradientULtoLR() {
		return gradientULtoLR;
	}
	
	
	public void setInnerHighlightScale(double InnerHighlightScale) {
		this.innerHighlightScale = InnerHighlightScale;
	}
	public void setInnerHighlightOffset(double innerHighlightOffset) {
		this.innerHighlightOffset = innerHighlightOffset;
	}
	public void setSpecularHightlightScale(double SpecularHightlightScale) {
		this.SpecularHightlightScale = SpecularHightlightScale;
	}
	public void setSpecularHighlightOffsetX(double SpecularHighlightOffsetX) {
		this.SpecularHighlightOffsetX = SpecularHighlightOffsetX;
	}
	public void setSpecularHighlightOffsetY(double SpecularHighlightOffsetY) {
		this.SpecularHighlightOffsetY = SpecularHighlightOffsetY;
	}
	public void setSpecularHighlightOn(boolean SpecularHighlightOn) {
		this.SpecularHighlightOn = SpecularHighlightOn;
	}
	public void setGradientULtoLR(boolean gradientULtoLR) {
		this.gradientULtoLR = gradientULtoLR;
	}

	/** Shrink down the fill-shape 2.5%  all 4 sides to make a shadow channel 
	 * */
    private static double kInset = 0.025f;
    
	/**
	 * When null, paintComponent uses the vector drawing path instead of images.
	 */
	private 	 String buttonImgName;
	/**
	 * Cached images already scaled to the component; a cached image is replaced when its size no
	 * longer matches the component.
	 */
	public 	 BufferedImage selectedImage;
	public 	BufferedImage pressedImage;
	public 	BufferedImage normalImage;
	
	/**
	 * A cached image is reused only when it exactly matches the current size; if reading fails,
	 * the previously cached image comes back, which may be null or of the old size.
	 */
	private BufferedImage readImageIfNecessary(BufferedImage img, String imgSuffix)
	{
		if ((img != null) && (img.getWidth() == this.getWidth()) &&(img.getHeight() == this.getHeight()))
		{
			return img;
		}
		else
		{
			try {
				// The resource path is built from the name and the state suffix, e.g. name "power"
				// and suffix "s" give "/Images/power_s.png".
				img = ImageIO.read(GlossyButton.class.getResource("/Images/" + getButtonImgName() + "_" + imgSuffix +".png"));
				return UIUtils.fitImage(img, UIUtils.EBackgroundXform.e_FIT_RECT, getWidth(), getHeight());
				
			} catch (IOException e ) {
				e.printStackTrace();
				return img;			
				}
		}
	}	
	
	private BufferedImage getSelectedImage() {
		selectedImage = readImageIfNecessary(selectedImage, "s");
		return selectedImage;
	}
	 private BufferedImage getPressedImage() {
		pressedImage = readImageIfNecessary(pressedImage, "p");
		return pressedImage;
	}
	 private BufferedImage getNormalImage() { 
		normalImage = readImageIfNecessary(normalImage, "n");
		return normalImage;
	 }
	
	public GlossyButton() {
		super();
		this.setLayout(null);	
	}

	@Override
	public void paintComponent(Graphics g)  {
		super.paintComponent(g);
		
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		
		double w = getWidth();
		double h = getHeight();
				
		if (getButtonImgName() != null)
		{

			// Pressed takes precedence over illuminated, which takes precedence over normal.
			BufferedImage img = pressed ? getPressedImage() : (isIlluminated ? getSelectedImage() : getNormalImage());
			if (img != null)
				g.drawImage(img, 0,0, img.getWidth(), img.getHeight(), null);
			drawText(g2, w, h);
			drawLegend(g2, w, h);

			getParent().repaint();
			return;
		}
		
	
		g2.setColor(getBackground());
		// The whole component is cleared to the background before the inset body is drawn.
		g2.fillRect(0, 0, (int)w, (int)h);
		
		// shrink bounds by the inset on each side
		
		w = w * (1.0-kInset*2);
		// Each side loses 2.5%, so 200 by 100 becomes 190 by 95.
		h = h * (1.0-kInset*2);	
		
		// Get the size of the shape now we've stretched it to our size.
		Point2D p = sPath.getBoundingSize(w, h);	
		// From here on, w and h are the shape's bounding size within those bounds, and all later
		// drawing uses them.
		w = p.getX();
		h = p.getY();
		
		// The origin moves in by 2.5% of the smaller side, e.g. 2.375 px for 190 by 95, which
		// centres the body in the space freed above.
		double inset = kInset*Math.min(w, h);
		g2.translate(inset, inset);
		// The shadow is drawn before the press shift, so it stays put while the body moves down by
		// 4% of the width (7.6 px at w=190).
		drawDropShadow(g2, w, h);
		if (pressed)
			g2.translate(0*w, .04f*w);
		drawButtonBody(g2, w, h);
		if (this.getSpecularHighlightOn())
			drawHighlight(g2, w, h);
		drawText(g2, w, h);
		drawBorder(g2, w, h);
		
		drawLegend(g2, w, h);
		
		// The translations are undone in reverse order, which returns the Graphics origin to where
		// it was for any later painting.
		if (pressed)
			g2.translate(0*w, -.04f*w);
		g2.translate(-inset, -inset);
		
		getParent().repaint();
		
	}

	protected  void drawLegend(Graphics2D g2, double w, double h) {
		
		
		if (this.legendPath == null)
			return;
		
		g2.setColor(new Color(255,255,255,255));
		fillShape(legendPath, g2, w, h, 0, 0);
	}
	
	protected  void drawDropShadow(Graphics2D g2, double w, double h) {
		// The shadow is the body shape moved down and right by 2.5% of the smaller side, filled
		// with translucent black.
		double offset = Math.min(w, h) * kInset;
		g2.setColor(new Color(0, 0, 0, 50));
		fillShape(sPath, g2, w, h, offset, offset);
	}

	protected  void drawButtonBody(Graphics2D g2, double w, double h) {
		Color grad_top = this.getForeground().brighter();
		Color grad_bot = this.getForeground().darker();
		
		Point2D upperLeft = new Point(0,0);
		Point2D bottomRight = sPath.getBoundingSize(w, h);
		
		GradientPaint bg = new GradientPaint(this.getGradientULtoLR() ? 
												upperLeft : bottomRight, 
											grad_top,
											!this.getGradientULtoLR() ? 
													upperLeft : bottomRight, 
											grad_bot);
		
		g2.setPaint(bg);
		fillShape(sPath, g2, w, h, 0, 0);	
		
		Color inner = this.getForeground().brighter();
		// The inner highlight is opaque when illuminated and mostly transparent (alpha 75) when
		// not.
		inner = alphaColor(inner, isIlluminated ? 255 : 75);
		g2.setColor(inner);
		fillShape(sPath, g2, w * this.getInnerHighlightScale(), h * this.getInnerHighlightScale(), Math.min(h, w) * this.getInnerHighlightOffset(), Math.min(h, w) * this.getInnerHighlightOffset());
	}
		
	
	protected  void drawText(Graphics2D g2, Double w, Double h) {
		
		// The font grows with the width compared with a ninth of the natural width: natural width
		// 900 and w=190 give a scale of 1.9, so a 12-point font becomes 22.8.
		float scale = (float)(w/(sPath.rotatedNaturalWidth()/9.0)); //scale font by 'button size' against some natural size

		Font f = g2.getFont();
		Font scaledFont = f.deriveFont(f.getSize()*scale);
		g2.setFont(scaledFont);

		int fw = g2.getFontMetrics().stringWidth(getText());
		// Ascent minus descent gives an approximate glyph height, and half of it is added below
		// the centre line to centre the text vertically.
		int fh = g2.getFontMetrics().getAscent() -  g2.getFontMetrics().getDescent();
		
		int textx = (int) ((w-fw)/2.0);
		int texty = (int) (h/2.0+fh/2);
		
		g2.setColor(Color.white);
		g2.drawString(getText(), textx, texty);	
		
		// The original font is restored, so the scaled font does not carry over into later
		// painting.
		g2.setFont(f);
	}
	
	protected  void drawHighlight(Graphics2D g2, double w, double h) {
		// The gradient fades from translucent white at 20% of the size to fully transparent at the
		// highlight-scale point.
		GradientPaint highlight = new GradientPaint(new Point2D.Double(0.2f*w, 0.2f*h), new Color(255, 255, 255, 175), new Point2D.Double(getSpecularHightlightScale() * w, getSpecularHightlightScale() *h), new Color(255, 255, 255, 0));
		g2.setPaint(highlight);
		fillShape(sPath, g2, this.getSpecularHightlightScale()*w, this.getSpecularHightlightScale()*h, this.getSpecularHighlightOffsetX()*w, this.getSpecularHighlightOffsetY()*h);
	}

	protected  void drawBorder(Graphics2D g2, double w, double h) {
		// The shape outline is stroked in black at alpha 150.
		g2.setColor(new Color(0, 0, 0, 150));
		drawShape(sPath, g2, w ,h, 0, 0);
	}

	public String getButtonImgName() {
		return buttonImgName;
	}

	public void setButtonImgName(String buttonImgName) {
		this.buttonImgName = buttonImgName;
	}
	
}
