package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.touchpanel.controlCallbacks.MPLedFeedbackI;
import com.elteria.touchpanel.controlCallbacks.MPLegendFeedbackI;
import com.elteria.touchpanel.platform.TPPlatform;

import java.util.EnumMap;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This custom button shows 3 states corresponding to the {@link FeedBackState} sent to it.
 * Presses and releases are passed to the registered key action listener.
 * This class does scaling of the provided button images
 *
 */
public class MPImageButtonFX extends StackPane implements MPLegendFeedbackI, MPButtonActionI, MPLedFeedbackI, EventHandler<ActionEvent> {

    private static final Logger logger = LoggerFactory.getLogger(MPImageButtonFX.class);

    /**
     * There are 3 button states
     * and the names below are the corresponding suffixes in the image names
     *
     */
    public enum ButtonStateEnum {
        eFULL_ON(0, "p" ),
        eDIM(1, "n" ),
        eOFF(2, null );

        private final int idx; // index into the images array

        public Integer getImageIdx() {
            return idx;
        }

        private final String suffix; // image name suffix, null when no image is shown

        private ButtonStateEnum(int i, String suff) {
            idx = i;
            suffix = suff;
        }
    }

    protected ButtonStateEnum butState = ButtonStateEnum.eDIM;

    protected ScalableShapeFX legendPath;
    protected float scalex;
    protected float scaley;
    protected String imageName;

    // blinker
    private Boolean fBlinkState = false;

    @Override
    public void handle(ActionEvent arg0)
    {
        // Only the shown image changes here. fFbState stays eFEEDBACK_BLINK while the timer runs.
        fBlinkState = !fBlinkState;
        setButtonState( fBlinkState? ButtonStateEnum.eFULL_ON : ButtonStateEnum.eDIM );
    }

    private EventIDEnum fEventID;
    private MPKeyActionListenter fKeyListener;
    protected FeedBackState fFbState;

    //blinker
    protected Timeline fBlinkTimer = null;

    private ImageView iv;
    private Label textLabel;
    private Group legends;
    private double width;
    private double height;

    public boolean useGrayImageWhenOff = false;

    protected EnumMap<ButtonStateEnum, Image> scaledImages = new EnumMap<>(ButtonStateEnum.class);

    /**
     *
     * @param imageName base image filename without suffixes of "_p.png", "_n.png" for the 2 button states eFULL_ON, eDIM
     * @param scale
     */
    public MPImageButtonFX(String imageName, float scale) {
        init(imageName, scale, scale);
    }

    /**
     * Example: a 100x60 base image at scalex 0.6, scaley 1.0 is shown at 60x60, since the ratio is
     * not kept.
     */
    public MPImageButtonFX(String imageName, float scalex, float scaley) {
        init(imageName, scalex, scaley);
    }


    private void init(String in, float scalex, float scaley)
    {
        this.scalex = scalex;
        this.scaley = scaley;
        iv = new ImageView();
        setImageName(in);
        // butState starts as eDIM, so the size comes from the "_n" image. Without it, width and
        // height stay 0 and setCenter gives the button no size. Only init sets the size, so a
        // later setImageName does not change it.
        if (iv.getImage() != null) // null when the dimmed image is missing (logged by the loader)
        {
            width = iv.getImage().getWidth(); // size of the scaled image
            height = iv.getImage().getHeight();
        }

        // Fires every 0.5 s and toggles the image, so a full blink on/off cycle takes one second.
        // It runs until setFeedbackState picks a steady state.
        fBlinkTimer = new Timeline(new KeyFrame(
                Duration.seconds(0.5),
                this,
                new KeyValue[0])
                );

        fBlinkTimer.setCycleCount(Animation.INDEFINITE);

        textLabel = new Label( );
        textLabel.setFont( Font.font("Arial", FontWeight.BOLD, 12) );
        textLabel.setTextFill(Color.WHITE);
        textLabel.setEffect( new DropShadow(BlurType.GAUSSIAN, Color.BLACK, 0, 0, 1, 1) );
        textLabel.setAlignment(Pos.CENTER);
        textLabel.setTextAlignment(TextAlignment.CENTER);
        textLabel.setWrapText(true);

        legends = new Group();

        // Order sets the stacking: the label draws over the image and the legends over both. Each
        // child gets its own press and release handlers, since a press lands on whichever child is
        // on top.
        getChildren().addAll(new Node[] { iv, textLabel, legends});// iv first, label 2nd

        if ( TPPlatform.getInstance().useTouchEvents() )
        {
            // This handler does not consume the event. In this mode no mouse handlers are
            // registered, so a press is handled only once.
            EventHandler<TouchEvent> handler = new EventHandler<TouchEvent>() {
                public void handle(TouchEvent event) {
                    long ts = System.currentTimeMillis();
                    if (event.getEventType() == TouchEvent.TOUCH_PRESSED) {
                        procKeyAction(true);

                    } else if (event.getEventType() == TouchEvent.TOUCH_RELEASED) {
                        procKeyAction(false);

                    }
                    logger.debug(new StringBuilder( "-----touch event finished in " ).append(System.currentTimeMillis() - ts).append(" ms").toString());
                }
            };

            iv.setOnTouchPressed(handler);
            iv.setOnTouchReleased(handler);

            textLabel.setOnTouchPressed(handler);
            textLabel.setOnTouchReleased(handler);

            legends.setOnTouchPressed(handler);
            legends.setOnTouchReleased(handler);
        }
        else
        {
            EventHandler<MouseEvent> handler = new EventHandler<MouseEvent>() {
                public void handle(MouseEvent event) {
                    logger.debug(new StringBuilder("-----------------mouse event=").append(event).toString());

                    // Consumed so the press does not also reach the parent section.
                    event.consume();
                    if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
                        procKeyAction(true);
                    } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
                        procKeyAction(false);
                    }
                }
            };

            textLabel.setOnMousePressed(handler);
            textLabel.setOnMouseReleased(handler);

            //the "legends" (polyshapes) also need to receive events
            legends.setOnMousePressed(handler);
            legends.setOnMouseReleased(handler);

            iv.setOnMousePressed(handler);
            iv.setOnMouseReleased(handler);

        }

        setCache(true);
        setCacheShape(true);
        setCacheHint(CacheHint.SPEED);
    }

    public void setFont(Font font)
    {
        textLabel.setFont(font);
    }


    private Image getScaledImage(ButtonStateEnum idx) {
        if ( idx.suffix == null ) // OFF state
            return null;

        Image buttonImage =  scaledImages.get(idx);
        if (buttonImage == null)
        {
            String resourceName = new StringBuilder("/Images/")
                    .append(imageName).append("_")
                    .append(idx.suffix).append(".png").toString();
            try
            {
                // The image is loaded once at full size just to read its size. The second load
                // scales it. If the resource is missing, getResource returns null and
                // toExternalForm throws the NullPointerException caught below.
                Image baseImage = new Image( getClass().getResource(resourceName).toExternalForm() );
                buttonImage = new Image(
                        getClass().getResource(resourceName).toExternalForm(),
                        baseImage.getWidth()*scalex,
                        baseImage.getHeight()*scaley,
                        false, // do not preserve the ratio
                        true); // smooth scaling
                scaledImages.put(idx, buttonImage);
            }
            catch (NullPointerException e) // resource not found
            {
                // Failures are not cached, so each later call for this state tries the load again
                // and logs again.
                logger.error(new StringBuilder("Failed to read image ").append(resourceName).toString());
                buttonImage = null;
            }

        }
        return buttonImage;
    }

    public void setImageName(String in) {
        // The compare ignores case, so a name that differs only in case keeps the old name and its
        // cached images.
        if (imageName == null ||  !imageName.equalsIgnoreCase(in))  // avoid thrashing the cache
        {
            imageName = in;
            scaledImages.clear(); // the cached images are those of the old name
            // Uses butState directly, so an eOFF button gets no image here even with
            // useGrayImageWhenOff set.
            iv.setImage(getScaledImage(butState));

        }
    }

    public void setButtonState(ButtonStateEnum st) {
        // This stores the requested state, including eOFF when the dimmed image is shown grayed.
        // doClickSound reads it, so a grayed button stays silent.
        butState = st;

        if ( useGrayImageWhenOff && st == ButtonStateEnum.eOFF) {
            // use the dimmed button as the gray image
            st = ButtonStateEnum.eDIM;
            setOpacity(0.25); // button is still visible, indicating it needs to be turned on
        }
        else
            setOpacity(1);

        Image img = getScaledImage(st);
        iv.setImage(img);

        // hide the legends and text when there is no image
        legends.setVisible( img != null );
        textLabel.setVisible( img != null );
    }

    /**
     * this is the "click" that we hear on button presses
     */
    private void doClickSound()
    {
        if (butState != ButtonStateEnum.eOFF)		{ //only do this for enabled buttons
            TPPlatform.getInstance().playClickSound();
        }
    }
    /**
     * here we come from eventHandlers registered to the labels and icons.
     * The press or release is passed to the key action listener.
     * Without a listener the button just shows the pressed/released state itself.
     */
    private void procKeyAction(boolean isDown) {

        if (fKeyListener != null) {
            if (isDown)
                doClickSound(); // on press

            // Without a listener the button shows its own pressed state, and no event ID is sent.
            fKeyListener.KeyActionOccurred(fEventID, (isDown ? KeyStatusEnum.eEV_PRESS : KeyStatusEnum.eEV_RELEASE));

        } else {
            // A null LED id is passed on purpose, since setFeedbackState ignores the id.
            setFeedbackState(null, (isDown ? FeedBackState.eFEEDBACK_FULLON : FeedBackState.eFEEDBACK_DIM));
        }
    }

    /**
     * sets the button image and the blinker according to the feedback state
     */
    @Override
    public void setFeedbackState(LedIDEnum id, FeedBackState st) {
        fFbState = st;
        // A null state throws a NullPointerException at this switch.
        switch (st) {
            case eFEEDBACK_OFF:
                // The timer is stopped first so a pending toggle cannot overwrite the steady
                // state.
                fBlinkTimer.stop();
                setButtonState(ButtonStateEnum.eOFF);
                break;

            case eFEEDBACK_DIM:
                fBlinkTimer.stop();
                setButtonState(ButtonStateEnum.eDIM);
                break;

            case eFEEDBACK_BLINK:
                // The first toggle 0.5 s later may show eFULL_ON again, depending on fBlinkState
                // left from an earlier blink.
                fBlinkTimer.play();
                setButtonState(ButtonStateEnum.eFULL_ON);
                break;

            case eFEEDBACK_FULLON:
                fBlinkTimer.stop();
                setButtonState(ButtonStateEnum.eFULL_ON);
                break;
            default:
        }
    }

    @Override
    public EventIDEnum getButtonID() {

        return fEventID;
    }

    /**
     * Set the button enum
     */

    @Override
    public void setButtonID(EventIDEnum id)
    {
        fEventID = id; // passed to the key action listener to identify the button
    }

    /**
     * This is the callback that receives the presses and releases of this button
     */
    @Override
    public void setKeyActionListener(MPKeyActionListenter keyL)
    {
        fKeyListener = keyL;
    }

    public MPKeyActionListenter getKeyActionListener()
    {
        return fKeyListener;
    }

    /**
     * Set the text for the Legend
     * callback from legend DataPt feeback
     */
    @Override
    public	void setLegendText(DataPtLabels.LegendIDEnum id, String txt)
    {
        textLabel.setText(txt);
    }

    public void setLegendText(String txt)
    {
        textLabel.setText(txt);
    }

    public ButtonStateEnum	getButtonState() {
        return butState;
    }

    public void setLegendPath(ScalableShapeFX legendPath, float scale, int rotation, Point2D translation) {
        this.legendPath = legendPath;
        legends.getChildren().clear();
        // The image must already be loaded, because the shapes are sized to the shown image. A
        // missing image throws here. Call this after the image name is set.
        Shape[] shapes = legendPath.constructShapes(iv.getImage().getWidth(), iv.getImage().getHeight());
        for (int i = 0; i < shapes.length; i++)
        {
            Shape s = shapes[i];
            s.setFill( Color.WHITE);
            s.setSmooth(true);  // anti aliased
            s.setStroke(null);
            s.setEffect(new InnerShadow(BlurType.GAUSSIAN, new Color(0,0,0,1), 0, 0, 1, 1) );

            legends.getChildren().add( s );
        }
        legends.setRotate(rotation);
        legends.setScaleX(scale);
        legends.setScaleY(scale);

        // A null translation keeps any earlier translation of the legends.
        if ( translation != null) {
            legends.setTranslateX(translation.getX());
            legends.setTranslateY(translation.getY());
        }
    }

    public ScalableShapeFX getLegendPath() {
        return legendPath;
    }

    public void setCenter(int ctrX, int ctrY) {
        // Example: a 60x36 button centred at (35, 50) is placed at x=5, y=32.
        double x = ctrX - width / 2;
        double y = ctrY - height / 2;
        resizeRelocate(x, y, width, height);
    }

}
