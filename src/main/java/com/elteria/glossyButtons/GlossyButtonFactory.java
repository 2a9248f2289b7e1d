package com.elteria.glossyButtons;

/**
 * Factory methods for creating GlossyButtons from the shape types of
 * ScalableShapeFactory, with some defaults configured for special cases.
 */
public final class GlossyButtonFactory {

    /**
     * The main creation method. Delegates to the method below with
     * GlossyButton.class, catches any error thrown, prints it and returns
     * null. The created button has no legend.
     * 
     * @param stype The shape type of the button; ePOWERBUTS is used if null.
     * @return New GlossyButton, or null if there was an error (printed
     *         already).
     */
    public static GlossyButton createButton(ScalableShapeFactory.ShapesE stype) {
        try {
            return createButton(stype, GlossyButton.class);
        } catch (Exception e) {
            e.printStackTrace();
            // Print the error and return null.
        }
        return null;
    }

    /**
     * Creates a button of the given class without a legend shape.
     * 
     * @param stype The shape type of the button; ePOWERBUTS is used if null.
     * @param cname The class of the button to make, may be a
     *        user-written subclass of GlossyButton. 
     * @throws InstantiationException if the button cannot be instantiated by reflection.
     * @throws IllegalAccessException if the button cannot be instantiated by reflection.
     */
    public static GlossyButton createButton(ScalableShapeFactory.ShapesE stype,
                                            Class<? extends GlossyButton> cname)
            throws InstantiationException, IllegalAccessException {
        return createButton(stype, null, cname);
    }

        /**
     * The final creation method. Makes a button of the given button class
     * with the shape of the given type and, if requested, a legend path.
     * 
     * @param stype The shape type of the button; ePOWERBUTS is used if null.
     * @param legendShape The shape type of the legend path. Null if none
     *        wanted.
     * @param cname The class of the button to make, may be a
     *        user-written subclass of GlossyButton. 
     * @throws InstantiationException if the button cannot be instantiated by reflection.
     * @throws IllegalAccessException if the button cannot be instantiated by reflection.
     */
 
    public static GlossyButton createButton(ScalableShapeFactory.ShapesE stype,
                                            ScalableShapeFactory.ShapesE legendShape,
                                            Class<? extends GlossyButton> cname)
            throws InstantiationException,IllegalAccessException {

        if (stype == null) {
            stype = ScalableShapeFactory.ShapesE.ePOWERBUTS;
        }

        ScalableShape path = ScalableShapeFactory.createShapePath(stype);

        // Instantiate the button class and set its shape and legend path.
        GlossyButton button = cname.newInstance();
        button.setShape(path);
        if (legendShape != null) {
            path = ScalableShapeFactory.createShapePath(legendShape);
            button.setLegendPath( path);
        }
       
       // Some shapes need a different position of the specular highlight.
       switch (stype) {
          case eTCM_NAV_ROSE:
          case eUP_DOWN:
             button.setSpecularHighlightOffsetX(0.15f);
             button.setSpecularHighlightOffsetY(0.07f);
             break;
       }
        return button;
    }
}
