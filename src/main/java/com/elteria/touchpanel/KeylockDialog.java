/*
 * Shows a full-screen passcode popup with a numeric keypad and a row of circles that fill as
 * digits are typed. Only one popup exists at a time: showPopup stores it in the static instance
 * and dismiss clears it, so a later showPopup can build a new one. Each key press goes through
 * doNumKey, which builds passCodeEntered and redraws the circles. Once as many digits as the
 * passcode has are typed, it either hides the popup on a match or plays ShakeTransition on the
 * circle row and clears the entry when the shake ends.
 */
package com.elteria.touchpanel;

import com.elteria.touchpanel.platform.TPPlatform;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeylockDialog {
	private final static Logger logger = LoggerFactory.getLogger(KeylockDialog.class);

	private Popup keylockPopup;
	private Circle[] entryInd;
	private String passcode;
	/**
	 * Holds the digits typed so far; the clear key and the end of a failed attempt reset it to
	 * empty.
	 */
	private String passCodeEntered = "";
	private HBox entries;
	private static KeylockDialog instance;

	public KeylockDialog(String passcode) {
		this.passcode = passcode;
		keylockPopup = new Popup();
		GridPane numpad = new GridPane();
		for (int i = 0; i <=10; ++i) { // 10 is the clear button
			// Buttons 0-8 carry digits 1-9, index 9 carries 0, and index 10 yields 11, which
			// doNumKey treats as clear.
			int keynum = (i == 9) ? 0 : (i+1);
			Button num;
			if (i != 10) {
				num = new Button(String.format("%d", keynum));
			} else {
				Image img = new Image(KeylockDialog.class.getResource("/Images/noun_clear.png").toExternalForm());
	            ImageView view = new ImageView(img);
	            num = new Button("", view);
			}
            int butRadius = 30;
            num.setFont(Font.font(24));
            num.setStyle("-fx-background-radius: " + butRadius + "px;");
            setDims(num,butRadius*2,butRadius*2);
            num.setOnAction(evt -> {
            	doNumKey(keynum); // clear is keynum=11
            });
            // Indices 0-8 fill a 3x3 grid, so i=4 (digit 5) goes to row 1, column 1. The 0 and
            // clear buttons then move to the bottom row, under the middle and right columns.
            int row = i / 3;
            int col = i % 3;
            if (i == 9) {
            	row = 3; col = 1;
            } else if (i == 10) {
            	row = 3; col = 2;
            }
			numpad.add(num, col, row);
            GridPane.setMargin(num, new Insets(5.0));
		}
		VBox bp = new VBox();
		Label label = new Label("Enter Passcode");
		label.setAlignment(Pos.CENTER);
		label.setPadding(new Insets(0));
		entries = new HBox(5);
		entries.setAlignment(Pos.CENTER);
		entries.setPadding(new Insets(0,0,25,0));
		// One circle per passcode character, so the row length shows how many digits are expected.
		entryInd = new Circle[passcode.length()];
		for (int i = 0; i < passcode.length(); ++i) {
			entryInd[i] = new Circle(10);
			entryInd[i].setFill(null);
			entryInd[i].setStroke(Color.BLACK);
			entries.getChildren().add(entryInd[i]);
		}
		bp.setStyle("" +
			" -fx-background-color: white;" +
			"-fx-effect: dropshadow(three-pass-box, derive(cadetblue, -20%), 10, 0, 4, 4);" +
			" -fx-background-radius: 6;" +
			"-fx-background-insets: 20;" +
			"-fx-padding: 40;" +
			"-fx-alignment: center;" +
			"-fx-font-size: 20;"
			);
		bp.getChildren().addAll(label, entries, numpad);
		setDims(label, 200,75);
        HBox mask = new HBox(bp);
        mask.setAlignment(Pos.CENTER); // whole screen with dialog in middle
        setDims(mask, 800, 480);

		keylockPopup.getContent().add(mask);
		keylockPopup.addEventFilter(Event.ANY, e ->
			TPPlatform.getInstance().screenTouched()); // dont want any action to timeout while popup up
	}

	/**
	 * Fills the first passCodeEntered.length() circles black and leaves the rest hollow; with a
	 * four-digit passcode and two digits typed, circles 0 and 1 are filled.
	 */
	private void showEntryDigits() {
		for (int i=0; i < passcode.length(); ++i) {
			entryInd[i].setFill((i < passCodeEntered.length() ? Color.BLACK : null));
		}
		logger.debug("keylock digits entered = " + passCodeEntered.length());
	}

	private void doNumKey(int keynum) { //  keynum = 11 for clear key
		TPPlatform.getInstance().playClickSound();
        if (keynum == 11) { // clear button
    		passCodeEntered = "";
    		showEntryDigits();
        } else {
        	String key = String.format("%d", keynum);
    		passCodeEntered += key;
    		showEntryDigits();
    		// The comparison happens only when the counts are equal, so a wrong code is not
    		// reported until its last digit is typed.
    		if (passCodeEntered.length() == passcode.length()) {
    			if (passCodeEntered.equals(passcode)) {
    				dismiss();
    			} else {
    		        ShakeTransition anim = new ShakeTransition(entries,evt -> {
    		        	passCodeEntered = "";
    		    		showEntryDigits();
    		        	});
    		        anim.playFromStart();
    			}
    		}
        }
	}
	/**
	 * Clearing instance here is what lets showPopup create a fresh dialog next time.
	 */
	private void dismiss() {
		keylockPopup.hide();
		instance = null;
	}
	public static void dismissPopup() {
		if (instance == null) return;
		instance.dismiss();
	}
	/**
	 * A second call while a popup is showing is ignored, and its passcode is ignored with it.
	 */
	public static void showPopup(Window w, String passcode) {
		if (instance != null) return; // already up
		instance = new KeylockDialog(passcode);
		instance.doPopup(w);
	}
	private void doPopup(Window w) {
		keylockPopup.show(w);
	}

    /**
     * Pins the minimum, maximum and preferred sizes to the same values, so layout can neither
     * stretch nor shrink the region.
     */
    private void setDims(Region n, int w, int h) {
        n.setMinWidth(w);
        n.setMaxWidth(w);
        n.setPrefWidth(w);
        n.setMinHeight(h);
        n.setMaxHeight(h);
        n.setPrefHeight(h);
      }


	/**
	 * Shakes the entry row by changing its padding to signal a wrong passcode. Its one-second
	 * cycle is driven by seeking an inner Timeline that animates x.
	 */
	class ShakeTransition extends Transition {

	   private final Interpolator WEB_EASE = Interpolator.LINEAR;

	   private final Timeline timeline;
	   private final Node node;
	   private boolean oldCache = false;
	   private CacheHint oldCacheHint = CacheHint.DEFAULT;
	   private final boolean useCache = true;
	   final private double xIni;

	   private final DoubleProperty x = new SimpleDoubleProperty();

	   public ShakeTransition(final HBox node, EventHandler<ActionEvent> event) {
	      this.node = node;
	      // Turns node caching on with a speed hint while running, and restores the previous cache
	      // settings on any other status, such as stopped or paused.
	      statusProperty().addListener((ObservableValue<? extends Status> ov, Status oldStatus, Status newStatus) -> {
         switch (newStatus) {
         case RUNNING:
            starting();
            break;
         default:
            stopping();
            break;
         }
	      });

	      // Over one second, x swings between -10 and 10 every 100 ms, starting and ending at 0.
	      timeline = new Timeline(
	    		  new KeyFrame(Duration.millis(0), new KeyValue(x, 0, WEB_EASE)),
	              new KeyFrame(Duration.millis(100), new KeyValue(x, -10, WEB_EASE)),
	              new KeyFrame(Duration.millis(200), new KeyValue(x, 10, WEB_EASE)),
	              new KeyFrame(Duration.millis(300), new KeyValue(x, -10, WEB_EASE)),
	              new KeyFrame(Duration.millis(400), new KeyValue(x, 10, WEB_EASE)),
	              new KeyFrame(Duration.millis(500), new KeyValue(x, -10, WEB_EASE)),
	              new KeyFrame(Duration.millis(600), new KeyValue(x, 10, WEB_EASE)),
	              new KeyFrame(Duration.millis(700), new KeyValue(x, -10, WEB_EASE)),
	              new KeyFrame(Duration.millis(800), new KeyValue(x, 10, WEB_EASE)),
	              new KeyFrame(Duration.millis(900), new KeyValue(x, -10, WEB_EASE)),
	              new KeyFrame(Duration.millis(1000), new KeyValue(x, 0, WEB_EASE)));

	      // Requires the node to be in a scene that has a window; otherwise getScene or getWindow
	      // returns null and construction throws.
	      xIni = node.getScene().getWindow().getX();
	      x.addListener((ObservableValue<? extends Number> ob, Number n,
	            Number n1) -> {  // shift the entry row back and forth horizontally
	    		// With the 0.8 factor, an x of -10 gives a delta of -8, which means left padding 8
	    		// and right padding -8 and shifts the circles right. The bottom stays 25 to match
	    		// the padding set on entries.
	    		double delta = n1.doubleValue() * 0.8; // change to scale this
	            Insets i = new Insets(0,delta,25,-delta); // change padding on left and right and not bottom
	    	    node.setPadding(i);
	    	    });
	   	  // The one-second cycle matches the timeline length, so interpolate's fraction t equals
	   	  // the timeline time in seconds. The 0.2 s delay comes before the shake starts, and
	   	  // onFinished runs the caller's reset.
	   	  setCycleDuration(javafx.util.Duration.seconds(1));
	      setDelay(javafx.util.Duration.seconds(0.2));
	      setOnFinished(event);
	   }

	   protected final void starting() {
	      if (useCache) {
	         oldCache = node.isCache();
	         oldCacheHint = node.getCacheHint();
	         node.setCache(true);
	         node.setCacheHint(CacheHint.SPEED);
	      }
	   }

	   protected final void stopping() {
	      if (useCache) {
	         node.setCache(oldCache);
	         node.setCacheHint(oldCacheHint);
	      }
	   }

	   // Update x value according to value of t
	   protected void interpolate(double t) {
		   // Seeks to t seconds, which sets x and therefore the padding, then stops so the
		   // timeline does not advance on its own; t=0.1 lands on the 100 ms key frame, giving
		   // x=-10.
		   timeline.playFrom(Duration.seconds(t));
		   timeline.stop();
	   }
	}

}
