/*
 * Builds outline shapes for touch-panel buttons, indicators and legend icons: one ScalableShapeFX
 * for each ShapesE constant. Each case sets a fixed design width w and height h and passes them to
 * the constructor. It then appends drawing elements in order: moves, lines, quadratic curves,
 * closes, ellipses and rectangles. Some constants share a case and differ only in size or in one
 * extra element. No state is kept between calls, and every case constructs a new shape object.
 */
package com.elteria.touchpanel.controlUI;

public final class ScalableShapeFactoryFX
{
	/**
	 * Every constant has its own case or a shared case in createShapePath; a constant added here
	 * without a case would make that method return null.
	 */
	public enum ShapesE
	{
		eTCM_NAV_ROSE,
		eTCM_CORNERS,
		eUP_DOWN,
		eRND_RECT,
		eTPORT_TRIANGLE,
		eSELECTION,
		eELLIPSE,
		eSEMI_CIRC,
		eLEGEND_WIDE,
		eVOL_LED,
		eLEGEND_NARROW,
		eSTATUS_IND,
		ePOWERBUTS,
		eSEL_LABL,
		eCIRC_IND,
		eTCM_ENTR,
		eSTOP_LEGEND,
		ePAUSE_LEGEND,
		ePLAY_LEGEND,
		eFWD_LEGEND,
		eNEXT_LEGEND,
		eARROW,
		eONE_DOT,
		eTWO_DOT,
		eTHREE_DOT,
		eFOUR_DOT,
		eVOL_LEGEND_UP,
		eVOL_LEGEND_DN
	};
	
	/**
	 * A null stype throws NullPointerException at the switch. Coordinates are absolute within the
	 * w×h frame. Several curves put control points outside the frame (fractions below 0 or above
	 * 1) so that the curve itself runs close to the edge.
	 */
	public static ScalableShapeFX createShapePath(ShapesE stype)
	{
		ScalableShapeFX path = null;
		double w, h;
		
		
		switch (stype)
		{
		
			/////////////////////// TCM BUTTONS ////////////////////////////
			case eVOL_LED:
			case eTCM_ENTR:
			case ePOWERBUTS:
			case eCIRC_IND:
			{
				w = 350.0;
				// Four circle sizes share this case: 350 for ePOWERBUTS, 222 for eCIRC_IND, 300
				// for eTCM_ENTR and 100 for eVOL_LED; h = w keeps each one round.
				if (stype == ShapesE.eCIRC_IND)		w = 222.0;
				else if (stype == ShapesE.eTCM_ENTR)		w = 300.0;
				else if (stype == ShapesE.eVOL_LED)		w = 100.0;
				h = w;
				path = new ScalableShapeFX(w, h);
				path.addElipse( 0, 0, w, h);
			}
				break;
			///////////////////// TCM  -  NAV_ROSE BUTTON //////////////////////

		case eTCM_NAV_ROSE:
		{


			w = 475;
			h = 207;
			path = new ScalableShapeFX(w, h);
			// Coefficients are fractions of the 475×207 frame, e.g. .0421052631578947*475 = 20 and
			// .256038647342995*207 = 53. The top curve's control y of -.2898*207 = -60 lies above
			// the frame, which bows the top edge upward.
			path.addMoveTo(.0421052631578947 * w, .256038647342995 * h);
			path.addQuadTo(.498947368421053 * w, -.289855072463768 * h, .953684210526316 * w, .256038647342995 * h);
			path.addQuadTo(1.05684210526316 * w, .381642512077295 * h, .974736842105263 * w, .570048309178744 * h);
			path.addLineTo(.810526315789474 * w, .942028985507246 * h);
			path.addQuadTo(.770526315789474 * w, 1.03381642512077 * h, .717894736842105 * w, .985507246376812 * h);
			path.addQuadTo(.498947368421053 * w, .792270531400966 * h, .28 * w, .985507246376812 * h);
			path.addQuadTo(.227368421052632 * w, 1.03381642512077 * h, .187368421052632 * w, .942028985507246 * h);
			path.addLineTo(.0252631578947368 * w, .570048309178744 * h);
			path.addQuadTo(-.0568421052631579 * w, .381642512077295 * h, .0421052631578947 * w, .256038647342995 * h);
			path.addClosePath();
			break;
		}

		///////////////////////////  TCM - CORNERS BUTTON ////////////////////////////////////	
		case eTCM_CORNERS:
		{


			w = 276;
			h = 192;
			path = new ScalableShapeFX(w, h);
			// The 276×192 frame maps the start to (31, 0) and the side curve ends to y =
			// .109375*192 = 21. The bottom is two curves meeting at (138, 192).
			path.addMoveTo(.112318840579710 * w, 0);
			path.addLineTo(.887681159420290 * w, 0);
			path.addQuadTo(.967391304347826 * w, 0, .985507246376812 * w, .109375 * h);
			path.addQuadTo(w, h, .5 * w, h);
			path.addQuadTo(0, h, .0108695652173913 * w, .109375 * h);
			path.addQuadTo(.0326086956521739 * w, 0, .112318840579710 * w, 0);
			path.addClosePath();
			break;
		}

		///////////////////////////  TCM - BUTTON  UP/DOWN ////////////////////////////////////	
		case eUP_DOWN:
		{


			w = 276;
			h = 262;
			path = new ScalableShapeFX(w, h);

			// The start maps to (112, 11). The control at y = -.0572519*262 = -15 rounds the peak
			// above the frame while the drawn apex stays inside it.
			path.addMoveTo(.405797101449275 * w, .0419847328244275 * h);
			path.addQuadTo(.5 * w, -.0572519083969466 * h, .597826086956522 * w, .0419847328244275 * h);
			path.addQuadTo(.909420289855073 * w, .354961832061069 * h, 1 * w, .805343511450382 * h);
			path.addQuadTo(1.02898550724638 * w, .977099236641221 * h, .876811594202899 * w, .977099236641221 * h);
			path.addQuadTo(.5 * w, 1.01908396946565 * h, .123188405797101 * w, .977099236641221 * h);
			path.addQuadTo(-.0289855072463768 * w, .961832061068702 * h, 0, .805343511450382 * h);
			path.addQuadTo(.0942028985507246 * w, .354961832061069 * h, .405797101449275 * w, .0419847328244275 * h);
			path.addClosePath();
			break;
		}
		
		/////////////////////////////  ROUNDED RECTANGLE //////////////////////////////////////
		case eRND_RECT: 
		{
			// c is the corner inset: each corner is a quadratic curve whose control point is the
			// frame corner. It works while c stays at or below half of both sides; here 77 ≤ 98.
			double c = 77;

			w = 466;
			h = 196;
			path = new ScalableShapeFX(w, h);
			path.addMoveTo(c,0);
			path.addLineTo(w-c,0);
			path.addQuadTo(w, 0, w, c);
			path.addLineTo(w, h-c);
			path.addQuadTo(w, h, w-c, h);
			path.addLineTo(c,h);
			path.addQuadTo(0, h, 0, h-c);
			path.addLineTo(0, c);
			path.addQuadTo(0,0,c, 0);
			path.addClosePath();
			break;
		}
		
		
		///////////////////////////// ARROW - TOUCH PORTAL TRIANGLE ////////////////////////////////////
		case eTPORT_TRIANGLE:
		{
			w = 366; h = 196;
			double c = 77;
			path = new ScalableShapeFX(w, h);
			path.addMoveTo(w-c, 0);
			path.addQuadTo(w,0, w, c);
			path.addLineTo(w, h-c);
			path.addQuadTo(w, h, w-c, h);
			// The right side has rounded corners like eRND_RECT. The left narrows to a rounded
			// tip: curves run from (289, 196) via control (147, 196) to (21, 132), then via (-25,
			// 98) to (21, 64).
			path.addQuadTo(3*h/4, h, 21, h-64);
			path.addQuadTo(-25, h/2, 21, 64);
			path.addQuadTo(3*h/4, 0,  w-c, 0);
			path.addClosePath();
			break;
		}
		
		///////////////////////////// ARROW - SELECTION BUTTONS ZOOM ETC ////////////////////////////////////
		case eSELECTION:
		{


			w = 361;
			h = 265;
			path = new ScalableShapeFX(w, h);
			// The right side bulges through control (361, 36) to the midpoint (361, 132.5). The
			// left end is pinched between (11, 167) and (11, 98), with a control point at x = -14.
			path.addMoveTo(268, 9);
			path.addQuadTo(w, 36, w, h/2.0);
			path.addQuadTo(w, h-36, 268, h-9);
			path.addQuadTo(230, h-2, 192, h);
			path.addQuadTo(79, h-10, 11, h-98);
			path.addQuadTo(-14, 0.5*h, 11, 98);
			path.addQuadTo(79, 10, 192, 0);
			path.addQuadTo(230, -2, 268, 9);
			path.addClosePath();
			break;
		}
		///////////////////////////// ELLIPSE -  ////////////////////////////////////
		case eELLIPSE: 
		{
			
			// Four quadratic curves approximate an ellipse through the four edge midpoints. adj
			// moves each control point 4% inward from the frame corner, e.g. (289, 7.04) for the
			// top-right curve, so the curves are less square.
			double adj = .04;

			w = 301;
			h = 176;
			path = new ScalableShapeFX(w, h);
			path.addMoveTo(w/2.0,	0);
			path.addQuadTo((1-adj)*w,adj*h, w, h/2.0);
			path.addQuadTo((1-adj)*w, (1-adj)*h, w/2.0, h);
			path.addQuadTo(adj*w, (1-adj)*h, 0, .5*h);
			path.addQuadTo(adj*w, adj*h, w/2.0, 0);
			path.addClosePath();
			break;
		}
		///////////////////////////// SEMI CIRCLE ////////////////////////////////////
		case eSEMI_CIRC:
		{


			w = 571; 
			h = 256;
			path = new ScalableShapeFX(w, h);
			// The top is an arch from (6, 172) through (285.5, 0) to (565, 172). The bottom
			// corners have radius 58, and the closing segment runs from (0, 198) back to the
			// start.
			path.addMoveTo(6, 172);
			path.addQuadTo(93,0, 0.5*w, 0);
			path.addQuadTo(w-93,0,  w-6, 172);
			path.addLineTo(w, h-58);
			path.addQuadTo(w, h, w-58, h);
			path.addLineTo(58, h);
			path.addQuadTo(0, h, 0, h-58);
			path.addClosePath();
			break;
		}
		
		///////////////////////////// SELECT BUTTON LABELS 1-6  ////////////////////////////////////
		case eSEL_LABL:
		{
			w = 701;
			h = 330;
			path = new ScalableShapeFX(w, h);
			path.addMoveTo(0, 0);  
			path.addLineTo(w, 0); 
			path.addLineTo(w, h);
			path.addLineTo(0, h);  
			// The explicit line back to the origin completes all four edges before the path is
			// closed.
			path.addLineTo(0, 0);
			
			path.addClosePath();
			break;
		}
		///////////////////////////////////////////////////
		
			///////////////////////////// 	LEGENDS ////////////////////////////////////


			case eSTATUS_IND: 
			case eLEGEND_WIDE:
			case eLEGEND_NARROW: 
		{
			w = 523;
			h = 123;
			if (stype == ShapesE.eLEGEND_NARROW)	w =375;
			
			if (stype == ShapesE.eSTATUS_IND)	h =235;

			// A pill shape: with h2 = h/2 each end becomes a half-round of two curves. Wide is
			// 523×123 (h2 = 61.5), narrow is 375×123, and status is 523×235 (h2 = 117.5).
			double h2 = h/2;
			path = new ScalableShapeFX(w, h);
			path.addMoveTo(h2, 		0); 
			path.addLineTo(w-h2,0); 
			path.addQuadTo(w,0, w, h2);
			path.addQuadTo(w,h, w-h2, h);
			path.addLineTo(h2,h);
			path.addQuadTo(0, h, 0, h-h2);
			path.addQuadTo(0,0,h2, 0);
			path.addClosePath();
			
		
			break;
		}
		///////////////////////////////////////////////////////////////
		///////////////////////////// 	LEGENDS PLUS CIRCLES  ////////////////////////////////////
		
		case eSTOP_LEGEND: 
		{
			w = 466;
			h = 196;
			
			path = new ScalableShapeFX(w, h);
			// A 120×120 square centred in the 466×196 frame, at (173, 38).
			path.addRectangle(w/2.0-60, h/2.0-60, 120,120);
			
			break;
		}
		case ePAUSE_LEGEND: 
		{
			w = 466;
			h = 196;
			
			path = new ScalableShapeFX(w, h);
			path.addRectangle(w/2.0-60, h/2.0-60, 40,120);
			// Two 40×120 bars at x = 173 and x = 253, leaving a 40-unit gap from 213 to 253.
			path.addRectangle(w/2.0+20, h/2.0-60, 40,120);
			
			break;
		}
		case ePLAY_LEGEND: 
		{
			w = 466;
			h = 196;
			
			path = new ScalableShapeFX(w, h);
			// A triangle with points (163, 38), (313, 98) and (163, 158); its tip lies 80 right of
			// the centre.
			path.addMoveTo(w/2.0-70, h/2.0-60);
			path.addLineTo(w/2.0+80, h/2.0);
			path.addLineTo(w/2.0-70, h/2.0+60);
			path.addClosePath();
			
			break;
		}
		case eFWD_LEGEND: 
		case eNEXT_LEGEND: 
		{
			w = 366;
			h = 196;

			path = new ScalableShapeFX(w, h);
			// With w = 366 the first triangle runs from x = 301.2 to a tip at the centre (183,
			// 98). The second starts on that tip's column and ends at x = 64.8, so the two tips
			// point toward smaller x.
			path.addMoveTo(w*.7+45, h/2.0-45);
			path.addLineTo(w/2,		h/2);
			path.addLineTo(w*.7+45, h/2.0 +45);
			path.addClosePath();
			path.addMoveTo(w/2,	h/2.0-45);
			path.addLineTo(w*.3-45.0, h/2);
			path.addLineTo(w/2.0,	h/2.0 + 45);

			path.addClosePath();

			// Only eNEXT_LEGEND adds a 25×90 bar spanning x = 49.8 to 74.8 beside the second tip.
			if (stype == ShapesE.eNEXT_LEGEND)	
				path.addRectangle(w*.3-60, h/2.0-45, 25,90);
			
			break;
		}
		///////////////////////////// ARROW ////////////////////////////////////
		case eARROW: 
		{
		

			w = 475;
			h = 207;
			path = new ScalableShapeFX(w, h);
			// A notched arrowhead: apex at (237.5, 53.5), feet at x = 187.5 and 287.5, y = 153.5,
			// and a notch at (237.5, 128.5).
			path.addMoveTo(w/2.0-50, h/2.0+50);
			path.addLineTo(w/2.0,	 h/2.0-50);
			path.addLineTo(w/2.0+50, h/2.0+50);
			path.addLineTo(w/2.0,        h/2.0+25);
			path.addClosePath();
			break;
		}
		///////////////////////////// DOTS ////////////////////////////////////
		case eONE_DOT: 
		{
		

			w = 276;
			h = 192;
			path = new ScalableShapeFX(w, h);
			// Each dot is a 20×20 circle given by its top-left corner; this one is centred at
			// (138, 96).
			path.addElipse( w/2.0-10, h/2.0-10,    20,20);
			break;
		}
		case eTWO_DOT: 

		{
		

			w = 276;
			h = 192;
			path = new ScalableShapeFX(w, h);
			path.addElipse( w/2.0-40, h/2.0-10,    20,20);
			path.addElipse( w/2.0+20, h/2.0-10,    20,20);
			break;
		}
		case eTHREE_DOT: 
		{

			w = 276;
			h = 192;
			path = new ScalableShapeFX(w, h);
			// Dot centres lie 30 from the frame centre: one above at y - 20, and two below at y +
			// 30 with x ± 30.
			path.addElipse( w/2.0-10, h/2.0-30,    20,20);
			path.addElipse( w/2.0-40, h/2.0+20,    20,20);
			path.addElipse( w/2.0+20, h/2.0+20,    20,20);
			break;
		}
		case eFOUR_DOT: 
		{

			w = 276;
			h = 192;
			path = new ScalableShapeFX(w, h);
			path.addElipse( w/2.0-40, h/2.0-40,    20,20);
			path.addElipse( w/2.0+20, h/2.0-40,    20,20);
			path.addElipse( w/2.0-40, h/2.0+20,    20,20);
			path.addElipse( w/2.0+20, h/2.0+20,    20,20);
			break;
		}
		case eVOL_LEGEND_UP: 
		case eVOL_LEGEND_DN: 
		{
			w = 571;
			h = 256;
			path = new ScalableShapeFX(w, h);
			
			double	speakh = 70;
			double	h2 = h/2.0;
			double	w2 = 0;
			
			// Speaker body: the cone's wide edge is the vertical line x = 285.5 from y = 58 to
			// 198. It narrows to a 60-tall box that ends at x = 189.5.
			path.addMoveTo(w/2.0, h/2.0-speakh);
			path.addLineTo(w/2.0, h/2.0+speakh);
			path.addLineTo(w/2.0-43, h/2.0+30);
			path.addLineTo(w/2.0-96, h/2.0+30);
			path.addLineTo(w/2.0-96, h/2.0-30);
			path.addLineTo(w/2.0-43, h/2.0-30);
			path.addClosePath();


			// Sound-wave arcs: one for volume down, three for volume up.
			// Each arc is the band between two horizontally offset half-ellipses.
			//
			double pw = 25;		// arc width
			double sw = 20;		// x shift per arc
			double vr = 10;		// semi-minor growth per arc
			double vxc = -10;	// ellipse center x
			double vyc = 0;		// ellipse center y
			double vxd = 0;
			double vy1 = 0;
			double vh = 50;
			double vb = 30;
			double vb1 = vb;
			double vd = vb;
			// V2 here is the first arc's semi-major axis, chosen so the first arc's half-height
			// equals vh. With vd = 30 and vxc = -10 it is 1500/√800 ≈ 53.03.
			double V2 = vd*vh*Math.sqrt(1.0/(Math.pow(vd,2)-Math.pow(vxc, 2)));
			double vecn = 0;
			// e ≈ 0.8246, since e² = 1 - 900/2812.5 = 0.68. Each arc reuses e, so they all keep
			// the same proportions as they grow.
			double e = Math.sqrt((Math.pow(V2, 2)-Math.pow(vd, 2))/Math.pow(V2, 2));		

			int strt = 1;
			// The loop bound sets the number of arcs: one for down, three for up.
			if (stype == ShapesE.eVOL_LEGEND_UP) strt = 3;
			
			for(int n = 1; n <= strt; n++)
			{
				// Arc n is shifted 20n right of the speaker edge, and its semi-minor vb is 30, 40
				// or 50.
				vecn = n*sw;
				vb = vb1+(n-1)*vr;

				// vd is derived from e; for n = 1 it is 30/√0.32 ≈ 53.03, and V2 now holds its
				// square.
				vd = Math.sqrt(Math.pow(vb, 2)/(1.0-Math.pow(e, 2)));
				V2 = Math.pow(vd, 2);

				// Y-Intercepts
				vy1 = vd*Math.sqrt(1.0-Math.pow(vxc, 2)/Math.pow(vb, 2));

				// vy1 is the y where the inner half-ellipse crosses x offset 0 (vxd = 0), so both
				// ends of the arc sit on its start column. For n = 1 that is 50, giving a
				// 100-unit-tall arc.
				h2  = h/2.0-vy1;
				path.addMoveTo(w/2.0+vecn, h2);

				// The outer edge is traced top to bottom in 1-unit steps, offset by pw. The int
				// cast truncates toward zero, keeping |y| ≤ vy1 < vd so the square root's argument
				// stays non-negative. For n = 1 the edge peaks at vxd = 20 when y = 0.
				for(int y = (int)(-1.0*vy1); y <= vy1; y++)
				{
					h2 = h/2.0+y;
					double yd = y-vyc;
					vxd = vxc+vb*Math.sqrt(1.0-Math.pow(yd, 2)/V2);
					w2 = w/2.0+vecn+pw+vxd;
					path.addLineTo(w2, h2);
				}
				// The inner edge returns bottom to top without the pw offset, so the closed band
				// is 25 units wide.
				for(int y = (int)vy1; y >= -1.0*vy1; y--)
				{
					h2 = h/2.0+y;
					double yd = y-vyc;
					vxd = vxc+vb*Math.sqrt(1.0-Math.pow(yd, 2)/V2);
					w2 = w/2.0+vecn + vxd;
					path.addLineTo(w2,	h2);
				}

				path.addClosePath();
			}

			break;

		}
		}
		// Every constant reaches a case that assigns path, so a non-null stype returns a
		// constructed shape.
		return path;
	}
}
