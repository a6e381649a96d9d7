package com.norsarix.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Class TableImage -- Converts an Image file as data for a tabular
 * image showing the fewest blocks of color.
*/
public class TableImage extends Component {
    /** RCS info */
    private static final String Ident = "$Id: TableImage.java,v 1.3 2014-06-25 01:17:35 alice Exp $";

    /**
     * Output lines are wrapped before they would pass this many characters.
     */
    private static final int BREAK = 72;
    /**
     * Alpha byte of a default-model ARGB pixel; zero means fully transparent.
     */
    private static final int ALPHA_CHANNEL_MASK = 0xff000000;

    /**
     * Every processImageData call overwrites these fields, so one instance handles one image at a
     * time.
     */
    private int height = 0;             /* storage for image data */
    private int width = 0;
    private int area = 0;
    private int pointsLeft = 0;
    /**
     * ARGB pixels in row-major order; pixel (x, y) sits at y*width + x.
     */
    private int matrix[] = null;
    /**
     * True while a pixel is not yet covered by a chosen rectangle; pixels still true at output
     * time are written one by one.
     */
    private boolean pointMap[] = null;

    /* wait for an image to load */
    private void waitforImage (Image image) {
        // This component serves as the image observer, here and for getWidth/getHeight.
        MediaTracker m = new MediaTracker(this);
        m.addImage(image, 0);
        try { 
            // An interrupt only ends the wait early; the caller's -1 size check catches an image
            // whose size is still unknown.
            m.waitForID(0);
        } catch (InterruptedException ie) {
        }
    }

    /* build a point map */
    private void buildPointMap () { 
        pointMap = new boolean[area];
        java.util.Arrays.fill(pointMap, true);
    }
    
    /* is a point map empty? */                 
    private boolean isPointMapEmpty () {        
        return (pointsLeft == 0);               
    }                                           
    
    /* does a point map have a specific point? */
    private boolean hasPt (int x, int y) { 
        // Assumes 0 <= x < width and 0 <= y < height.
        return pointMap [y*width + x];         
    }                                          

    /* build a rectangle from map location x,y */
    private int[] findRect (int xmin, int ymin) {
        // Grows the largest same-color rectangle with its top-left corner at (xmin, ymin), over
        // uncovered pixels only. A row's run may not be longer than the run of the row above, so
        // each candidate stays a rectangle. Runs of 4, 3, 3 give areas 4, 6, 9 and a 3x3 result.
        // Returns {area, xmin, ymin, xmax, ymax} with inclusive corners.
        int x,y, xmax, ymax, loc0, locn, curarea, areasofar, xsofar, ysofar;
        int color;
        
        loc0 = ymin*width + xmin;                               // set to starting location
        color = matrix[loc0];                                   //   get the current color
        // Largest allowed x offset, so a run can reach the right edge.
        xmax = width-1-xmin;                                    // max horizontal width
        // Rows from ymin to the bottom; y counts rows starting at 1, so x*y is the area so far.
        ymax = height-ymin;                                     // max vertical height
        areasofar = xsofar = ysofar = 0;                // init area
                
        for ( y = 1;  y<=ymax;  y++ ) {                // for each row
            for ( x=0, locn = loc0;  x<=xmax              // for each pixel in the row
                  && pointMap[locn]==true                      // ... on the surface
                  && matrix[locn]==color;  x++, locn++) ;   // ... and the right color
            // A row with no match at xmin ends the rectangle.
            if ( x==0 )  break;                                 // give up, no more matches
            else {
                if ( (curarea = x*y) > areasofar )   {      // current biggest?
                    areasofar = curarea;                    //   set area biggest is the area
                    xsofar = x;                             //   set width the biggest
                    ysofar = y;                             //   set height the biggest
                }
                // Caps the next row's run at this row's length.
                xmax = x-1;                                 // reduce the max horizontal width
                loc0 = loc0 + width;                        // move to the next row
            }
        }
        // create a bounding rectangle
        int b[] = new int[5];                           // allocate the location
        b[0] = areasofar;                               // store the rectangle's area
        b[1] = xmin;                                    // location of top, left corner
        b[2] = ymin;
        // Inclusive corner: a 3-wide rectangle at xmin 5 ends at x 7.
        b[3] = b[1] + xsofar - 1;                       // location of bottom, right corner
        b[4] = b[2] + ysofar - 1;
        return b;
    }
    
    /* build the biggest rectangle starting at each remaining point */
    private ArrayList findBiggest () { // Arrray of Bounding Rects
        // One candidate per uncovered pixel, in row-major order.
        int x, y, loc0;
        ArrayList blist = new ArrayList();
        for ( y = 0, loc0=0;  y<height;  y++, loc0 += width ) { 
            for ( x=0;  x<width;  x++) { 
                if ( pointMap[loc0+x] ) { 
                    int r[] = findRect(x, y);
                    blist.add(r);
                }
            }
        }
        return blist;
    }
    
    /* is a bounding rectangle's area whole? */
    private boolean isRectWhole (int r[]) { 
        // Whole means every pixel is still uncovered. Checking the corners first gives a quick
        // reject. A candidate goes stale once another rectangle from the same pass is deleted.
        boolean whole = true;
        int xmin = r[1];
        int ymin = r[2];
        int xmax = r[3];
        int ymax = r[4];

        if (hasPt (xmin, ymin) && hasPt (xmax, ymin) && hasPt (xmin, ymax) && hasPt (xmax, ymax)) {
            for (int y=ymin, loc0 = y*width; y <= ymax && whole; y++, loc0 += width) { 
                for (int x=xmin; x <= xmax; x++) { 
                    if (!pointMap[loc0+x]) { 
                        whole = false;
                        break;
                    }
                }
            }
        } else { 
            whole = false;
        }
        return whole;
    }
    
    /** delete a bounding rectangle's area */
    private void delRect (int r[]) { 
        int x, y, loc0;
        int xmin = r[1];
        int ymin = r[2];
        int xmax = r[3];
        int ymax = r[4];
        for (y=ymin, loc0 = y*width; y <= ymax; y++, loc0 += width) { 
            for (x = xmin; x <= xmax; x++) { 
                pointMap[loc0+x] = false;
            }
        }
        // Exact only because the rectangle was whole, so every cleared pixel was still counted in
        // pointsLeft.
        pointsLeft -= r[0];
    }

    /**
     * Sorts by area, smallest first; areas are non-negative, so the subtraction can't overflow.
     */
    private static class CompareArea implements Comparator { 
        public int compare (Object o1, Object o2) { 
            return ((int[])o1)[0] - ((int[])o2)[0];
        }
    }
    
    /* build a list of the biggest bounding rectangles */
    private int[][] getRects () { 
        // Greedy cover: each pass keeps the biggest candidate, then smaller ones that still
        // overlap no deleted area. bigmap is indexed by a rectangle's top-left pixel. Entries left
        // all zero mean no rectangle starts there.
        int bigmap[][] = new int[area][5];
        boolean first;
        int i,r[], lastarea = 0;

        do {
            ArrayList b = findBiggest();
            Object blist[] = b.toArray();
            // Arrays.sort on objects is stable, so equal areas keep row-major order, and the later
            // one is tried first.
            java.util.Arrays.sort (blist, new CompareArea());
            first = true;
            lastarea = 0;
            for (i = blist.length-1; i >= 0; i--) {
                r = (int[]) blist[i];
                // The biggest is always whole, since it was computed before any deletion in this
                // pass. A one-pixel candidate ends the pass and, through lastarea, the whole loop;
                // those pixels stay in pointMap. A stale candidate leaves lastarea at the last
                // kept area, so another pass follows.
                if ( (!first && !isRectWhole (r)) || (lastarea = r[0]) == 1) { 
                    break;
                }
                delRect(r);
                bigmap[r[2]*width + r[1]] = r;
                first = false;
            }
        } while (lastarea != 1 && !isPointMapEmpty());
        return (bigmap);
    }
    
    /**
     * This method is a library function to create a table image file.
     *
     * @param imageData the image file as raw image data.
     *
     * @return a string representation of the image as table data.
    */
    public String processImage (byte[] imageData) {
        return ( processImage (imageData, null, null) );
    }

    /**
     * This method is a library function to create a table image file.
     *
     * @param imageData the image file as raw image data.
     * @param varName the name of the variable to be used in the generated script.
     *
     * @return a string representation of the image as table data.
    */
    public String processImage (byte[] imageData, String varName) {
        return ( processImage (imageData, varName, null) );
    }

    /**
     * This method is a library function to create a table image file.
     *
     * @param imageData the image file as raw image data.
     * @param varName the name of the variable to be used in the generated script.
     * @param transparentColor the color to be treated as transparent.
     *
     * @return a string representation of the image as table data.
    */
    public String processImage (byte[] imageData, String varName, String transparentColor) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Image img = tk.createImage (imageData);
        return ( processImage (img, varName, transparentColor) );
    }

    /**
     * This method is a library function to create a table image file.
     *
     * @param imageName the file containing the imagedata.
     *
     * @return a string representation of the image as table data.
    */
    public String processImage (String imageName) {
        return ( processImage (imageName, null, null) );
    }
    
    /**
     * This method is a library function to create a table image file.
     *
     * @param imageName the file containing the imagedata.
     * @param varName the name of the variable to be used in the generated script.
     *
     * @return a string representation of the image as table data.
    */
    public String processImage (String imageName, String varName) {
        return ( processImage (imageName, varName, null) );
    }
    
    /**
     * This method is a library function to create a table image file.
     *
     * @param imageName the file containing the imagedata.
     * @param varName the name of the variable to be used in the generated script.
     * @param transparentColor the color to be treated as transparent.
     *
     * @return a string representation of the image as table data.
    */
    public String processImage (String imageName, String varName, String transparentColor) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Image img = tk.createImage(imageName);
        return ( processImage (img, varName, transparentColor) );
    }

    /**
     * This method is a library function to create a table image file.
     *
     * @param img the image file to process.
     * @param varName the name of the variable to be used in the generated script.
     * @param transparentColor the color to be treated as transparent.
     *
     * @return a string representation of the image as table data.
    */
    public String processImage (Image img, String varName, String transparentColor) {
        if (varName == null) { 
            // The result then reads "var image =\n{...};\n".
            varName = "image";
        }
        return ( "var " + varName + " =\n" + processImageData (img, transparentColor) + ";\n" );
    }

    /**
     * This method is a library function to create image data for a table image.
     *
     * @param imageData the image file as raw image data.
     *
     * @return a string representation of the image as table data.
    */
    public String processImageData (byte[] imageData) {
        return ( processImageData (imageData, null) ); 
    }

    /**
     * This method is a library function to create image data for a table image.
     *
     * @param imageData the image file as raw image data.
     * @param transparentColor the color to be treated as transparent.
     *
     * @return a string representation of the image as table data.
    */
    public String processImageData (byte[] imageData, String transparentColor) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Image img = tk.createImage (imageData);
        return ( processImageData (img, transparentColor) );
    }

    /**
     * This method is a library function to create image data for a table image.
     *
     * @param imageName the file containing the imagedata.
     *
     * @return a string representation of the image as table data.
    */
    public String processImageData (String imageName) {
        return ( processImageData (imageName, null) );
    }

    /**
     * This method is a library function to create image data for a table image.
     *
     * @param imageName the file containing the imagedata.
     * @param transparentColor the color to be treated as transparent.
     *
     * @return a string representation of the image as table data.
    */
    public String processImageData (String imageName, String transparentColor) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Image img = tk.createImage(imageName);
        return ( processImageData (img, transparentColor) );
    }

    /**
     * This method is a library function to create image data for a table image.
     *
     * @param img the image file to process.
     * @param transparentColor the color to be treated as transparent.
     *
     * @return a string representation of the image as table data.
    */
    public String processImageData (Image img, String transparentColor) {
        StringBuffer accum;
        // The output is an object literal with flags, height, width, a data string, a palette
        // array and an optional transparent palette index.
        final String      vars[] = { "height", "width", "data", "palette", "flags" };
        Object o;

        waitforImage(img);
        
        width = img.getWidth(this);
        height = img.getHeight(this);
        area = pointsLeft = width * height;
        // getWidth/getHeight give -1 when the image did not load; the area set above is then never
        // used.
        if ( (width == -1) || (height == -1) ) { 
            return null;
        }
        buildPointMap();
        matrix = new int[area];
        // A scansize of width matches the row-major layout of matrix; pixels arrive in the default
        // ARGB model.
        PixelGrabber pg = new PixelGrabber (img, 0, 0, width, height, matrix, 0, width);
        try { 
            if (!pg.grabPixels()) { 
                return null;
            }
        } catch (InterruptedException e) { 
            return null;
        }
            
        matrix = (int[]) pg.getPixels();        
        int bigmap[][] = getRects();                            // get biggest blocks of color

        // The palette can't have more entries than there are pixels.
        int index2Color[] = new int[area];
        int curIndex = 0;
        int transIndex = -1;
        HashMap color2Index = new HashMap();
        char q = '\'';
        accum = new StringBuffer ( area ); 
        accum.append("{").append( q ).append( vars[4] ).append( "':1," ).append( q ).append( vars[0] ).append( "':" ).append( height ).append( "," );
        accum.append( q ).append( vars[1] ).append( "':" ).append( width ).append( "," ).append( q ).append( vars[2] ).append( "':\n'" );
        int linelen = 0;
        // Data tokens: a lone pixel is written as its palette index, and a rectangle as
        // "WxH:index" at its top-left pixel, e.g. "3x2:0". Covered pixels write nothing, and " -"
        // ends each row.
        for (int i = 0; i < area; i++) {
            boolean endOfRow = ((i % width) == (width - 1));
            // Either still uncovered (a lone pixel) or the origin of a chosen rectangle.
            if (pointMap[i] || bigmap[i][0] != 0) { 
                if (i > 0) { 
                    linelen = appendWrap (accum, linelen, ' ');
                }

                int color = matrix[i];
                if (transparentColor == null) { 
                    // Without a transparent color, alpha is dropped, so colors that differ only in
                    // alpha share one entry.
                    color &= 0x00FFFFFF;
                } else
                if ((color & ALPHA_CHANNEL_MASK) != 0) {
                    // With a transparent color, any partly opaque pixel counts as fully opaque.
                    // Only alpha 0 stays distinct and gets its own entry, even when its RGB
                    // matches another color.
                    color |= 0xFF000000;
                }            
                Integer c = new Integer(color);
                Integer colorIndex;
                if ((o = color2Index.get(c)) != null) {
                    colorIndex = (Integer) o;
                } else         {
                    colorIndex = new Integer (curIndex);
                    color2Index.put(c, colorIndex);
                    index2Color[curIndex++] = color;
                }
                
                if (!pointMap[i]) {
                    int []r = bigmap[i];
                    linelen = appendWrap (accum, linelen, String.valueOf(r[3]-r[1]+1));
                    linelen = appendWrap (accum, linelen, 'x');
                    linelen = appendWrap (accum, linelen, String.valueOf(r[4]-r[2]+1));
                    linelen = appendWrap (accum, linelen, ':');
                }
                linelen = appendWrap (accum, linelen, colorIndex.toString());
            }

            if (endOfRow) {
                linelen = appendWrap (accum, linelen, " -");
            }
        }
        accum.append("',\n'").append(vars[3]).append("':[\n");
        for (int i = 0; i < curIndex; i++) {
            int color = index2Color[i];
            // Pads the RGB to six lowercase hex digits: 0xff becomes "0000ff".
            String s = "000000" + Integer.toHexString(color & 0x00FFFFFF);
            s = s.substring (s.length()-6);
            accum.append(q).append(s).append(q);
            if (i < (curIndex-1)) {
                accum.append(',');
                // Starts a new line after every eighth entry.
                if ((i % 8) == 7) { 
                    accum.append("\n");
                }
            }
            // Only the first match is kept. An empty string picks the first fully transparent
            // color. Otherwise the six-digit hex is compared ignoring case.
            if (transparentColor != null && transIndex == -1) 
                if (transparentColor.length() == 0 
                    ? ((color & ALPHA_CHANNEL_MASK) == 0) : s.equalsIgnoreCase(transparentColor)) 
                    transIndex = i;
        }
        accum.append("]");
        if (transIndex != -1) {
            accum.append(",\n'transparent':" + transIndex);
        }
        accum.append("\n}");
        return ( accum.toString() );
    }

    /**
     * Writes a backslash-newline continuation first when the char would pass BREAK; returns the
     * new line length.
     */
    private int appendWrap (StringBuffer accum, int linelen, char c) { 
        if (linelen + 1 > BREAK) { 
            accum.append("\\\n");
            linelen = 0;
        }
        accum.append(c);
        linelen += 1;
        return linelen;
    }

    /**
     * Splits a token that doesn't fit at the remaining room m. Setting linelen to -m and adding l
     * leaves the length of the remainder. At 70 with "3x2:1", m is 2: "3x" ends the line and the
     * new line holds 3 chars.
     */
    private int appendWrap (StringBuffer accum, int linelen, String s) { 
        int l = s.length();
        int m = BREAK - linelen;
        if (m < l) { 
            accum.append (s.substring (0, m)).append("\\\n");
            s = s.substring (m);
            linelen = - m;
        }
        accum.append (s);
        linelen += l;
        return linelen;
    }
    
    /**
     * This function displays the usage information for using this Class.
     *
    */
    public static void usage () {
        System.err.println ("usage: java TableImage [name] file [transparent]");
        // Ends the JVM, so main never continues past its default branch.
        System.exit (0);
    }

    /**
     * This function is the 'main' entry to the class.
     *
     * It is used when running the class from the command line.
     *
     * param args 'argc style' command line arguments for formatting.
     *
    */
    public static void main(String args[]) throws Exception {
        String name;
        String file = null;
        String transparent = null;
        name = null;
        // One argument is the file. Two are name and file, and three add the transparent color. An
        // empty name falls back to the default.
        switch (args.length) { 
        case 1: 
            file = args[0];
            break;
        case 3:
            transparent = args[2];
            // fall through...
        case 2:
            if ((name = args[0]).length() == 0) {
                name = null;
            }
            file = args[1];
            break;
        default:
            usage();
        }
        TableImage n = new TableImage ();
        System.out.print ( n.processImage (file, name, transparent) );
        System.exit (0);
    }
}
