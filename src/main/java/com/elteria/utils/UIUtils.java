package com.elteria.utils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

public class UIUtils {

	public interface SwingDispatcher {
		void dispatchToSwing();
	}

	/** runs the dispatcher on the Swing event thread */
	public static void swingDispatchWrapper(SwingDispatcher dispatcher) {
		SwingUtilities.invokeLater(dispatcher::dispatchToSwing);
	}

	public enum EBackgroundXform {
		e_FIT_RECT
	}

	/** the image scaled to w x h */
	public static BufferedImage fitImage(BufferedImage img, EBackgroundXform xform, int w, int h) {
		BufferedImage fitted = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = fitted.createGraphics();
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return fitted;
	}
}
