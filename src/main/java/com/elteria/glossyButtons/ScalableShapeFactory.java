package com.elteria.glossyButtons;

/**
 * This factory class - creates base shapes and introduces non-standard
 * shapes used by buttons etc.
 * 
 * ADDING A NEW SHAPE - 
 * 
 * If you need to add a new shape then
 * 	#1 create a new enum type (i.e. a unique new name)in ShapesE<br>
 * 	#2 add a new case section into createShapePath() that will generate your shape
 *  using the path elements available in ScalableShape<br>
 *  i.e. moveTo; lineTo; quadTo; elipse; rectangle; closePath<br>
 *  #3 test your new shape and adjust accordingly<br>
 *  
 *  @see ScalableShape for suitable 'path' elements<br>
 *  @see ScalableShapeFactory.ShapesE<br>
 */

public final class ScalableShapeFactory {
    /**  All shapes supported by this Factory <br>
     * IMPORTANT - THE UNIQUE IDENTIFIER FOR ALL SHAPES IS THEIR NAME
     * DECIDE YOUR NAME AND THEN ADD YOUR STUFF TO THE SWITCH
     */
	public enum ShapesE { //all shapes supported by this factory
		//1st navigation set
		eTCM_NAV_ROSE,
		eTCM_CORNERS,
		eUP_DOWN,
		eRND_RECT,
		eTPORT_TRIANGLE,
		eSELECTION,
		eELLIPSE,
		eSEMI_CIRC,
		//2nd buttons and indicators
		eLEGEND_WIDE,
		eVOL_LED,
		eLEGEND_NARROW,
		eSTATUS_IND,
		ePOWERBUTS,
		eSEL_LABL,
		eCIRC_IND,
		eTCM_ENTR,
		//3nd hyphen and hyphen-hyphen shapes
		eSTOP_LEGEND,
		ePAUSE_LEGEND,
		ePLAY_LEGEND,
		eFWD_LEGEND,
		eNEXT_LEGEND,
		//4nd instrument specialist shapes
		eARROW,
		eONE_DOT,
		eTWO_DOT,
		eTHREE_DOT,
		eFOUR_DOT,
		//sound specialists
		eVOL_LEGEND_UP,
		eVOL_LEGEND_DN}

	/**
	 * These wrappers keep the wave formulas below short.
	 */
	private static double pow(double a, double b) {
		return Math.pow(a, b);
	}

	private static double sqrt(double a) {
		return Math.sqrt(a);
	}
	
	/**
	 * Create a new ScalableShape that will specify the 
	 * path for the supplied Shape type
	 *
	 * @param (ShapesE)stype - specify the shape
	 *
	 */
	public static  ScalableShape createShapePath(ShapesE stype) { //create a new shape 
		ScalableShape path = null; //holds the shape
		// A null stype throws NullPointerException at this switch; every case returns its own
		// path.
		switch(stype) {
	  //////////////////////////////////////////////////////////////////////
		//NEW NON STANDARD SHAPE ADD HERE 
			//NAVIGATION
		case eTCM_NAV_ROSE : {//TCM navigation Panel Shape 
				// Points are fractions of this design size, e.g. 0.0421052631578947 * 475 = 20 and
				// 0.256038647342995 * 207 = 53.
				double w = 475d, h = 207d;path = new ScalableShape(w,h); //size &  path constructor
				//slightly sloping top to simulate a pyra
					path.addMoveTo(0.0421052631578947*w, 0.256038647342995*h); //TL
					// The control point sits 60 units above the box and pulls the top surface into
					// an arch.
					path.addQuadTo(0.498947368421053*w, -0.289855072463768*h, 
									0.953684210526316*w, 0.256038647342995*h);//Top surface
					//handle the right hand side
					path.addQuadTo(1.05684210526316*w, 0.381642512077295*h, 
							0.974736842105263*w, 0.570048309178744*h);
					path.addLineTo(0.810526315789474*w, 0.942028985507246*h);
					//now handle the bottom panel
					path.addQuadTo(0.770526315789474*w, 1.03381642512077*h, 
							0.717894736842105*w, 0.985507246376812*h);
					path.addQuadTo(0.498947368421053*w, 0.792270531400966*h, 
							0.28*w, 0.985507246376812*h);
					//now handle the left panel
					path.addQuadTo(0.227368421052632*w, 1.03381642512077*h, 0.187368421052632*w, 0.942028985507246*h);
					path.addLineTo(0.0252631578947368*w, 0.570048309178744*h);
					path.addQuadTo(-0.0568421052631579*w, 0.381642512077295*h, 0.0421052631578947*w, 0.256038647342995*h);
					path.addClosePath();
				} return(path); //end of TCM_NAV panel
		case eTCM_CORNERS : {//navigation buts TCM similar to rose but spherical with corners
			double w = 276d, h = 192d;path = new ScalableShape(w,h); //size &  path constructor
			path.addMoveTo(0.11231884057971*w, 0*h); //top left
			path.addLineTo(0.88768115942029*w, 0*h);//horizontal to the top right
			path.addQuadTo(0.967391304347826*w, 0*h, 0.985507246376812*w, 0.109375*h); //quad to the right hand side
			path.addQuadTo(1.0*w, h, 0.5*w, h);
			path.addQuadTo(0.0*w, h, 0.0108695652173913*w, 0.109375*h);
			path.addQuadTo(0.0326086956521739*w, 0*h, 0.11231884057971*w, 0*h);
			path.addClosePath();
		} return(path); //end of TCM_CORNERS
		case eUP_DOWN : {
			double w = 276d, h = 262d;path = new ScalableShape(w,h); //size &  path constructor
			path.addMoveTo(0.405797101449275*w, 0.0419847328244275*h); //Top point
			//nearside 
			path.addQuadTo(0.5*w, -0.0572519083969466*h, 0.597826086956522*w,  0.0419847328244275*h); //half rnd tip is dodg
			path.addQuadTo(0.909420289855073*w, 0.354961832061069*h, 1.0*w,  0.805343511450382*h); //slope to 
			path.addQuadTo(1.02898550724638*w, 0.977099236641221*h,  0.876811594202899*w, 0.977099236641221*h);
			//base on BR
			path.addQuadTo(0.5*w, 1.01908396946565*h, 0.123188405797101*w, 0.977099236641221*h);
			//L/H side
			path.addQuadTo(-0.0289855072463768*w, 0.961832061068702*h, 0*w, 0.805343511450382*h);
			path.addQuadTo(0.0942028985507246*w, 0.354961832061069*h, 0.405797101449275*w, 0.0419847328244275*h);
			path.addClosePath();		
		} return(path);
		case eRND_RECT: {
			// The corner c must stay at or below h/2 (98) so that the straight side from c to h-c
			// does not reverse.
			double c = 77.0, w = 466.0, h = 196.0;path = new ScalableShape(w,h); //size none standard c - corner get
			path.addMoveTo(c, 0); //start TL
			path.addLineTo(w-c, 0.0); //top
			path.addQuadTo(w, 0.0, w, c); //shoulder
			path.addLineTo(w, h-c); //right hand side
			//bottom right corner
			path.addQuadTo(w, h, w-c, h);
			path.addLineTo(c, h);//bottom
			//Bottom left corner
			path.addQuadTo(0, h, 0, h-c);
			path.addLineTo(0, c);//left hand side
			//Top left hand corner
			path.addQuadTo(0,0, c, 0);
			path.addClosePath();	
		} return(path); //eEND OF ROUND RECT
		// Only the right-hand corners use c; the point on the left is built from fixed offsets.
		case eTPORT_TRIANGLE: {double c = 77.0, w = 366.0f, h = 196.0f;path = new ScalableShape(w,h); //size & none standard c - corner get
			path.addMoveTo(w-c, 0.0); //top
			path.addQuadTo(w, 0.0, w, c); //shoulder
			path.addLineTo(w, h-c); //right hand side
			//bottom right corner
			path.addQuadTo(w, h, w-c, h);
			path.addQuadTo(147.0, h, 21, h-64);
			// now the point and the up track to box
			path.addQuadTo(-25, h*0.5, 21, 64); //half rnd tip is dodg
			path.addQuadTo(147.0, 0.0, w-c, 0.0);
			path.addClosePath();	
		} return(path); //end of transport triangle
		case eSELECTION: {
			double w = 361.0;
			double h = 265.0; 
			path = new ScalableShape(w,h); //size & path constructor
			path.addMoveTo(268, 9.0); //top
			//half circle 
			path.addQuadTo(w, 36, w, h/2.0); //lower half circ tip
			path.addQuadTo(w, h-36, 268, h-9); //upper half circ b
			//half rnd tip done now flat base
			path.addQuadTo(230, h-2, 192, h); //lower half circ base
			// left hand base
			path.addQuadTo(79, h-10, 11, h-98); 
			path.addQuadTo(-14, h*0.5, 11, 98); //half lft tip
			path.addQuadTo(79, 10, 192, 0.0); //upper left hand side
			//on top it is
			path.addQuadTo(230, -2, 268, 9); //top
			path.addClosePath();	
		} return(path); //end of selection shape	
		case eELLIPSE: {
			double adj = 0.04;
			double w = 301.0;
			double h = 176.0;path = new ScalableShape(w,h); //size & path constructor
			path.addMoveTo(w/2.0,0.0); //top
			// The control points sit 4% in from each corner, so the result only approximates a
			// true ellipse.
			path.addQuadTo((1.0-adj)*w,adj*h,w,h/2.0); 
			path.addQuadTo((1.0-adj)*w,(1.0-adj)*h,w/2.0,h);
			path.addQuadTo(adj*w,(1.0-adj)*h,0d,0.5d*h); 
			path.addQuadTo(adj*w,adj*h,w/2.0,0d);
			path.addClosePath();	
		} return(path);
		case eSEMI_CIRC : { //used for legend semi-circular buttons
			double w = 571d, h = 256d;path = new ScalableShape(w,h); //both values specified here anyway
			path.addMoveTo(6,172); //top left curve
			path.addQuadTo(93, 0, 0.5*w, 0); //start semi circular sphaped top
			path.addQuadTo(w-93, 0, w-6, 172); 
			//side walls
			path.addLineTo(w, h-58.0);
			//bottom base bottom 
			path.addQuadTo(w, h, w-58.0, h);
			path.addLineTo(58.0, h);
			//bottom left side
			path.addQuadTo(0, h, 0, h-58.0);
			path.addClosePath(); //left side just open up to box
		} return(path); //end of semi-circular shaped
	  		//BUTTONs , INDICATORS etc	    
		case eLEGEND_WIDE : //same as narrow but wider
		case eLEGEND_NARROW : 
		case eSTATUS_IND : {//status indicator
			double w = 523d, h = 123d;
			// Sizes: wide 523x123, narrow 375x123, status 523x235.
			if (stype==ShapesE.eLEGEND_NARROW) 
				w = 375d;
			if (stype==ShapesE.eSTATUS_IND) 
				h = 235d;
			// A corner of half the height makes each end a full half-round with no straight
			// vertical side; w must be at least h.
			double c = h/2.0;path = new ScalableShape(w,h); //total area
			path.addMoveTo(c, 0); //start at above the corner radius
			path.addLineTo(w-c, 0.0);
			//right hand side
			path.addQuadTo(w, 0.0, w, c); //corner quad r=lle (1/2 height)
			path.addQuadTo(w, h, w-c, h); //rbc
			path.addLineTo(c, h); //bottom
			path.addQuadTo(0, h, 0, h-c);//lbc
			path.addQuadTo(0, 0.0, c, 0.0); //tlc
			path.addClosePath();	
		} return(path); //end of Legend and indicator
		case eVOL_LED : //volume indicator
		case ePOWERBUTS : //power buttons
		case eCIRC_IND : //circular indicator
		case eTCM_ENTR : {// ditto TCM enter button
			double w = 350d;
			if (stype==ShapesE.eCIRC_IND)
				w = 222d; //w=h
			else if (stype==ShapesE.eTCM_ENTR)
				w = 300d;
			else if (stype==ShapesE.eVOL_LED)
				w = 100d;
			// Equal width and height make the ellipse a circle: 350 for power, 222 indicator, 300
			// enter, 100 LED.
			double h = w;path = new ScalableShape(w,h); //both values the same 
			path.addElipse(0, 0, w, h); //size of the bounding box and its start pc
		} return(path); //end of Legend and indicator
		case eSEL_LABL: {//TCM label panel for TCM EMD like effect
			double w = 701d, h = 330d;path = new ScalableShape(w,h); //size & path constructor
			path.addMoveTo(0,0); //lop left
			path.addLineTo(w, 0.0); //across to top right
			//right hand side
			path.addLineTo(w, h); //down
			path.addLineTo(0,h);
			path.addLineTo(0,0);
			path.addClosePath();	
		} return(path); //eEND OF tcm label pnel
	  	//NON-STANDARD HYPHEN AND HYPHEN-HYPHEN SHAPES USED FOR PALAY ETC
		case eSTOP_LEGEND:{// stop square is easy - rectangle
			double w = 466.0, h = 196.0;path = new ScalableShape(w,h); //size & path constructor
			// Centre is (233, 98), so the 120-unit square spans x 173..293 and y 38..158.
			path.addRectangle(w/2.0 - 60.0,h/2.0 - 60.0, 120.0, 120.0);//centre base x,y and width x height
		} return(path); //end of stop square
		case ePAUSE_LEGEND: {//parrllel bars offset 20px each ar left or right - centred
			double w = 466.0, h = 196.0;path = new ScalableShape(w,h); //size & path constructor
			path.addRectangle(w/2.0 - 60.0, h/2.0 - 60.0, 40.0, 120.0);//first bar left of centre base x,y and width x height
			// The bars span x 173..213 and 253..293, leaving a 40-unit gap centred on x = 233.
			path.addRectangle(w/2.0 + 20.0, h/2.0 - 60.0, 40.0, 120.0);
		} return(path); //end of ditto pause button - best left justified
		case ePLAY_LEGEND:{// right pointing triangle - simple
			double w = 466.0, h = 196.0;path = new ScalableShape(w,h); //size & path constructor
			path.addMoveTo(w/2.0 - 70.0, h/2.0 - 60.0); //top left
			path.addLineTo(w/2.0 + 80.0, h/2.0); //R/H point
			path.addLineTo(w/2.0 - 70.0, h/2.0 + 60.0); //bottom left 
			path.addClosePath(); //close up
		} return(path); //end of ditto play button - note left justified
		case eFWD_LEGEND:
		case eNEXT_LEGEND:{// next and /play next parts of the same right pointing triangle - hyphen hyphen pointing right
			double w = 366d, h = 196d;path = new ScalableShape(w,h); //size & path constructor
			// With w = 366 the first triangle spans x 64.8..183 and the second 183..301.2, meeting
			// at the centre.
			path.addMoveTo(0.3*w - 45.0, h/2.0 - 45.0); //top left
			path.addLineTo(w/2.0, h/2.0); //R/H middle point
			path.addLineTo(0.3*w - 45.0, h/2.0 + 45.0); //bottom left 
			path.addClosePath(); //close up first side - second is identical, to its right
			path.addMoveTo(w/2.0, h/2.0 - 45.0); //top left
			path.addLineTo(0.7*w + 45.0, h/2.0); //R/H point
			path.addLineTo(w/2.0, h/2.0 + 45.0); //bottom left 
			path.addClosePath();
			// The bar runs from x 301.2 to 316.2, starting at the second triangle's point.
			if (stype==ShapesE.eNEXT_LEGEND) //add vertical reference
				path.addRectangle(0.7*w + 45.0, h/2.0 - 45.0, 15.0, 90.0); //vertical bar right of the R/H point
		} return(path); //end of ditto play button - note left justified		
		
	  /////////////////////////////////////////////////////////////////
		//NON-STANDARD Insturment specialist shapes
		case eARROW: {  //upward pointing arrow
			double w = 475.0, h = 207.0;path = new ScalableShape(w,h); //size & path constructor
			path.addMoveTo(w/2.0 - 50.0, h/2.0+50.0);
			path.addLineTo(w/2.0, h/2.0-50.0); 
			path.addLineTo(w/2.0 + 50, h/2.0+50);//to the right
			// Returning to a point 25 below the centre rather than the base line cuts a notch into
			// the arrow's base.
			path.addLineTo(w/2.0, h/2.0 + 25);//back to the centre notch
			path.addClosePath();
		} return(path); //arrow done
		case eONE_DOT: {
			double w = 276d, h = 192d; path = new ScalableShape(w,h); //size this creates 20pt circle form 0,0
			path.addElipse(w/2.0 - 10,h/2.0 - 10, 20, 20); //one dot
		} return(path); // end of one dot
		case eTWO_DOT: {
			double w=276d, h= 192d; path = new ScalableShape(w,h); //size this creates 20pt circle form 0,0
			path.addElipse(w/2.0 - 40,h/2.0 - 10, 20, 20); //two dots left 
			// Each dot is 20 across; these two are centred 30 units either side of the middle.
			path.addElipse(w/2.0 + 20,h/2.0 - 10, 20, 20); //two dots right
		} return(path); //end of 2 dots	
		case eTHREE_DOT: {
			double w=276d, h=192d; path = new ScalableShape(w,h); //size
			path.addElipse(w/2.0 - 10,h/2.0 - 30, 20, 20); //top
			path.addElipse(w/2.0 - 40,h/2.0 + 20, 20, 20); //lft
			path.addElipse(w/2.0 + 20,h/2.0 + 20, 20, 20); //right
		} return(path); //end of 3 dots
		case eFOUR_DOT: {
			double w=276d, h=192d; path = new ScalableShape(w,h); //size
			path.addElipse(w/2.0 - 40,h/2.0 - 40, 20, 20); //top lft
			path.addElipse(w/2.0 + 20,h/2.0 - 40, 20, 20); //top rgt
			path.addElipse(w/2.0 - 40,h/2.0 + 20, 20, 20); //bot lft
			path.addElipse(w/2.0 + 20,h/2.0 + 20, 20, 20); //bot right
		} return(path); //end of 4 dots	

		case eVOL_LEGEND_UP:
		case eVOL_LEGEND_DN: { //used for up or down volume
			double w = 571.0 ,   h = 256.0;path = new ScalableShape(w,h); //h value set to 256
			//left hand side of speaker
			path.addMoveTo(w/2.0, h/2.0-70); //R/H point above base
			path.addLineTo(w/2.0, h/2.0+70); //continue to bottom point
			path.addLineTo(w/2.0-43.0, h/2.0+30.0);
			path.addLineTo(w/2.0-96.0, h/2.0+30.0); //back to floor 
			path.addLineTo(w/2.0-96.0, h/2.0-30.0);
			path.addLineTo(w/2.0-43.0, h/2.0-30.0);
			path.addClosePath(); //close the speaker body
			//right side - sound waves drawn as elliptical arcs sharing one eccentricity
			double l_w = 5d, xo_w = 20d, interval_w = xo_w/2.0, cw = -10d, cy = 0.0;
			int unit_cnt = 1;
			// Down shows one wave and up shows three; every other line of this shape is shared.
			if (stype == ShapesE.eVOL_LEGEND_UP)
				unit_cnt = 3;
			double bh = 50.0;
			double a = 0.0, b = 0.0, c = 30.0,a2=0.0;
			// With c = 30, bh = 50 and cw = -10 this is 1500 / sqrt(800), about 53.03; c must stay
			// larger than |cw| or the root is taken of a negative or zero value.
			double k = c * bh * sqrt(1.0 / (pow(c, 2.0) - pow(cw, 2.0))); //semi major of the base arc
			//eccentricity = sqrt( k2 - c2 ) / k
			double el = sqrt((pow(k, 2.0) - pow(c, 2.0))/pow(k, 2.0));
			int i = 1;double el_x = 0.0;
			double xm=0,ye=0,xo=0,x=0,x2=0, y=0;
			int i2=0;
			// Each pass draws one closed crescent, 20 units further right than the one before it.
			while(i <= unit_cnt) {//for instrype plotting
				xo = i * xo_w; //seperate units
				b = c + (i-1)*interval_w;//semi minor  for orthonal line is due X
				// For the first wave b = c = 30 gives a = k, about 53.03; later waves keep the
				// same eccentricity with b = 40 and 50.
				a = sqrt(pow(b, 2.0) / (1-pow(el, 2.0))); //a = b* sqrt( 1  / ( 1 - el2 )  )
				a2 = pow(a, 2.0); //square of semi_major (y value)
				// ye is half the arc height: about 50 (= bh) for the first wave, then about 68.5
				// and 86.6, all inside h/2 = 128.
				ye = a * sqrt(1 - pow(cw, 2.0)/pow(b, 2.0)); //a * sqrt( 1 -  x2 / b2 ) to rt of top point 
				x = w/2 + xo;
				y = h/2-ye;//top point fill in
				path.addMoveTo(x, y); //top point
				// The int cast truncates ye, so the arc is sampled at whole units; the top point
				// is placed exactly by the moveTo above.
				for(i2 = (int)(-1.0 * ye); i2 <= ye; i2++) {
					y = h/2+i2;
					el_x = i2 - cy; //RHS starts at top & ends at bottom
					// At i2 = ±ye this gives -10 + 30 * (1/3) = 0, so both ends of the arc meet
					// the top point's x.
					xm = cw + b * sqrt(1 - pow(el_x, 2.0)/a2);
					// l_w pushes the outer edge 5 units right of the inner edge, giving the wave
					// its thickness.
					x = w/2 + xo + l_w + xm; //shifts wave to RHS
					//fill in from top to bot
					path.addLineTo(x, y);
				}
				// The return pass goes bottom to top along the inner edge, so the crescent closes
				// back at the top point.
				for(i2 = (int)ye; i2 >= -1.0 * ye; i2--) {
					y = h/2+i2;
					el_x = i2 - cy; //LHS starts at bottom & ends at top
					xm = cw + b * sqrt(1 - pow(el_x, 2.0)/a2);
					x2 = w/2 + xo + xm; //shifts wave to LHS
					//fill in from bot to top
					path.addLineTo(x2, y);
				}
				i++;
				path.addClosePath();
			} //end of while
		} return(path);
		// Every ShapesE constant has a case above, so null is returned only if a constant is added
		// without one.
		default : break;
		}
		//////////////////////////////////////////////////////////////////////
		return(null);
	}
} // end of class
